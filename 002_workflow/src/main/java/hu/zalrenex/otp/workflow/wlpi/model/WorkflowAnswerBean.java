package hu.zalrenex.otp.workflow.wlpi.model;

import java.io.Serializable;

/**
 * A beanek őse, mely index tulajdonsággal rendelkezik, hogy sorbarendelhetőek legyenek a beanek.
 */
public class WorkflowAnswerBean implements Serializable {
	/**
	 * Position of this bean within its containing list; WorkflowAnswerBeanList.addBean sets it to
	 * the list size at insertion, so it starts at 0.
	 */
	private int index;

	/** Az indexet adja vissza. */
	public int getIndex() { return index; }
	/** Az indexet állítja be. */
	public void setIndex(int in) { index = in; }
}
