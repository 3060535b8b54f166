/*
 * Mutable holder for one workflow variable: its name, type string, value and mandatory, input and
 * output flags. Until the setters run, the strings and value are null and the flags false.
 */
package hu.zalrenex.otp.workflow.wlpi;

import java.io.Serializable;

public class WVariable implements Serializable {

	private String variableName;
	private String variableType;
	/**
	 * Any object is accepted, and nothing here checks it against the type string.
	 */
	private Object value;
	private boolean isMandatory;
	private boolean isInParam;
	private boolean isOutParam;
	private String instanceId;

	public void setName(String newName) {
		variableName = newName;
	}
	
	public void setType(String newType) {
		variableType = newType;
	}
	
	public void setValue(Object newValue) {
		value = newValue;
	}
	
	public void setMandatory(boolean isMand) {
		isMandatory = isMand;
	}

	public void setInParam(boolean isIn) {
		isInParam = isIn;
	}

	public void setOutParam(boolean isOut) {
		isOutParam = isOut;
	}

	public String getName() {
		return variableName;
	}
	
	public String getType() {
		return variableType;
	}
	
	public Object getValue() {
		return value;
	}
	
	public boolean isMandatory() {
		return isMandatory;
	}

	public boolean isInputParam() {
		return isInParam;
	}

	public boolean isOutputParam() {
		return isOutParam;
	}

}
