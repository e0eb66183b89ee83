package com.ibm.tspaces;

/**
 * One part (element, text or CDATA) of an XML document that the server has parsed into tuples.
 */
public class XMLTuple extends Tuple {
}
