/*
 * Runs the path language with no server. TSXQuery splits a path into steps, and XQueryImpl matches
 * them against a set of XMLTuples linked by parent IDs. ids builds five such tuples that mirror
 * the document in the class comment, runs one path, and joins the matching unique IDs in result
 * order into a string, so each test compares short digit strings.
 */
package com.ibm.tspaces.xtuples;

import static org.junit.Assert.*;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.XMLTuple;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import org.junit.Test;

/**
 * The path language: TSXQuery's tokens and XQueryImpl's rules, over a set of XML tuples
 * (the form waiters and events use) for the document
 * &lt;doc&gt;&lt;item id="1"&gt;&lt;name/&gt;&lt;/item&gt;&lt;box&gt;&lt;item id="2"/&gt;&lt;/box&gt;&lt;/doc&gt;.
 */
public class XQueryPathTest {

  @Test
  public void mainPrintsOneTokenPerStepLastFirst() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream old = System.out;
    // System.out is swapped to capture main's printing, and the finally block restores it even on
    // failure.
    System.setOut(new PrintStream(out, true));
    try {
      TSXQuery.main(new String[] {"/a/b//c[@x='1']"});
    } finally {
      System.setOut(old);
    }
    // Tokens come out last step first; the leading slash yields no token, and carriage returns are
    // stripped so the line endings match on any platform.
    assertEquals("Token: >c[@x='1']<\nToken: >//<\nToken: >b<\nToken: >a<\n",
        out.toString().replace("\r", ""));
  }

  @Test(expected = XTupleException.class)
  public void badAttributeTestIsRejected() throws Exception {
    // An attribute test without the @ sign must be rejected.
    new SubPath("item[id]");
  }

  static XMLTuple node(int id, String name, int parent, String attr) throws Exception {
    XMLTuple t = new XMLTuple();
    XTuple xt = new XTuple(null, null, null);
    // Parent 0 marks the root, which has no parent ID.
    xt.setParentTuple(parent == 0 ? null : new TupleID(parent));
    if (attr != null) {
      xt.setAttribute("id", attr);
    }
    // Every node carries the same origTupleID value.
    t.add(new Field("origTupleID", "9"));
    t.add("tupleName", name);
    t.add("tupleData", xt);
    t.setTupleID(new TupleID(id));
    return t;
  }

  static String ids(String path) throws Exception {
    Tuple set = new Tuple();
    // IDs: 1 is doc, 2 is the item with id 1, 3 is name under 2, 4 is box, and 5 is the item with
    // id 2 under box.
    set.add(node(1, "doc", 0, null));
    set.add(node(2, "item", 1, "1"));
    set.add(node(3, "name", 2, null));
    set.add(node(4, "box", 1, null));
    set.add(node(5, "item", 4, "2"));
    TSXQuery q = new TSXQuery(path);
    q.setTupleSet(set);
    Vector v = new XQueryImpl(null, null).processQuery(q);
    String s = "";
    // A null result counts as no match and gives "".
    for (int i = 0; v != null && i < v.size(); i++) {
      s += ((XMLTuple) v.elementAt(i)).getTupleID().getUniqueID();
    }
    return s;
  }

  @Test
  public void anchoredStepsFollowParents() throws Exception {
    assertEquals("2", ids("/doc/item"));
    // An anchored path starts at the root, and the root is doc, so /item matches nothing.
    assertEquals("", ids("/item"));
    assertEquals("3", ids("/doc/*/name"));
  }

  @Test
  public void unanchoredAndDescendantStepsSkipLevels() throws Exception {
    // An unanchored step matches at any depth, so both items, 2 and 5, are found.
    assertEquals("25", ids("item"));
    assertEquals("5", ids("box/item"));
    assertEquals("25", ids("//item"));
    // A trailing // selects every descendant of doc: 2, 3, 4 and 5.
    assertEquals("2345", ids("/doc//"));
    assertEquals("3", ids("doc//item/name"));
  }

  @Test
  public void attributeTestsSelect() throws Exception {
    assertEquals("5", ids("//item[@id='2']"));
    // [@id] with no value matches any item that has an id attribute.
    assertEquals("25", ids("//item[@id]"));
  }
}
