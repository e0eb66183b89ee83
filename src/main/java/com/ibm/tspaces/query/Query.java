package com.ibm.tspaces.query;

import java.io.Serializable;

/**
 * A query a client sends instead of a template; it travels as field 0 of a template tuple and
 * the server turns it into its own query.
 */
public abstract class Query implements Serializable {
}
