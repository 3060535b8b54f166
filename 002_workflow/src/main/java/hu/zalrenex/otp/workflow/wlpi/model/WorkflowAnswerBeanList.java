package hu.zalrenex.otp.workflow.wlpi.model;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Ennek az osztálynak a példányai egy-egy worflow folyamat változói leképezésének 
 * eredményét képviselik. Tartalmazza a workflowhoz tartozó listaelemeket, 
 * melyek az összetett listaelemeket leíró osztály példányai. 
 * Emellett összetett listaelemeket is tartalmazhatnak.
 */
public class WorkflowAnswerBeanList extends WorkflowAnswerBean {

	protected Vector elements = new Vector();

    /** 
     * Egy olyan iterátort ad vissza, mellyel az összetett listaelemeket listázhatjuk. 
     */
    public Iterator iterator() { return elements.iterator(); }
	/** A lista listáját adja vissza */
	public List getElements() { return elements; }
	/** Adott indexű elmet ad vissza */
	public WorkflowAnswerBean getElement(int i) {
		// Out-of-range indices, including negative ones, return null instead of throwing.
		return (i>=0 && i<elements.size()) ? (WorkflowAnswerBean)elements.get(i) : null;
	}

	/** Az objektumunkban tárolt gyűjteményt a paraméterként kapott Vectorra cseréli. */
	public void setElements(Vector in) {
		// Keeps the caller's Vector itself, so later changes made through either reference are
		// seen by both.
		elements = in;
	}
	/** Az objektumunkban tárolt gyűjtemény feltöltése a paraméterként kapott gyűjtemény tartalmával. */
	public void setElements(Collection in) {
	  // Clears and refills the current Vector in place, so references obtained earlier from
	  // getElements stay valid.
	  elements.removeAllElements();
	  elements.addAll(in);
	}

	/** Az objektum tárolt elemeinek számát adja vissza. */
	public int size() { return elements.size(); }
	/** Az objektum tárolt elemeinek számát adja vissza. */
	public int getSize() { return elements.size(); }

	/** 
	 * Az osztály által tárolt elemeket a paraméterként kapott összehasonlító segítségével rendezi sorba.
	 */
	public void sort(Comparator comp) {
		// Reorders elements but leaves each bean's index as it was, so indices no longer match
		// positions after sorting.
		Collections.sort(elements, comp);
	}

	/** Elem hozzáadása a tartalmazott listához. */
	public void addBean(WorkflowAnswerBean bean) {
		// The index is the position at append time, e.g. the third bean added gets index 2.
		bean.setIndex(elements.size());
		elements.add(bean);
	}
	/** A tárolt gyűjteményhez hozzáadja a paraméterként kapott gyűjtemény összes elemét. */
  public void addAll(Collection in) {
    // Unlike addBean, this does not set the index of the added beans.
    elements.addAll(in);
  }

	public String toString() {
		StringBuffer result = new StringBuffer("[");
		for (Iterator it = iterator(); it.hasNext();)
			result.append(it.next()+", ");
		result.append("]");
		return result.toString();
	}
}
