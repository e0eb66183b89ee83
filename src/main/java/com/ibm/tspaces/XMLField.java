package com.ibm.tspaces;

/**
 * A field holding an XML document. When the server stores the tuple it parses the document into
 * XML tuples and records the id of the root tuple here.
 */
public class XMLField extends Field {

    protected TupleID _rootTuple;

    public XMLField(String name, String xml) {
        super(name, String.class, xml);
    }

    public TupleID getRootTuple() {
        return _rootTuple;
    }

    public void setRootTuple(TupleID root) {
        _rootTuple = root;
    }
}
