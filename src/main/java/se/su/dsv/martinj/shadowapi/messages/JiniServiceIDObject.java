/*
 * Builds a message whose tuple adds an Object-typed serviceID, an XML description, a Double
 * confidence and a locationID string to the Message header. The constructor sets the header type,
 * registers its own fields, then rebuilds basetuple with the XML field first. getActualTuple and
 * getTemplateTuple extend the base methods before the tuple is written or matched.
 */
package se.su.dsv.martinj.shadowapi.messages;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.XMLField;

import java.util.Enumeration;
import java.util.Random;

public class JiniServiceIDObject extends Message {

	public static Integer JINI_SERVICE_OBJECT = new Integer(8931031);
	public static String JINI_SERVICE_ID 	= "serviceID";
	public static String SERVICE_DESCRIPTION   = "serviceDescr";
	public static String CONFIDENCE   = "confidence";
	public static String SERVICE_ID   = "locationID";
	

	/**
	 * A random double as text, placed in xmlDef; field initializers run before the constructor
	 * body, so it is ready when the XML field is built.
	 */
	private String rand = (new Double(new Random().nextDouble())).toString();
	private String xmlDef = "<?xml version=\"1.0\"?>"+
				"<SERVICE>"+
				"<ID>"+rand+"</ID>"+
				"</SERVICE>";

	
	public JiniServiceIDObject() {

		
		setFieldValue(MESSAGETYPE,JINI_SERVICE_OBJECT);
		setFieldValue(NUMACCESSES,UNLIMITED);
		setFieldValue(REPORIGIN,"Local");

		addField(JINI_SERVICE_ID,Object.class);
		addXMLField(SERVICE_DESCRIPTION,String.class);
		addField(CONFIDENCE,Double.class);
		addField(SERVICE_ID,String.class);
		
		try {
			// addXMLField only registered a type, so the XML field is built here and put first,
			// with the earlier fields copied after it.
			XMLField xmlfield = new XMLField (SERVICE_DESCRIPTION,xmlDef);
			Tuple newbase = new Tuple(xmlfield);

			// Add everything from the old base tuple.
			for (Enumeration e = basetuple.fields() ; e.hasMoreElements() ;) {
				newbase.add((Field)e.nextElement());
			}

			basetuple = newbase;
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

	}


	public Tuple getActualTuple() {
		Tuple tb = super.getActualTuple();
		setFormalFieldValue(SERVICE_DESCRIPTION,xmlDef);

		setFormalFieldValue(CONFIDENCE,new Double(0));
		setFormalFieldValue(SERVICE_ID,NULL_STRING);

		return tb;
	}

	public Tuple getTemplateTuple() {
		try {
			Tuple tb = super.getTemplateTuple();
			tb.setFormal(SERVICE_DESCRIPTION,true);
			return tb;
		} catch (TupleSpaceException tse) {
			tse.printStackTrace();
			System.err.println("Message Exception:"+tse);
			return null;
		}
	}
	
}
