package com.ibm.tspaces.server.http;

/**
 * A media type such as text/html.
 */
public class MIMEType {

  private String type;
  private String subtype;

  public MIMEType(String type, String subtype) {
    this.type = type;
    this.subtype = subtype;
  }

  public String toString() {
    return type + "/" + subtype;
  }
}
