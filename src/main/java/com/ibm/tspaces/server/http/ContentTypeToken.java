/*
 * Builds a Content-Type header token from the MIME type's string form.
 */
package com.ibm.tspaces.server.http;

/**
 * The Content-Type header.
 */
public class ContentTypeToken extends HeaderToken {

  public ContentTypeToken(MIMEType type) {
    super("Content-Type", type.toString());
  }
}
