package com.ibm.tspaces.server.tssmalldb;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.server.Checkpointer;
import com.ibm.tspaces.server.tsmmdb.TSMMDB;

/**
 * The database of a space created with TSDBTYPE "SmallDB": the in-memory database under its own
 * type name.
 */
public class TSSmallDB extends TSMMDB {

  public TSSmallDB(String tsName, Checkpointer cp, ConfigTuple ct) {
    super(tsName, cp, ct);
  }

  public String getDBType() {
    return "SmallDB";
  }
}
