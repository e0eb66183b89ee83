/*
 * Writes tuples that hold an XMLField through a client and checks the element tuples the server
 * derives from the document. Path scans return XMLTuples whose tupleName and tupleContent are read
 * back. The tests show that taking the source tuple removes its elements, and that a waiter wakes
 * only for a matching document. A write fails, leaving nothing stored, when the document does not
 * parse or its elements break a unique index.
 */
package com.ibm.tspaces.xtuples;

import static org.junit.Assert.*;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSCmd;
import com.ibm.tspaces.TSCmdSocketImpl;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.XMLField;
import com.ibm.tspaces.XMLTuple;
import com.ibm.tspaces.query.XMLQuery;
import com.ibm.tspaces.server.ServerTestSupport;

import se.su.dsv.martinj.shadowapi.messages.JiniServiceIDObject;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * XML fields written by a client, and XML queries over the trees the server makes of them.
 */
public class XMLTupleTest {

  /**
   * Item "a" sits directly under doc and item "b" inside box, so /doc/item finds one item and
   * //item finds two.
   */
  static final String DOC =
      "<doc><item id='1'>a</item><box><item id='2'>b</item></box><note/></doc>";

  @BeforeClass
  public static void server() {
    ServerTestSupport.start();
  }

  static Tuple doc(String xml) throws TupleSpaceException {
    return new Tuple("d", new XMLField("body", xml));
  }

  static Tuple query(String path) throws TupleSpaceException {
    return new Tuple(new XMLQuery(path));
  }

  @Test
  public void scanByPathReturnsTheElementTuples() throws Exception {
    TupleSpace ts = new TupleSpace("XmlScan");
    ts.write(doc(DOC));
    Tuple r = ts.scan(query("/doc/item"));
    assertEquals(1, r.numberOfFields());
    XMLTuple x = (XMLTuple) r.getField(0).getValue();
    assertEquals("item", x.getField("tupleName").getValue());
    assertEquals("a", x.getField("tupleContent").getValue());
    assertEquals(2, ts.scan(query("//item")).numberOfFields());
  }

  @Test
  public void takingTheTupleRemovesItsTree() throws Exception {
    TupleSpace ts = new TupleSpace("XmlTake");
    ts.write(doc(DOC));
    assertEquals(2, ts.scan(query("//item")).numberOfFields());
    // Taking the source tuple by its first field also removes every element tuple made from it.
    assertNotNull(ts.take(new Tuple("d", new Field(String.class))));
    assertEquals(0, ts.scan(query("//item")).numberOfFields());
    assertEquals(0, ts.scan(query("/doc")).numberOfFields());
  }

  @Test(timeout = 20000)
  public void waitToReadIsWokenByAMatchingXMLWrite() throws Exception {
    TupleSpace ts = new TupleSpace("XmlWait");
    final TSCmd c = TSCmdSocketImpl.getRef("localhost", TupleSpace._DEFAULT_PORT);
    final SuperTuple[] got = new SuperTuple[1];
    Thread t = new Thread() {
      public void run() {
        try {
          // A raw command on its own connection, so that the test thread can write while this one
          // blocks.
          got[0] = c.command("WaitToRead", query("//item[@id='2']"), "XmlWait", null);
        } catch (TupleSpaceException e) {
        }
      }
    };
    t.start();
    // This lets the wait register before the first write.
    t.join(700);
    ts.write(doc("<doc><item id='1'>a</item></doc>"));
    t.join(700);
    // A document with only the item whose id is 1 must not wake the query for id 2.
    assertTrue("woken by a document that does not match", t.isAlive());
    ts.write(doc(DOC));
    t.join(10000);
    assertFalse(t.isAlive());
    // The waiter gets the matching element tuple, the item whose content is "b".
    assertEquals("b", got[0].getField("tupleContent").getValue());
  }

  @Test
  public void documentThatDoesNotParseFailsTheWrite() throws Exception {
    TupleSpace ts = new TupleSpace("XmlBad");
    try {
      // The item element is never closed, so the document does not parse.
      ts.write(doc("<doc><item></doc>"));
      fail("a document that does not parse was written");
    } catch (TupleSpaceException e) {
    }
    // A failed write leaves no source tuple behind.
    assertEquals(0, ts.scan(new Tuple("d", new Field(String.class))).numberOfFields());
  }

  @Test
  public void jiniServiceIDObjectIsWrittenAndScanned() throws Exception {
    TupleSpace ts = new TupleSpace("XmlJini");
    JiniServiceIDObject o = new JiniServiceIDObject();
    ts.write(o.getActualTuple());
    assertEquals(1, ts.scan(o.getTemplateTuple()).numberOfFields());
    // The Jini object's actual tuple is stored as XML too, as the /SERVICE/ID path scan shows.
    assertEquals(1, ts.scan(query("/SERVICE/ID")).numberOfFields());
  }

  @Test(timeout = 20000)
  public void documentWhoseTreeCannotBeStoredFailsWithTheCause() throws Exception {
    TupleSpace ts = new TupleSpace("XmlUnique");
    TSCmd c = TSCmdSocketImpl.getRef("localhost", TupleSpace._DEFAULT_PORT);
    // The final TRUE makes this index refuse a second key, so two elements named item cannot both
    // be stored.
    c.command("IndexCreate", new Tuple(new Field("tupleName"), new Field(Class.class, String.class),
        new Field(ConfigTuple.class, null), Boolean.TRUE), "XmlUnique", null);
    try {
      ts.write(doc("<doc><item/><item/></doc>"));
      fail("a document whose second item could not be stored was written");
    } catch (TupleSpaceException e) {
      // The client's exception carries the index error's text.
      assertTrue(e.getMessage(), e.getMessage().contains("Duplicate Index Item"));
    }
    // The second item failed, and the whole write is gone, not only the element.
    assertEquals(0, ts.scan(new Tuple("d", new Field(String.class))).numberOfFields());
  }
}
