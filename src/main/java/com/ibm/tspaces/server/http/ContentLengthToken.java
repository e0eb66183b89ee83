/*
 * Builds a Content-Length header token whose value is the given length written in decimal.
 */
package com.ibm.tspaces.server.http;

/**
 * The Content-Length header.
 */
public class ContentLengthToken extends HeaderToken {

  public ContentLengthToken(long length) {
    super("Content-Length", String.valueOf(length));
  }
}
