package com.ibm.tspaces.server;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.ac.AclFactory;
import com.ibm.tspaces.lock.LMAbortedException;
import com.ibm.tspaces.server.http.ContentLengthToken;
import com.ibm.tspaces.server.http.ContentTypeToken;
import com.ibm.tspaces.server.http.EntityBodyToken;
import com.ibm.tspaces.server.http.FullResponse;
import com.ibm.tspaces.server.http.HTTPMessage;
import com.ibm.tspaces.server.http.MIMEType;
import com.ibm.tspaces.server.http.URIReqProcessor;
import com.ibm.tspaces.server.util.ConfigException;
import com.ibm.tspaces.server.util.Configuration;
import com.ibm.tspaces.server.util.FileStore;
import com.ibm.tspaces.server.util.FileStoreException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.NotOwnerException;
import java.security.acl.Permission;
import java.util.Date;
import java.util.Enumeration;

/**
 * File store that records file expiration times in a tuple space and serves
 * the stored files over HTTP.
 */
public class TSFileStore extends FileStore implements URIReqProcessor,
      Runnable, AclFactory.DefaultPermissions {
   protected static final String DEFAULT_FILE_PREFIX = "file";

   protected static final String DEFAULT_FILE_TYPE = "bin";

   protected static final int DEFAULT_FILESTORE_SIZE = 10240000;

   protected static final String FILESTORE_TSNAME = "TSFileStore";

   public static TSFileStore _TSFileStore = null;

   protected String _hostName = null;

   protected int _httpPort = 0;

   protected TS _FileStoreTS = null;

   protected TSServer _TSServer = null;

   protected String _CachePath = null;

   protected long _CkInterval = 60; // in minutes, default 1 hour

   private volatile boolean _shutdown = false;

   // the thread in run(), woken from its sleep by shutdown()
   private volatile Thread _runner = null;

   public static TSFileStore getInstance() {
      return _TSFileStore;
   }

   /**
    * Constructor
    * 
    * @param server
    *           the server this file store belongs to
    * @param cachePath
    *           path of root of cache for files
    * @param configuration
    *           server configuration
    * @exception FileStoreException
    * @exception LMAbortedException
    */
   public TSFileStore(TSServer server, String cachePath,
         Configuration configuration)
         throws com.ibm.tspaces.server.util.FileStoreException,
         com.ibm.tspaces.lock.LMAbortedException {
      super(cachePath, DEFAULT_FILE_PREFIX, DEFAULT_FILE_TYPE,
            DEFAULT_FILESTORE_SIZE);
      String sysAdmin = null;
      try {
         sysAdmin = configuration.getStringValue("AccessControl", "AdminUser",
            "sysadmin");
         _CkInterval = configuration.getIntValue("FileStore", "CacheExpireCheck",
            (int) _CkInterval);
      }
      catch (ConfigException e) {
         Debug.out(e);
      }

      _TSServer = server;
      _TSFileStore = this;
      _CachePath = cachePath;

      Debug.out("TSFileStore=" + cachePath);

      try {
         // create "FileStore" TS
         TSServer.getTransMgr().beginTrans("FileStore");
         _FileStoreTS = TS.makeTS(server, FILESTORE_TSNAME, null, null, null,
            "FileStore");
         TSServer.getTransMgr().commitTrans("FileStore");

         // create our ACL if it doesn't exist
         Field aclField = new Field(Acl.class);
         Tuple aclTuple1 = new Tuple("ACL", FILESTORE_TSNAME, aclField);
         if (_TSServer.admin().command("Read", aclTuple1, null, null,
            "SuperUser") == null) {
            try {
               Permission[] perms = { P_READ, P_WRITE, P_ADMIN };
               Principal sysadmin = AclFactory.createPrincipal(sysAdmin);
               AclEntry sysadminEntry = AclFactory.createAclEntry(sysadmin,
                  perms);
               Acl acl = AclFactory.createAcl(FILESTORE_TSNAME, sysadmin);
               acl.addEntry(sysadmin, sysadminEntry);
               Tuple aclTuple2 = new Tuple("ACL", FILESTORE_TSNAME,
                  (Serializable) acl);
               // write new ACL to TSpaces
               _TSServer.admin().command("Write", aclTuple2, null, null,
                  "SuperUser");
            }
            catch (NotOwnerException e) {
               Debug.out(0, "TSFileStore: ", e);
            }
         }

      }
      catch (TupleSpaceException e) {
         Debug.out(0, e);
      }
   }

   /**
    * Checks the outstanding files against their time limit and removes the
    * expired ones.
    */
   public void run() {
      _runner = Thread.currentThread();
      File cache = new File(_CachePath);
      if (_FileStoreTS == null) {
         Debug.out("FileStore Component not started");
         return;
      }

      // do a clean up of all files that don't have Space Tuples
      //
      try {
         Field dateField = new Field(Long.class);

         // iterate thru all files and check to make sure they have tuples
         String[] files = cache.list();

         for (int i = 0; i < files.length; i++) {
            String fname = files[i];
            if (fname.startsWith(DEFAULT_FILE_PREFIX)
                  && fname.endsWith(DEFAULT_FILE_TYPE)) {
               Tuple tupleResult = null;
               // create Tuple for parms
               Tuple tuple = new Tuple(fname, dateField, dateField);
               tupleResult = (Tuple) _FileStoreTS.command("Read", tuple, null,
                  null, "SuperUser");
               if (tupleResult == null) {
                  // if there is a file in the cache directory that has no
                  // corresponding tuple then remove the file
                  //
                  File f = new File(cache, fname);
                  Debug.out(0, "TSFileStore deleting file " + f);
                  f.delete();
               }
            }
         }
      }
      catch (Exception e) {
         Debug.out(e);
         e.printStackTrace();
      }

      // this is the main loop that monitors the TS for expired files and removes
      // them
      //
      while (_shutdown == false) {
         try {
            if (Debug.ON) {
               Debug.out("TSFileStore.run()");
            }
            Field dateField = new Field(Long.class);

            long cdate = new Date().getTime();
            Tuple tupleResult = null;
            // create Tuple for parms
            Tuple tuple = new Tuple(new Field(String.class), dateField,
               dateField);

            tupleResult = (Tuple) _FileStoreTS.command("Scan", tuple,
               TransactionManager._NO_CLIENTID, null, "SuperUser");

            if (Debug.ON) {
               Debug.out("tupleResult=" + tupleResult);
            }

            for (Enumeration e = tupleResult.fields(); e
                  .hasMoreElements();) {
               Tuple t = (Tuple) ((Field) e.nextElement()).getValue();
               String fname = (String) t.getField(0).getValue();

               if (Debug.ON) {
                  Debug.out(fname);
               }

               File f = new File(cache, fname);
               if (f.exists()) {
                  Long date = (Long) t.getField(1).getValue();
                  Long expTime = (Long) t.getField(2).getValue();
                  if ((date.longValue() + expTime.longValue()) < cdate) {
                     Debug.out(0, "TSFileStore Deleting expired file " + f);
                     f.delete(); // remove file if expired
                     if (f.exists()) {
                        // should never happen??
                        Debug.out(0, "TSFileStore Delete failed for " + f);
                     }
                  }
               }
               if (f.exists() == false) {
                  // remove the tuple if the file doesn't exist
                  //
                  Tuple tuple2 = new Tuple(fname, dateField, dateField);
                  if (Debug.ON) {
                     Debug.out("Deleting Tuple for " + f);
                  }
                  _FileStoreTS.command("Delete", tuple2, null, null, "SuperUser");
               }
            }
            Thread.sleep(_CkInterval * 60 * 1000);
         }
         catch (TupleSpaceException e) {
            Debug.out(0, e);
            _TSServer.log(e);
         }
         catch (InterruptedException e) {
            if (_shutdown == true) {
               return;
            }
         }
      }
   }

   /**
    * forces runnable to exit
    */
   public void shutdown() {
      _shutdown = true;
      if (_runner != null) {
         _runner.interrupt();
      }
   }

   /**
    * finish writing file. The expiration time is saved in a tuple.
    */
   public synchronized void finish(File f, Long expiresIn)
         throws FileStoreException, LMAbortedException {
      super.closeFile(f);
      Debug.out("closeFile: ");

      String fname = f.getName();
      Long date = new Long(new Date().getTime());
      try {
         Tuple t = new Tuple(fname, date, expiresIn);
         _FileStoreTS.command("Write", t, null, null, "SuperUser");
      }
      catch (TupleSpaceException e) {
         Debug.out(0, e);
         throw new FileStoreException("Cannot register file " + fname + ": "
               + e.getMessage());
      }
   }

   /**
    * sets the host name used to build the FileStore URL
    */
   public void setHost(String hostname) {
      _hostName = hostname;
   }

   public void setPort(int port) {
      _httpPort = port;
   }

   public URL getURL(String fname) {
      URL url = null;
      try {
         String http = "http://" + _hostName + ":" + _httpPort;
         String u = http + "/filestore/" + fname;
         url = new URL(u);
      }
      catch (MalformedURLException e) {
         Debug.out(0, e);
      }
      return url;
   }

   /**
    * processes all GET request made to a FileStore. It returns the content of
    * all files requested to that object. It removes the file if a /delete
    * request is made to the uri.
    */
   public boolean processGET(PrintStream ps, String uri, HTTPMessage msg,
         InetAddress addr) {

      boolean persistent = false;
      if (TSServer._DEBUG) {
         Debug.out("TSFileStore.process: uri=" + uri);
      }
      try {
         if (uri.startsWith("/filestore/") == false) {
            String errMsg = "Invalid URL: " + uri;
            Debug
                  .out(0,
                     "TSFileStore: URL must start with /filestore/: "
                           + uri);
            returnError(ps, errMsg);
            return false;
         }
         int twoDots = uri.indexOf("..");
         if (twoDots >= 0) {
            // block requests that use .. to reach files outside the store

            String errMsg = "Invalid URL: " + uri;
            Debug.out(0, "TSFileStore: Suspicious request for file: " + uri);
            returnError(ps, errMsg);
            return false;
         }
         String fname = uri.substring("/filestore/".length());
         if (fname.endsWith("/delete")) {
            fname = fname.substring(0, fname.length() - "/delete".length());
            Debug.out("TSFileStore.delete: " + fname);
            File f = newFile(fname);
            remove(f);
            if (f.exists()) {
               // this should never happen!
               Debug
                     .out("TSFileStore: Unable to delete " + f);
            }
            else {
               Debug.out("TSFileStore: Deleted file: " + f);
            }
            FullResponse resp = new FullResponse();
            ps.println(resp.toString());
         }
         else {
            // this is normal get
            Debug.out("TSFileStore.process: " + fname);
            File f = newFile(fname);
            if (!f.isFile()) {
               ps.println(new FullResponse("404").toString());
               return false;
            }

            FullResponse resp = new FullResponse();
            resp.addHeader(new ContentTypeToken(new MIMEType("application",
               "octet-stream")));
            resp.addHeader(new ContentLengthToken(f.length()));
            ps.println(resp.toString());
            Debug.out(resp.toString());

            sendFile(ps, f);
         }

         return persistent;
      }
      catch (java.io.IOException e) {
         Debug.out(0, e);
      }
      catch (FileStoreException e) {
         Debug.out(0, e);
      }
      return false;
   }

   /**
    * This method is required by URIReqProcessor interface
    */
   public boolean processPOST(PrintStream ps, String uri, HTTPMessage msg,
         InetAddress addr) {
      ps.println(new FullResponse("501").toString());
      return false;
   }

   /**
    * This method is required by URIReqProcessor interface
    */
   public boolean processHEAD(PrintStream ps, String uri, HTTPMessage msg,
         InetAddress addr) {
      ps.println(new FullResponse("501").toString());
      return false;
   }

   /**
    * This method is required by URIReqProcessor interface
    */
   public boolean processOther(PrintStream ps, String uri, HTTPMessage msg,
         InetAddress addr) {
      ps.println(new FullResponse("501").toString());
      return false;
   }

   private void returnError(PrintStream ps, String errMsg) {
      FullResponse resp = new FullResponse();
      resp.addHeader(new ContentTypeToken(new MIMEType("text", "html")));
      Debug.out("returnError: " + errMsg);
      // escape the message since it is sent back as html
      String body = errMsg.replace("&", "&amp;").replace("<", "&lt;")
            .replace(">", "&gt;").replace("\"", "&quot;");
      resp.addHeader(new ContentLengthToken(body.length()));
      resp.addBody(new EntityBodyToken(body));

      ps.println(resp.toString());
   }

   private void sendFile(OutputStream os, File f) throws IOException {
      FileInputStream fis = new FileInputStream(f);
      BufferedInputStream bis = new BufferedInputStream(fis);
      BufferedOutputStream bos = new BufferedOutputStream(os);
      byte[] buf = new byte[8192];
      int r = 0;
      int tot = 0;
      try {
         while ((r = bis.read(buf)) != -1) {
            tot = tot + r;
            bos.write(buf, 0, r);
         }
         Debug.out("Total len=" + tot);
         bos.flush();
      }
      finally {
         bis.close();
      }
   }
}
