package com.ibm.tspaces.server.http;

/**
 * The entity body of an HTTP message.
 */
public class EntityBodyToken {

  private String body;

  public EntityBodyToken(String body) {
    this.body = body;
  }

  public String toString() {
    return body;
  }
}
