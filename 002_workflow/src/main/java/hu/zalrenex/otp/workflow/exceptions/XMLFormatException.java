/*
 * Workflow exception for XML format errors; it passes code, detail and any severity unchanged to
 * its parent.
 */
package hu.zalrenex.otp.workflow.exceptions;

public class XMLFormatException 
	extends GeneralWorkflowException
{
	public XMLFormatException(String pErrorCode, String pErrorDetail, int severity) 
	{
		super(pErrorCode, pErrorDetail, severity);
	}
	public XMLFormatException(String pErrorCode, String pErrorDetail) 
	{
		super(pErrorCode, pErrorDetail);
	}
}
