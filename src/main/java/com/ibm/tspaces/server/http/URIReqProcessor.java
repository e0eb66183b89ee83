package com.ibm.tspaces.server.http;

import java.io.PrintStream;
import java.net.InetAddress;

/**
 * Handles the HTTP requests whose path starts with the prefix it is registered for in the
 * HTTPServer. Each method writes the whole response to ps and returns true to keep the
 * connection open for another request, false to close it.
 */
public interface URIReqProcessor {

  public boolean processGET(PrintStream ps, String uri, HTTPMessage msg, InetAddress addr);

  public boolean processPOST(PrintStream ps, String uri, HTTPMessage msg, InetAddress addr);

  public boolean processHEAD(PrintStream ps, String uri, HTTPMessage msg, InetAddress addr);

  public boolean processOther(PrintStream ps, String uri, HTTPMessage msg, InetAddress addr);
}
