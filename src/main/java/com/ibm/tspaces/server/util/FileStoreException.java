package com.ibm.tspaces.server.util;

/**
 * Raised when the file store cannot set up its directory, hand out a file or take one in.
 */
public class FileStoreException extends Exception {

  public FileStoreException(String msg) {
    super(msg);
  }
}
