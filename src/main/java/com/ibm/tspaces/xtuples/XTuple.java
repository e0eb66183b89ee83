package com.ibm.tspaces.xtuples;

import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.server.TSDB;

import java.io.Serializable;
import java.util.Vector;

/**
 * The structure of one XML tuple (the value of its "tupleData" field): the node type
 * (0 CDATA, 1 element, 2 text), the id of the parent tuple, the ids of the child tuples
 * and the attributes of an element.
 */
public class XTuple implements Serializable {

  private int tupleType = 1;
  private TupleID parent = null;
  private Vector children = new Vector();
  private Vector attributes = new Vector();

  public XTuple(TupleTree tree, TSDB db, String clientID) {
  }

  public void setTupleType(int type) {
    tupleType = type;
  }

  public int getTupleType() {
    return tupleType;
  }

  public void setParentTuple(TupleID tid) {
    parent = tid;
  }

  public TupleID getParentTuple() {
    return parent;
  }

  public void appendChild(TupleID tid) {
    children.addElement(tid);
  }

  public void setAttribute(String name, String value) {
    attributes.addElement(new TAttr(name, value));
  }

  /**
   * @return the value of the named attribute, or null if the element has none
   */
  public String getAttribute(String name) {
    for (int i = 0; i < attributes.size(); i++) {
      TAttr a = (TAttr) attributes.elementAt(i);
      if (a.getName().equals(name)) {
        return a.getValue();
      }
    }
    return null;
  }

  public String toString() {
    return "XTuple(type=" + tupleType + " parent=" + parent + " children=" + children + ")";
  }
}
