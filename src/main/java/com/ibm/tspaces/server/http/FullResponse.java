package com.ibm.tspaces.server.http;

/**
 * An HTTP/1.0 full response: the status line followed by the headers (and body) of the message.
 */
public class FullResponse extends HTTPMessage {

  private String statusCode;

  public FullResponse() {
    this("200");
  }

  public FullResponse(String statusCode) {
    this.statusCode = statusCode;
  }

  private static String reason(String code) {
    if (code.equals("200")) return "OK";
    if (code.equals("404")) return "Not Found";
    return "Not Implemented";  // 501, the only other code in use
  }

  public String toString() {
    return "HTTP/1.0 " + statusCode + " " + reason(statusCode) + "\r\n" + super.toString();
  }
}
