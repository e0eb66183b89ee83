package com.ibm.tspaces.server.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

/**
 * The server's configuration: values by section and key, read from a file of
 * "[Section]" lines and "key = value" lines (lines starting with '#' or ';' are comments).
 * A value that is not set gives the default the caller names.
 */
public class Configuration {

  private Hashtable values = new Hashtable();

  public Configuration() {
  }

  public Configuration(String fileName) throws ConfigException {
    String section = "";
    try {
      BufferedReader in = new BufferedReader(new FileReader(fileName));
      String line;
      while ((line = in.readLine()) != null) {
        line = line.trim();
        if (line.length() == 0 || line.startsWith("#") || line.startsWith(";")) {
          continue;
        }
        if (line.startsWith("[") && line.endsWith("]")) {
          section = line.substring(1, line.length() - 1).trim();
          continue;
        }
        int eq = line.indexOf('=');
        if (eq < 0) {
          in.close();
          throw new ConfigException(fileName + ": not a key = value line: " + line);
        }
        setValue(section, line.substring(0, eq).trim(), line.substring(eq + 1).trim());
      }
      in.close();
    } catch (IOException e) {
      throw new ConfigException(fileName + ": " + e.getMessage());
    }
  }

  public void setValue(String section, String key, String value) {
    values.put(section + "/" + key, value);
  }

  public String getStringValue(String section, String key, String defaultValue)
      throws ConfigException {
    String v = (String) values.get(section + "/" + key);
    return (v == null) ? defaultValue : v;
  }

  public int getIntValue(String section, String key, int defaultValue) throws ConfigException {
    String v = (String) values.get(section + "/" + key);
    if (v == null) {
      return defaultValue;
    }
    try {
      return Integer.parseInt(v);
    } catch (NumberFormatException e) {
      throw new ConfigException("[" + section + "] " + key + " is not a number: " + v);
    }
  }
}
