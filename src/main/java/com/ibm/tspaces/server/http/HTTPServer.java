/*
 * Accepts TCP connections on one listening socket and serves each connection on its own daemon
 * thread, reading requests from it in a loop. For each request, handle picks the processor whose
 * prefix starts the URI and calls its GET, POST, HEAD or other-method handler, and the handler's
 * boolean decides whether the connection stays open. A URI that no prefix matches gets a 404, and
 * the connection closes. shutdown sets a flag and then closes the socket, which ends the accept
 * loop.
 */
package com.ibm.tspaces.server.http;

import com.ibm.tspaces.Debug;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A small HTTP/1.0 server of the tuple-space server. It reads each request, picks a
 * URIReqProcessor registered for a prefix of the request path and calls the method
 * for the request's method; a path no processor claims gets 404.
 */
public class HTTPServer implements Runnable {

  public static final int DEFAULT_PORT = 8201;

  private ServerSocket _socket;
  private Hashtable _processors = new Hashtable();
  /**
   * shutdown runs on a different thread from run, so volatile makes the accept loop see the
   * change.
   */
  private volatile boolean _shutdown = false;

  /**
   * @param port the port to listen on, 0 for any free one
   */
  public HTTPServer(int port) throws IOException {
    _socket = new ServerSocket(port);
  }

  public int getPort() {
    return _socket.getLocalPort();
  }

  public void addProcessor(String prefix, URIReqProcessor p) {
    _processors.put(prefix, p);
  }

  /**
   * Starts accepting requests on a daemon thread.
   */
  public void start() {
    Thread t = new Thread(this, "HTTPServer");
    // As a daemon thread, the accept loop does not keep the JVM alive.
    t.setDaemon(true);
    t.start();
  }

  public void shutdown() {
    _shutdown = true;
    try {
      // Closing the socket makes the blocked accept throw, so the loop wakes up, checks _shutdown
      // and exits.
      _socket.close();
    } catch (IOException e) {
    }
  }

  public void run() {
    while (!_shutdown) {
      try {
        final Socket s = _socket.accept();
        Thread t = new Thread("HTTPServer-" + s.getPort()) {
          public void run() {
            handle(s);
          }
        };
        t.setDaemon(true);
        t.start();
      } catch (IOException e) {
        // Exceptions raised because shutdown closed the socket are not logged.
        if (!_shutdown) {
          Debug.out(0, e);
        }
      }
    }
  }

  private void handle(Socket s) {
    try {
      InputStream in = new BufferedInputStream(s.getInputStream());
      PrintStream ps = new PrintStream(new BufferedOutputStream(s.getOutputStream()));
      boolean keep = true;
      while (keep) {
        HTTPMessage msg = HTTPMessage.readRequest(in);
        // A null request ends the loop, and the finally block closes the socket.
        if (msg == null) {
          break;
        }
        String uri = msg.getURI();
        URIReqProcessor p = null;
        // The search stops at the first match, but Hashtable order is unspecified, so with
        // overlapping prefixes such as "/a" and "/ab", "/abc" may go to either processor.
        for (Enumeration e = _processors.keys(); p == null && e.hasMoreElements();) {
          String prefix = (String) e.nextElement();
          if (uri.startsWith(prefix)) {
            p = (URIReqProcessor) _processors.get(prefix);
          }
        }
        String m = msg.getMethod();
        if (p == null) {
          ps.println(new FullResponse("404").toString());
          keep = false;
        } else if (m.equals("GET")) {
          keep = p.processGET(ps, uri, msg, s.getInetAddress());
        } else if (m.equals("POST")) {
          keep = p.processPOST(ps, uri, msg, s.getInetAddress());
        } else if (m.equals("HEAD")) {
          keep = p.processHEAD(ps, uri, msg, s.getInetAddress());
        } else {
          keep = p.processOther(ps, uri, msg, s.getInetAddress());
        }
        // ps wraps a BufferedOutputStream, so each response reaches the client only when it is
        // flushed here.
        ps.flush();
      }
    } catch (Exception e) {
      Debug.out(0, e);
    } finally {
      try {
        s.close();
      } catch (IOException e) {
      }
    }
  }
}
