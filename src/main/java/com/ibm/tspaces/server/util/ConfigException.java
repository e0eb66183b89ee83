package com.ibm.tspaces.server.util;

/**
 * Raised when the server configuration cannot be read or holds a value of the wrong kind.
 */
public class ConfigException extends Exception {

  public ConfigException(String msg) {
    super(msg);
  }
}
