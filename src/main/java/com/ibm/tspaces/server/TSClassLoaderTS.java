/*
 * Keeps an in-memory map from class name to class bytes, filled from (String, byte[]) tuples in a
 * named tuple space. run waits for the server, opens the space, registers for Write events on that
 * template and scans the existing tuples into the map, after which call adds each newly written
 * tuple. loadClassBytes answers from the map only, while oldloadClassBytes reads the space
 * directly.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;

import java.util.Enumeration;
import java.util.Hashtable;

public class TSClassLoaderTS implements Runnable, Callback{
  String _tsName="classes";
  TupleSpace _ts=null;
  Hashtable _classes=new Hashtable();

  public TSClassLoaderTS(String TSname){
    try{
      _tsName=TSname;
      System.out.println("TSClassLoaderTS for "+_tsName);
    }catch(Exception e){
      System.out.println("TSClassLoaderTS failed to access Space "
                         + _tsName);
      e.printStackTrace();
    }
  }

  public void run(){
    try{
      // Polls once a second until TSServer.getRef is non-null, with no upper limit on the wait.
      while(true){
        System.out.println("TSClassLoaderTS.run() waiting to start");
        Thread.sleep(1000); // wait for the server to start
        if(TSServer.getRef()!=null)
          break;
      }
      System.out.println("TSClassLoaderTS.run() for "+_tsName);

      _ts=new TupleSpace(_tsName);
      Tuple t= new Tuple(new Field(String.class), 
                         new Field(byte[].class));
      // Registering before the scan means a tuple written in between can arrive both by event and
      // by scan; the second put just overwrites the same key.
      _ts.eventRegister("Write", t, this, true);

      Enumeration e = _ts.scan(t).fields();
      while (e.hasMoreElements()) {
	// Scan returns one Tuple whose fields each hold a matching tuple.
	t = (Tuple)(((Field)(e.nextElement())).getValue());
        String classname=(String) t.getField(0).getValue();
        byte[] classbytes = (byte[]) t.getField(1).getValue();
        _classes.put(classname, classbytes);
      }

    }catch(Exception e){
      System.out.println("TSClassLoaderTS failed to access Space "
                         + _tsName);
      e.printStackTrace();
    }
  }

  public boolean call(String op,String tsName,int flag,SuperTuple tuple,boolean badEvent){
    System.out.println("TSClassLoaderTS.call: "+op+";"+tuple);
    try{
      // Returns false on every path, including after a bad event or an exception.
      if(badEvent){
        System.out.println("TSClassLoaderTS.call recieved Exception");
        return false;
      }
      String classname=(String) tuple.getField(0).getValue();
      byte[] classbytes = (byte[]) tuple.getField(1).getValue();
      _classes.put(classname, classbytes);
      
    }catch(Exception e){
      e.printStackTrace();
    }

    return false;
  }
 

  public byte[] loadClassBytes(String className){
    System.out.println("loadClassBytes: className="+className);
    // Null until the class's tuple has been scanned or delivered by a Write event.
    byte[] bytes = (byte[]) _classes.get(className);
    if(bytes==null){
      System.out.println("TSClassLoaderTS.loadClassBytes: Class "
                         + className + " not found");
    }
    return bytes;
  }

  public byte[] oldloadClassBytes(String className){
    System.out.println("loadClassBytes: className="+className);
    TupleSpace ts=null;
    SuperTuple ft=null;
    try{
      // Reads the space opened by run, so this returns null until run has created it.
      ts=_ts;
      if(ts==null)
        return null;
      
      Tuple t= new Tuple(className, new Field(byte[].class));
      ft = ts.read(t);
      System.out.println("loadClassBytes: tuple="+ft);
      if(ft ==null)
        return null;
      
      return (byte[])ft.getField(1).getValue();

    }catch(Exception e){
      System.out.println(e);
      e.printStackTrace();
      return null;
    }
  }

}
