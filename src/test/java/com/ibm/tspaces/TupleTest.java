/*
 * Checks Tuple on its own, with no server: matching, expiry, clone and Java serialization. A
 * template matches only a tuple with the same number of fields. In it, a formal field matches any
 * value whose type is assignable to the field's type, and an actual field matches only an equal
 * value. A formal field in the stored tuple is matched by no actual template field.
 */
package com.ibm.tspaces;

import static org.junit.Assert.*;

import com.ibm.tspaces.query.IndexQuery;
import com.ibm.tspaces.query.Range;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.junit.Test;

public class TupleTest {

    @Test
    public void formalMatchesAnyAssignableValueActualOnlyAnEqualOne() throws Exception {
        Tuple stored = new Tuple("galaxy", new Integer(5));
        assertTrue(new Tuple(new Field(String.class), new Field(Integer.class)).matches(stored));
        // Superclasses and interfaces of the value's type match, other types do not.
        assertTrue(new Tuple(new Field(Serializable.class), new Field(Number.class)).matches(stored));
        assertFalse(new Tuple(new Field(String.class), new Field(String.class)).matches(stored));
        // An actual field matches an equal value, not the same object; names play no part.
        assertTrue(new Tuple(new String("galaxy"), new Field("n", Integer.class)).matches(stored));
        assertFalse(new Tuple("galaxy", new Integer(6)).matches(stored));
        // Long 5 and Integer 5 are not equal, so the actual field does not match.
        assertFalse(new Tuple("galaxy", new Long(5)).matches(stored));
        // An actual template field does not match a field that is still formal.
        assertFalse(stored.matches(new Tuple("galaxy", new Field(Integer.class))));
    }

    @Test
    public void arityMustBeEqual() throws Exception {
        Tuple stored = new Tuple("a", "b");
        assertFalse(new Tuple(new Field(String.class)).matches(stored));
        assertFalse(new Tuple("a", "b", new Field(String.class)).matches(stored));
        // Two empty tuples have equal arity and match.
        assertTrue(new Tuple().matches(new Tuple()));
    }

    @Test
    public void expiryCountsFromTheTimeStamp() throws Exception {
        Tuple t = new Tuple("x");
        // With the time stamp 1000 ms in the past, an expiry of 500 ms has passed but 60000 has
        // not; 0 and -1 never count as expired.
        t.setTimeStamp(System.currentTimeMillis() - 1000);
        t.setExpire(500);
        assertTrue(t.isExpired());
        t.setExpire(60000);
        assertFalse(t.isExpired());
        t.setExpire(0);
        assertFalse(t.isExpired());
        t.setExpire(-1);
        assertFalse(t.isExpired());
    }

    @Test
    public void cloneCopiesFieldsAndNestedTuples() throws Exception {
        Tuple inner = new Tuple("q");
        Tuple t = new Tuple(new Field(String.class), inner);
        t.setTupleID(new TupleID(7));
        t.setExpire(100);
        // Changing the clone's formal field and its nested tuple leaves the original formal and
        // the inner tuple at "q", so the nested tuple is copied too; the id and the expiry carry
        // over.
        Tuple c = (Tuple) t.clone();
        c.getField(0).setValue("set");
        ((Tuple) c.getField(1).getValue()).getField(0).setValue("changed");
        assertTrue(t.getField(0).isFormal());
        assertEquals("q", inner.getField(0).getValue());
        assertEquals(new TupleID(7), c.getTupleID());
        assertEquals(100, c.getExpire());
    }

    @Test
    public void serializedTupleKeepsItsFieldsAndStillMatches() throws Exception {
        // A formal named field, an XML field and an index query with an open upper bound, so that
        // each kind of field goes through serialization.
        Tuple t = new Tuple(new Field("n", Integer.class), new XMLField("x", "<a/>"),
                new IndexQuery("n", new Range(new Integer(1), null)));
        t.setTupleID(new TupleID(3));
        t.setExpire(60000);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(t);
        out.close();
        Tuple r = (Tuple) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(t.toString(), r.toString());
        assertEquals("3", r.getTupleID().getID());
        assertEquals(60000, r.getExpire());
        assertTrue(r.getField("n").isFormal());
        assertEquals(1, r.getFieldType());
        assertEquals(new Integer(1), ((Range) ((IndexQuery) r.getField(2).getValue()).getValue()).getLower());
        // field 0 is formal Integer and matches 4, and the query value is the same object; only
        // the x field holds "<a/>" against "<b/>", so the match succeeds once x is made formal.
        Tuple stored = new Tuple(new Integer(4), "<b/>", r.getField(2).getValue());
        assertFalse(r.matches(stored));
        r.setFormal("x", true);
        assertTrue(r.matches(stored));
    }
}
