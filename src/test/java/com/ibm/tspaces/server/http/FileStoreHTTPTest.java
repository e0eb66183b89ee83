/*
 * Tests the file store the server serves over HTTP, through the TSFileStore instance of the
 * in-process server. storeFile creates a file, writes the content and calls finish with an expiry;
 * request sends a raw HTTP request to the port taken from getURL and reads the reply until the
 * server closes. The tests cover downloading, the delete URL, the error page for a path with dots,
 * the 501 reply to other methods, and expiry; expiry uses a store of its own, started on a thread
 * here.
 */
package com.ibm.tspaces.server.http;

import static org.junit.Assert.*;

import com.ibm.tspaces.server.ServerTestSupport;
import com.ibm.tspaces.server.TSFileStore;
import com.ibm.tspaces.server.TSServer;
import com.ibm.tspaces.server.util.Configuration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The file store that TSServer starts behind its HTTP server; the sweep is tested on a store of
 * its own, whose first pass finds the expired file.
 */
public class FileStoreHTTPTest {

  static TSFileStore fs;

  @BeforeClass
  public static void server() throws Exception {
    // True only when this class starts the server; when another test class already started it,
    // there is no wait.
    boolean started = TSServer.getRef() == null;
    ServerTestSupport.start();
    fs = TSFileStore.getInstance();
    if (started) {
      Thread.sleep(1000);  // the first sweep of the server's store is over
    }
  }

  static File storeFile(TSFileStore store, byte[] content, long expiresIn) throws Exception {
    File f = store.createFile();
    OutputStream out = new FileOutputStream(f);
    out.write(content);
    out.close();
    // The expiry is passed as a Long in milliseconds: 60000 keeps a file for the test, and 1 lets
    // it expire almost at once.
    store.finish(f, new Long(expiresIn));
    return f;
  }

  /** Sends the request and returns the whole response. */
  static String request(String req) throws Exception {
    // getURL is called only for the port; "x" does not need to exist.
    Socket s = new Socket("localhost", fs.getURL("x").getPort());
    s.getOutputStream().write(req.getBytes("ISO-8859-1"));
    // readAllBytes returns only when the server closes the connection, which the HTTP/1.0 requests
    // here rely on.
    byte[] resp = s.getInputStream().readAllBytes();
    s.close();
    return new String(resp, "ISO-8859-1");
  }

  @Test
  public void storedFileIsDownloadedByteForByte() throws Exception {
    byte[] content = new byte[100000];
    // A fixed seed makes the 100000 bytes the same on every run.
    new Random(7).nextBytes(content);
    File f = storeFile(fs, content, 60000);
    URL url = fs.getURL(f.getName());
    assertEquals("/filestore/" + f.getName(), url.getPath());
    InputStream in = url.openStream();
    assertTrue(Arrays.equals(content, in.readAllBytes()));
    in.close();
  }

  @Test
  public void deleteURLRemovesTheFile() throws Exception {
    File f = storeFile(fs, new byte[] {1, 2, 3}, 60000);
    // Adding "/delete" to a file's path removes the file and replies 200 OK.
    String resp = request("GET /filestore/" + f.getName() + "/delete HTTP/1.0\r\n\r\n");
    assertTrue(resp, resp.startsWith("HTTP/1.0 200 OK\r\n"));
    assertFalse(f.exists());
  }

  @Test
  public void pathWithDotsGetsTheErrorPage() throws Exception {
    // The error page is sent with status 200 as HTML, with "<" and ">" of the path escaped as
    // entities.
    String resp = request("GET /filestore/../x<y> HTTP/1.0\r\n\r\n");
    assertTrue(resp, resp.startsWith("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n"));
    assertTrue(resp, resp.contains("\r\n\r\nInvalid URL: /filestore/../x&lt;y&gt;"));
  }

  @Test
  public void otherMethodsGet501() throws Exception {
    // A POST with a body is not handled and gets 501.
    String resp = request("POST /filestore/x HTTP/1.0\r\nContent-Length: 2\r\n\r\nab");
    assertTrue(resp, resp.startsWith("HTTP/1.0 501 Not Implemented\r\n"));
  }

  @Test(timeout = 20000)
  public void sweepRemovesExpiredFile() throws Exception {
    File dir = Files.createTempDirectory("filestore").toFile();
    // A separate store in its own directory, so the server's store and its sweep schedule do not
    // interfere with this test.
    TSFileStore own = new TSFileStore(TSServer.getRef(), dir.getPath(), new Configuration());
    File keep = storeFile(own, new byte[] {1}, 60000);
    File f = storeFile(own, new byte[] {1}, 1);
    // 10 ms is well past the 1 ms expiry, so the first sweep pass already finds f expired.
    Thread.sleep(10);  // f has expired
    Thread sweeper = new Thread(own, "TSFileStore");
    sweeper.start();
    // Waits for the sweep; the 20 s test timeout bounds the loop.
    while (f.exists()) {
      Thread.sleep(200);
    }
    // The file with a 60 s expiry must survive the same pass.
    assertTrue(keep.exists());
    own.shutdown();
    // shutdown and interrupt stop the sweeper thread before the files and directory are removed.
    sweeper.interrupt();
    keep.delete();
    dir.delete();
  }
}
