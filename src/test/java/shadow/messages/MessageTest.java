/*
 * Unit tests of Message tuples that need no server. They cover setting named fields, the template
 * tuple (time to live and access count always formal, unset fields formal), the actual tuple
 * (defaults filled in, time to live turned into an expiry) and JiniServiceIDObject's layout. They
 * also check that a template matches only messages of its own kind with equal set fields.
 */
package shadow.messages;

import static org.junit.Assert.*;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.XMLField;

import se.su.dsv.martinj.shadowapi.messages.JiniServiceIDObject;

import org.junit.Test;

public class MessageTest {

  @Test
  public void setFieldValueSetsTheNamedField() throws Exception {
    Message m = new Message();
    m.setFieldValue(Message.SOURCEID, 42);
    assertEquals(new Integer(42), m.getFieldValue(Message.SOURCEID));
    // Setting a value turns the first base field from formal to actual.
    assertFalse(m.basetuple.getField(0).isFormal());
    // A value of the wrong type is only reported; it is set all the same.
    m.setFieldValue(Message.REPORIGIN, 1.5);
    assertEquals(new Double(1.5), m.getFieldValue(Message.REPORIGIN));
  }

  @Test
  public void templateMakesTtlAndAccessesFormal() throws Exception {
    Message m = new Message();
    m.setFieldValue(Message.TIMETOLIVE, 30);
    m.setFieldValue(Message.NUMACCESSES, 2);
    m.setFieldValue(Message.PERSONID, 7);
    // TIMETOLIVE and NUMACCESSES are formal even though both were set, so a template matches
    // whatever values these carry; the set PERSONID stays actual and the unset SOURCEID is formal.
    Tuple t = m.getTemplateTuple();
    assertTrue(t.getField(Message.TIMETOLIVE).isFormal());
    assertTrue(t.getField(Message.NUMACCESSES).isFormal());
    assertEquals(new Integer(7), t.getField(Message.PERSONID).getValue());
    assertTrue(t.getField(Message.SOURCEID).isFormal());
  }

  @Test
  public void actualTupleFillsDefaultsAndTurnsTtlIntoExpiry() throws Exception {
    Message m = new Message();
    m.setFieldValue(Message.TIMETOLIVE, 30);
    m.setFieldValue(Message.GROUPID, 4);
    Tuple t = m.getActualTuple();
    // The time to live of 30 seconds becomes an expiry of 30000 milliseconds.
    assertEquals(30000, t.getExpire());
    assertEquals(new Integer(4), t.getField(Message.GROUPID).getValue());
    // Fields left unset get defaults: NULL_ID, INVALID_EVENT, UNLIMITED accesses and an empty
    // REPORIGIN.
    assertEquals(Message.NULL_ID, t.getField(Message.SOURCEID).getValue());
    assertEquals(Message.INVALID_EVENT, t.getField(Message.MESSAGETYPE).getValue());
    assertEquals(Message.UNLIMITED, t.getField(Message.NUMACCESSES).getValue());
    assertEquals("", t.getField(Message.REPORIGIN).getValue());
    for (int i = 0; i < t.numberOfFields(); i++)
      assertFalse(t.getField(i).isFormal());
    // An unlimited time to live never expires.
    assertEquals(0, new Message().getActualTuple().getExpire());
  }

  @Test
  public void jiniServiceIDObjectPutsItsDescriptionFirst() throws Exception {
    JiniServiceIDObject j = new JiniServiceIDObject();
    Tuple t = j.getActualTuple();
    Field f = t.getField(0);
    assertTrue(f instanceof XMLField);
    assertEquals(JiniServiceIDObject.SERVICE_DESCRIPTION, f.getName());
    assertTrue(((String) f.getValue()).startsWith("<?xml"));
    // Pins the tuple's field type and its 12 fields, and REPORIGIN defaults to "Local" for this
    // kind.
    assertEquals(1, t.getFieldType());
    assertEquals(12, t.numberOfFields());
    assertEquals("Local", t.getField(Message.REPORIGIN).getValue());
  }

  @Test
  public void templateMatchesMessagesOfTheSameKindOnly() throws Exception {
    LocationSensorMessage a = new LocationSensorMessage();
    a.setFieldValue(LocationSensorMessage.LOCAL_REP_NAME, "lab");
    Tuple template = a.getTemplateTuple();

    LocationSensorMessage b = new LocationSensorMessage();
    b.setFieldValue(LocationSensorMessage.LOCAL_REP_NAME, "lab");
    b.setFieldValue(Message.TIMETOLIVE, 60);
    // Matches even though b has a time to live and the template was built without one, because
    // that field is formal in the template.
    assertTrue(template.matches(b.getActualTuple()));

    LocationSensorMessage other = new LocationSensorMessage();
    other.setFieldValue(LocationSensorMessage.LOCAL_REP_NAME, "hall");
    // A differing LOCAL_REP_NAME is an actual field in the template, so the match fails.
    assertFalse(template.matches(other.getActualTuple()));
    // Same layout, other message type.
    PersonSensorMessage p = new PersonSensorMessage();
    p.setFieldValue(PersonSensorMessage.PERSONAL_REP_NAME, "lab");
    assertFalse(template.matches(p.getActualTuple()));

    // Descriptions differ, yet the formal description of the template matches any.
    Tuple jt = new JiniServiceIDObject().getTemplateTuple();
    assertTrue(jt.matches(new JiniServiceIDObject().getActualTuple()));
    // Matching fails in both directions between a JiniServiceIDObject and a location message.
    assertFalse(jt.matches(b.getActualTuple()));
    assertFalse(template.matches(new JiniServiceIDObject().getActualTuple()));
  }
}
