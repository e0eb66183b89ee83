package com.ibm.tspaces.server.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * An HTTP/1.0 message. A request read with readRequest() holds its method and URI; a message
 * being built holds header tokens and a body.
 * toString() gives the header lines, each ended by CRLF, and, if there is a body, an empty line
 * and the body. The empty line ending a message without body is left to the writer (println).
 */
public class HTTPMessage {

  protected String method;
  protected String uri;

  protected Vector headerTokens = new Vector();
  protected EntityBodyToken body = null;

  public String getMethod() {
    return method;
  }

  public String getURI() {
    return uri;
  }

  public void addHeader(HeaderToken h) {
    headerTokens.addElement(h);
  }

  public void addBody(EntityBodyToken b) {
    body = b;
  }

  /**
   * Reads one request from in. Its body is read and dropped, so that closing the connection
   * after the response does not reset it before the client has read the response.
   *
   * @return the request, or null if the stream ended before a request line
   */
  public static HTTPMessage readRequest(InputStream in) throws IOException {
    String line = readLine(in);
    while (line != null && line.length() == 0) {
      line = readLine(in);
    }
    if (line == null) {
      return null;
    }
    HTTPMessage msg = new HTTPMessage();
    StringTokenizer st = new StringTokenizer(line, " ");
    if (st.countTokens() < 2) {
      throw new IOException("Bad request line: " + line);
    }
    msg.method = st.nextToken();
    msg.uri = st.nextToken();
    int n = 0;
    while ((line = readLine(in)) != null && line.length() > 0) {
      int colon = line.indexOf(':');
      if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
        n = Integer.parseInt(line.substring(colon + 1).trim());
      }
    }
    in.readNBytes(n);
    return msg;
  }

  private static String readLine(InputStream in) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int c;
    while ((c = in.read()) != '\n') {
      if (c < 0) {
        return (line.size() == 0) ? null : line.toString("ISO-8859-1");
      }
      if (c != '\r') {
        line.write(c);
      }
    }
    return line.toString("ISO-8859-1");
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < headerTokens.size(); i++) {
      sb.append(headerTokens.elementAt(i).toString()).append("\r\n");
    }
    if (body != null) {
      sb.append("\r\n").append(body.toString());
    }
    return sb.toString();
  }
}
