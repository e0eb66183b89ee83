/*
 * Represents a message as a TSpaces tuple holding eight named header fields plus a table of the
 * class each field accepts. Subclasses and callers add or set fields through the typed setters.
 * getActualTuple then replaces any field left formal with a default and sets the tuple's expiry,
 * while getTemplateTuple makes the lifetime fields formal for matching. No copy is made: both
 * methods hand back basetuple itself.
 */
package shadow.messages;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

public class Message {

	protected Tuple basetuple;
	protected Hashtable fieldtypes;

	// Field names
	public static String SOURCEID   			= "SourceID";
	public static String MESSAGETYPE   			= "MessageType";
	public static String TARGETID   			= "TargetID";
	public static String GROUPID   				= "GroupID";
	public static String PERSONID   			= "PersonID";
	public static String TIMETOLIVE   			= "TimeToLive";
	public static String NUMACCESSES   			= "NumAccesses";
	public static String REPORIGIN   			= "RepOrigin";

	// Default values
	public static Integer INVALID_EVENT			= new Integer(-1);
	public static Integer UNLIMITED				= new Integer(-1);
	public static Integer NULL_ID				= new Integer(-1);
	public static String NULL_STRING			= new String("");
	
	/**
	 * Each header field is added with a type but no value, so all eight begin formal.
	 */
	public Message() {
		basetuple = new Tuple();
		fieldtypes = new Hashtable();

		addField(SOURCEID,Integer.class);
		addField(MESSAGETYPE,Integer.class);
		addField(TARGETID,Integer.class);
		addField(GROUPID,Integer.class);
		addField(PERSONID,Integer.class);
		addField(TIMETOLIVE,Integer.class);
		addField(NUMACCESSES,Integer.class);
		addField(REPORIGIN,String.class);
	}

	public Message(Tuple tb) {
		basetuple = tb;
		fieldtypes = new Hashtable();

	}

	protected void addField(String fieldname,Class type) {
		try {
			Field field = new Field(fieldname,type);
			basetuple.add(field);
			fieldtypes.put(fieldname,type);
		} catch (TupleSpaceException tse) {
			System.err.println("Adoc Message Exception:"+tse);
		}
	}

	// Only registers the type; the field itself is not added to the tuple.
	protected void addXMLField(String fieldname,Class type) {
		fieldtypes.put(fieldname,String.class);
	}

	protected void addField(String fieldname,Serializable value) {
		try {
			basetuple.add(fieldname,value);
			fieldtypes.put(fieldname,value.getClass());
		} catch (TupleSpaceException tse) {
			System.err.println("Adoc Message Exception:"+tse);
		}
	}

	public boolean existsField(String fieldname) {
		return basetuple.fieldExists(fieldname);
	}

	/**
	 * An unknown name or a value of the wrong class is only reported on stderr; setValue is
	 * attempted in every case, and its own failure is logged too.
	 */
	public void setFieldValue(String fieldname, Serializable value) {
		// Checktype
		Class type = (Class)fieldtypes.get(fieldname);
		if (type == null)
			System.err.println("Trying to set the value of a non-existent field: "+fieldname);
		else if (!type.isInstance(value))
			System.err.println("Trying to set the field `"+fieldname+"` of type "+
					type.toString()+" to an illegal value: "+value.toString());

		try {
			basetuple.setValue(fieldname, value);
		} catch (Exception e) {
			System.err.println("Adoc Message Exception:"+e);
		}
	}

	/**
	 * Boxes the primitive as an Integer, so a Double-typed field given an int here is reported as
	 * a mismatch.
	 */
	public void setFieldValue(String fieldname, int value) {
		setFieldValue(fieldname,new Integer(value));
	}

	public void setFieldValue(String fieldname, double value) {
		setFieldValue(fieldname,new Double(value));
	}

	public Serializable getFieldValue(String fieldname) {
		try {
			Field field = basetuple.getField(fieldname);
			return field.getValue();
		} catch (TupleSpaceException tse) {
			System.err.println("Adoc Message Exception:"+tse);
			return null;
		}
	}

	/**
	 * Marks the time-to-live and access-count fields of the base
	 * tuple as formal and returns the base tuple itself for use
	 * as a template.
	 *
	 * @return the base tuple
	 */

	public Tuple getTemplateTuple() {
		
		try {
			Tuple tb = basetuple;
			// These flags are set on basetuple itself, so they stay in place afterwards and a
			// following getActualTuple overwrites both fields with -1.
			tb.setFormal(TIMETOLIVE,true);
			tb.setFormal(NUMACCESSES,true);
			return tb;
		} catch (TupleSpaceException tse) {
			tse.printStackTrace();
			System.err.println("Adoc Message Exception:"+tse);
			return null;
		}
	}

	/**
	 * A field given a value earlier is not formal and keeps it; for instance a TimeToLive of 5 set
	 * beforehand survives and yields setExpire(5000).
	 */
	public Tuple getActualTuple() {
		Tuple tb = basetuple;
		setFormalFieldValue(SOURCEID,NULL_ID);
		setFormalFieldValue(MESSAGETYPE,INVALID_EVENT);
		setFormalFieldValue(TARGETID,NULL_ID);
		setFormalFieldValue(GROUPID,NULL_ID);
		setFormalFieldValue(PERSONID,NULL_ID);
		setFormalFieldValue(TIMETOLIVE,UNLIMITED);
		setFormalFieldValue(NUMACCESSES,UNLIMITED);
		setFormalFieldValue(REPORIGIN,NULL_STRING);
				
		long ttl = ((Integer) getFieldValue(TIMETOLIVE)).intValue();
		// A negative TimeToLive, such as the UNLIMITED default of -1, becomes 0 before
		// multiplying.
		if (ttl < 0) ttl = 0;

		tb.setExpire(ttl*1000);

		return tb;
	}
	
	/**
	 * Only formal fields are written; if getField throws, the error is logged and the field is
	 * left alone.
	 */
	protected void setFormalFieldValue(String fieldname,Serializable value) {
		try {
			Field f = basetuple.getField(fieldname);
			if (f.isFormal())
				setFieldValue(fieldname,value);
		} catch (TupleSpaceException tse) {
			System.err.println("Adoc Message Exception:"+tse);

		}
	}

	/**
	 * Concatenates each field's toString with a trailing comma and space, so one field gives "[ f,
	 * ]" and none gives "[  ]".
	 */
	public String toString() {
		Enumeration enumeration = basetuple.fields();
		String returner = "[ ";
		while (enumeration.hasMoreElements()) {
			returner += enumeration.nextElement().toString()+", ";
		}
		returner += " ]";
		return returner;

	}

}
