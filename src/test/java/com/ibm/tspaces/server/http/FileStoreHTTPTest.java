package com.ibm.tspaces.server.http;

import static org.junit.Assert.*;

import com.ibm.tspaces.server.ServerTestSupport;
import com.ibm.tspaces.server.TSFileStore;
import com.ibm.tspaces.server.TSServer;
import com.ibm.tspaces.server.util.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The file store behind the HTTP server, wired the way TSServer wires it, with a sweep every
 * second (FileStore/CacheExpireCheckSeconds).
 */
public class FileStoreHTTPTest {

  static TSFileStore fs;
  static HTTPServer http;
  static Thread sweeper;
  static File dir;

  @BeforeClass
  public static void startStore() throws Exception {
    ServerTestSupport.start();
    dir = Files.createTempDirectory("filestore").toFile();
    Configuration c = new Configuration();
    c.setValue("FileStore", "CacheExpireCheckSeconds", "1");
    fs = new TSFileStore(TSServer.getRef(), dir.getPath(), c);
    http = new HTTPServer(0);
    http.addProcessor("/filestore/", fs);
    fs.setHost("localhost");
    fs.setPort(http.getPort());
    http.start();
    sweeper = new Thread(fs, "TSFileStore");
    sweeper.setDaemon(true);
    sweeper.start();
  }

  @AfterClass
  public static void stopStore() throws Exception {
    fs.shutdown();
    sweeper.interrupt();
    http.shutdown();
    File[] files = dir.listFiles();
    for (int i = 0; i < files.length; i++) {
      files[i].delete();
    }
    dir.delete();
  }

  static File storeFile(byte[] content, long expiresIn) throws Exception {
    File f = fs.createFile();
    OutputStream out = new FileOutputStream(f);
    out.write(content);
    out.close();
    fs.finish(f, new Long(expiresIn));
    return f;
  }

  /** Sends the request and returns the whole response. */
  static byte[] request(String req) throws Exception {
    Socket s = new Socket("localhost", http.getPort());
    s.getOutputStream().write(req.getBytes("ISO-8859-1"));
    s.getOutputStream().flush();
    InputStream in = s.getInputStream();
    ByteArrayOutputStream resp = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    int r;
    while ((r = in.read(buf)) >= 0) {
      resp.write(buf, 0, r);
    }
    s.close();
    return resp.toByteArray();
  }

  static String text(byte[] b) throws Exception {
    return new String(b, "ISO-8859-1");
  }

  @Test
  public void storedFileIsDownloadedByteForByte() throws Exception {
    byte[] content = new byte[100000];
    new Random(7).nextBytes(content);
    File f = storeFile(content, 60000);
    URL url = fs.getURL(f.getName());
    assertEquals("/filestore/" + f.getName(), url.getPath());
    InputStream in = url.openStream();
    ByteArrayOutputStream got = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    int r;
    while ((r = in.read(buf)) >= 0) {
      got.write(buf, 0, r);
    }
    in.close();
    assertTrue(Arrays.equals(content, got.toByteArray()));
  }

  @Test
  public void deleteURLRemovesTheFile() throws Exception {
    File f = storeFile(new byte[] {1, 2, 3}, 60000);
    String resp = text(request("GET /filestore/" + f.getName() + "/delete HTTP/1.0\r\n\r\n"));
    assertTrue(resp, resp.startsWith("HTTP/1.0 200 OK\r\n"));
    assertFalse(f.exists());
  }

  @Test
  public void pathWithDotsGetsTheErrorPage() throws Exception {
    String resp = text(request("GET /filestore/../x<y> HTTP/1.0\r\n\r\n"));
    assertTrue(resp, resp.startsWith("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n"));
    assertTrue(resp, resp.contains("\r\n\r\nInvalid URL: /filestore/../x&lt;y&gt;"));
  }

  @Test
  public void otherMethodsGet501() throws Exception {
    String resp = text(request("POST /filestore/x HTTP/1.0\r\nContent-Length: 2\r\n\r\nab"));
    assertTrue(resp, resp.startsWith("HTTP/1.0 501 Not Implemented\r\n"));
  }

  @Test(timeout = 20000)
  public void sweepRemovesExpiredFile() throws Exception {
    File keep = storeFile(new byte[] {1}, 60000);
    File f = storeFile(new byte[] {1}, 1);
    while (f.exists()) {
      Thread.sleep(200);
    }
    assertTrue(keep.exists());
  }
}
