package com.ibm.tspaces.xtuples;

import java.io.Serializable;

/**
 * An attribute of an XML element: a name and its value. A path step's attribute test uses it
 * too, with a null value when only the presence of the attribute is asked for.
 */
public class TAttr implements Serializable {

  private String name;
  private String value;

  public TAttr(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
