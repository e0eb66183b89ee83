package com.ibm.tspaces.server.http;

/**
 * One header line of an HTTP message.
 */
public abstract class HeaderToken {

  protected String name;
  protected String value;

  protected HeaderToken(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String toString() {
    return name + ": " + value;
  }
}
