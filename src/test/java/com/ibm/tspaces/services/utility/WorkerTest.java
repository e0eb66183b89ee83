/*
 * Starts the Worker program as a child process, with two workers serving space "Work" and, when
 * possible, before the server is up. The tests then write "Work" tuples that carry Eval objects
 * and take back the "WorkResult" tuple for each serial. Square returns a value and Failing throws,
 * so the tests check results and show that the workers go on after a failure. After all tests the
 * child is killed and its log is printed.
 */
package com.ibm.tspaces.services.utility;

import static org.junit.Assert.*;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.server.ServerTestSupport;
import com.ibm.tspaces.server.TSServer;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Worker started as its README line says ("Worker -h localhost -n Work 2") in a JVM of its own,
 * whose class path also holds the test classes, so that both it and the server know the Evals.
 */
public class WorkerTest {

  public static class Square implements Eval {
    int n;
    Integer result;

    Square(int n) {
      this.n = n;
    }

    public void run() {
      // The worker calls run and then getResult, so for Square(3) the result is 9.
      result = new Integer(n * n);
    }

    public Serializable getResult() {
      return result;
    }
  }

  public static class Failing implements Eval {
    public void run() {
      // Failing throws, so its work yields a null result.
      throw new IllegalStateException("this work fails");
    }

    public Serializable getResult() {
      return null;
    }
  }

  static Process worker;
  static File log;

  @BeforeClass
  public static void startWorkers() throws Exception {
    log = File.createTempFile("worker", ".log");
    ProcessBuilder pb = new ProcessBuilder("bin/run", "com.ibm.tspaces.services.utility.Worker",
        "-h", "localhost", "-n", "Work", "2");
    // BUILD_DIR/test-classes is on the child's class path so that it can load Square and Failing.
    pb.environment().put("CLASSPATH", new File(System.getenv("BUILD_DIR"), "test-classes").getPath());
    pb.redirectErrorStream(true);
    pb.redirectOutput(log);
    // This is checked before the child starts: if no server runs yet, the 3 s pause makes the
    // workers start without one.
    boolean serverDown = TSServer.getRef() == null;
    worker = pb.start();
    if (serverDown) {
      Thread.sleep(3000);  // the workers keep trying to connect meanwhile
    }
    ServerTestSupport.start();
  }

  @AfterClass
  public static void stopWorkers() throws Exception {
    worker.destroy();
    worker.waitFor();
    // The child's merged output is printed only after it has ended, which gives a full log.
    System.out.print(new String(Files.readAllBytes(log.toPath())));
    log.delete();
  }

  static Serializable result(TupleSpace ts, String type, String serial) throws Exception {
    // A result tuple holds "WorkResult", the type, the serial and the value; waitToTake blocks
    // until a worker posts it.
    Tuple t = ts.waitToTake(new Tuple("WorkResult", type, serial, new Field(Serializable.class)));
    return t.getField(3).getValue();
  }

  @Test(timeout = 60000)
  public void workersStartedBeforeTheServerReturnResults() throws Exception {
    TupleSpace ts = new TupleSpace("Work");
    ts.write(new Tuple("Work", "square", "1", new Square(3)));
    ts.write(new Tuple("Work", "square", "2", new Square(4)));
    assertEquals(new Integer(9), result(ts, "square", "1"));
    assertEquals(new Integer(16), result(ts, "square", "2"));
  }

  @Test(timeout = 60000)
  public void failingWorkDoesNotStopTheWorkers() throws Exception {
    TupleSpace ts = new TupleSpace("Work");
    ts.write(new Tuple("Work", "fail", "1", new Failing()));
    // A failing Eval still produces a result tuple, with a null value.
    assertNull(result(ts, "fail", "1"));
    ts.write(new Tuple("Work", "fail", "2", new Failing()));
    // Squares written after a second failure still come back, so both workers survived it.
    ts.write(new Tuple("Work", "square", "3", new Square(5)));
    ts.write(new Tuple("Work", "square", "4", new Square(6)));
    assertNull(result(ts, "fail", "2"));
    assertEquals(new Integer(25), result(ts, "square", "3"));
    assertEquals(new Integer(36), result(ts, "square", "4"));
  }
}
