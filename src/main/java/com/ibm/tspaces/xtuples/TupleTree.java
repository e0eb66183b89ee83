/*
 * Parses an XML document with Xerces and stores it in a TSDB as a tree of XMLTuples, one per
 * element or CDATA section. Each stored tuple holds the original tuple's ID, a tupleName, an
 * XTuple in tupleData that records parent, attributes, children and node type, and a tupleContent
 * field. The constructor parses first, then requests an index on tupleData, then walks the DOM
 * recursively through makeTuple. Finally it fetches the stored root tuple, which getRoot returns.
 * Because db is transient, a deserialized tree has no database reference.
 */
package com.ibm.tspaces.xtuples;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpaceServerException;
import com.ibm.tspaces.XMLTuple;
import com.ibm.tspaces.server.TSDB;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class TupleTree implements Serializable {
	String clientID = null;	
	private XMLTuple root=null;
	private TupleID origTupleID=null;
	private String DTDName=null;
	transient TSDB db = null;

	public TupleTree(String xmlString, TSDB dbPtr, String cID, long timestamp, long expire, TupleID origTID)
			throws TupleSpaceServerException {
		// String.getBytes() encodes with the platform default charset, so non-ASCII text is stored
		// as that charset encodes it.
		this(xmlString.getBytes(), dbPtr, cID, timestamp, expire, origTID);
	}

	public TupleTree(byte[] xmlBytes, TSDB dbPtr, String cID, long timestamp, long expire, TupleID origTID)
			throws TupleSpaceServerException {
		clientID = cID;
		db = dbPtr;
		origTupleID = origTID;
		Document d = null;
		try {
			DOMParser parser = new DOMParser();
			// do not resolve external entities
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			ByteArrayInputStream bais = new ByteArrayInputStream(xmlBytes);
			parser.parse(new InputSource(bais));
			d = parser.getDocument();
		} catch (Exception e) {
			Debug.out(0, e);
			throw new TupleSpaceServerException(e.getMessage());
		}
		if (d == null) {
			throw new TupleSpaceServerException("XML Field parsing failed!");
		}
		indexSetup(dbPtr, cID);
		root = xmlToTS(d, timestamp, expire);
	}

	/**
* Return a Vector of child nodes of an Element, ignoring "text-only"
* (whitespace) child nodes.
* @param e  Element parent node whose children to list.
* @return Vector list of child nodes.
*/
public static Vector getChildren(Element e) {
    Node current = null;
    Node last = null;

    if((current = e.getFirstChild()) == null)
        return new Vector();

    // we have at least one child:

    // If it's a node of interest, add to vector.
    Vector children = new Vector();
    // The first child is checked before the loop because siblings are reached only from it. Both
    // branches keep every non-text node, including comments, and any text node that is not pure
    // whitespace.
    if(current.getNodeType() != Node.TEXT_NODE)
        children.addElement(current);
    else if(!ignorable(current))
        children.addElement(current);

    // Find any siblings and add them as well:
    while (null != (current = current.getNextSibling())) {
        if(current.getNodeType() != Node.TEXT_NODE)
            children.addElement(current);
        else if(!ignorable(current))
            children.addElement(current);
    }
    return children;
}

/**
* Return the DOCTYPE Name associated with XML document.
* Returns null if no DTD.
* @return String Name of DOCTYPE declaration.
*/
public String getDTDName() {
    return DTDName;
}

	public XMLTuple getRoot() {
		return root;
	}

	private static boolean ignorable(Node e) {
    // A text node is ignorable when its value trims to nothing. For example, "\n  " is dropped,
    // while " x " is kept.
    return (e.getNodeValue().trim().length() == 0);
}

private void indexSetup(TSDB tsdb, String clientid)
{
    try
    {
      // create an index on the tupleData field with indexing disabled
      ConfigTuple noIndex = new ConfigTuple("noIndex");
      noIndex.setOption("NoIndex", Boolean.TRUE);
      Field nameField = new Field("tupleData");
      Field classField = null;
      classField = new Field(Class.class, XTuple.class);
      Tuple it = new Tuple();
      it.add(nameField);
      it.add(classField);
      it.add(new Field(ConfigTuple.class, noIndex));
      it.add(Boolean.FALSE);
      tsdb.indexCreate(clientid, it);
    }
    catch(Exception e)
    {
      Debug.out(e);
    }
}


	private TAttr makeTAttr(Attr att) {
		return new TAttr(att.getName(), att.getValue());
	}

private TupleID makeTuple(Node e, TupleID parent, long timestamp, long expire)
  throws XTupleException {

  if (Debug.ON) {
    Debug.out(2, "MAKING TUPLE: ("+
              e.getNodeName()+")");
  }
	short eType = e.getNodeType();
	XMLTuple t = new XMLTuple();
	XTuple xt = new XTuple(this, db, clientID);
	TupleID currTupleID = null;

	try {
		t.setExpire(expire);
		t.setTimeStamp(timestamp);
		// Every tuple is tagged with the ID of the tuple the XML came from. A null origTupleID
		// fails here and surfaces as an XTupleException.
		t.add(new Field("origTupleID", origTupleID.getID()));
		switch(eType) {
		case Node.ELEMENT_NODE:
			xt.setTupleType(1);
			t.add("tupleName", ((Element) e).getTagName());

      if (Debug.ON) {
        Debug.out(2, "ADDED Tuplename for: "+
                  e.getNodeName());
      }

			xt.setParentTuple(parent);
      NamedNodeMap nnm = e.getAttributes();
			int j = nnm.getLength();
			for (int i = 0; i<j; i++) {
        Attr attribute = (Attr) nnm.item(i);
				xt.setAttribute(attribute.getName(), attribute.getValue());
        if (Debug.ON) {
          Debug.out(2, "Adding attribute: "+
                    attribute.getName());
        }
			}

			// tupleData is declared with the explicit class XTuple, which matches the index made
			// in indexSetup. The CDATA and text cases add their XTuple without a declared class.
			t.add(new Field(
				"tupleData",
				Class.forName(
				"com.ibm.tspaces.xtuples.XTuple"),
				xt));


			// The element is inserted before its children so that currTupleID exists and can be
			// passed to them as their parent.
			currTupleID = db.insertTuple(clientID, t);
      if (Debug.ON) {
        Debug.out(2, "Insertion Done: "+
                  t.getTupleID().getID());
      }

			Vector children;
			children = getChildren((Element) e);
			if (children.isEmpty()) {
			  // An element with no kept children is returned as first inserted, without a
			  // tupleContent field.
			  return currTupleID;
			}

			Enumeration enu = children.elements();
			String textfield = "";
			while (enu.hasMoreElements()) {

				Node child = (Node) enu.nextElement();
				int i = child.getNodeType();
				switch(i){
				case Node.TEXT_NODE: 
					// Text pieces are concatenated across child elements. For example, "a<b/>c"
					// gives the content "ac". Nodes of other types, such as comments, are skipped.
					textfield += child.getNodeValue();
					break;
				case Node.CDATA_SECTION_NODE:
				case Node.ELEMENT_NODE:
					xt.appendChild(makeTuple(child, currTupleID, timestamp, expire));
					break;
				}
			}

			// replace the stored tuple with one carrying the collected text
			TupleID tid = t.getTupleID();
			// The first insert lacked the collected text, so the stored tuple is deleted and
			// reinserted with tupleContent added. That happens only after all children have been
			// built.
			db.deleteTupleById(clientID, tid);
			t.add("tupleContent", textfield);
			db.insertTuplePlain(clientID, t);

      if (Debug.ON) {
        Debug.out(2, "Update Done: "+
                  t.getTupleID().getID());
      }
			return currTupleID;
		case (Node.CDATA_SECTION_NODE):
			xt.setTupleType(0);
			xt.setParentTuple(parent);
			t.add("tupleName", "CDATA");
			t.add("tupleData", xt);
			t.add("tupleContent", e.getNodeValue());
			currTupleID = db.insertTuple(clientID, t);
      if (Debug.ON) {
        Debug.out(2, "Insertion Done: "+
                  t.getTupleID().getID());
      }
			return currTupleID;
		case Node.TEXT_NODE:
			xt.setTupleType(2);
			xt.setParentTuple(parent);
			t.add("tupleName", "TEXT");
			t.add("tupleData", xt);
			t.add("tupleContent", e.getNodeValue());
			currTupleID = db.insertTuple(clientID, t);
      if (Debug.ON) {
        Debug.out(2, "Insertion Done: "+
                  t.getTupleID().getID());
      }
			return currTupleID;
		}
	} catch (Exception ex) {
	  Debug.out(0,ex);
		// Errors from nested calls are wrapped again at each level, so a deep failure's message
		// carries one prefix per ancestor element.
		throw new XTupleException("Exception while making XML Tuples. " + ex.getMessage());
	}
	// This is reached for node types other than element, CDATA and text.
	throw new XTupleException("Unacceptable TupleType found in makeTuple!");
}

	public static int numChildren(Element e) {
	Node ptr = null;
	// Unlike getChildren, every child is counted, including whitespace text. For example, "<a>
	// <b/> </a>" gives 3.
	if ((ptr = e.getFirstChild()) == null)
		return 0;

	int i=1;
	while ((ptr = ptr.getNextSibling()) != null) {
		i++;
	}

	return i;
}


public void setRoot(XMLTuple newRoot) throws XTupleException {
	// A root without a TupleID is rejected, so that toString can always read the root's ID.
	if (newRoot.getTupleID() == null) {
		throw new XTupleException("No TupleID in new Root Tuple");
	} else {
		this.root = newRoot;
		return;
	}
}

public String toString() {
	String out = "TupleTree: ";
	// This requires a non-null root. It is set by the constructor or by setRoot.
	out += "ClientID: "+clientID+" RootTuple: "+root.getTupleID().getID();
	return out;
}

	private XMLTuple xmlToTS(Document d, long timestamp, long expire) throws TupleSpaceServerException {
		// Returns the stored tuple for the root of this tree; a failure to store or fetch it throws.

		DocumentType dtd = d.getDoctype();
		// DTDName stays null when the document has no DOCTYPE.
		if (dtd == null) {
			DTDName = null;
		} else {
			DTDName = dtd.getName();
		}

      // Now get the Root Element:
    Element rootElement = d.getDocumentElement();		

		TupleID rootID;
		XMLTuple t=null;
		try {
			// The root element has no parent tuple, so null is passed as the parent.
			rootID = makeTuple(rootElement, null, timestamp, expire);
		} catch (XTupleException xte) {
			Debug.out(0,xte);
			throw new TupleSpaceServerException(xte.getMessage());
		}

		try {
			// The root is read back from the database rather than built locally, so the returned
			// tuple is the stored copy, complete with its tupleContent.
			t = (XMLTuple) db.fetchTupleById(clientID,rootID);
		} catch(Exception e) {
			Debug.out(0,e);
			throw new TupleSpaceServerException(e.getMessage());
		}
      
		return t;
	}
}
