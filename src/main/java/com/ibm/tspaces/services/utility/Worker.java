package com.ibm.tspaces.services.utility;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceCommunicationException;
import com.ibm.tspaces.TupleSpaceException;

import java.io.Serializable;

/**
 * TSpaces Example
 *
 * -----------------------------------------------------------------------
 * FILENAME    : Worker.java
 * <p/>
 * This example shows how generic work can be broken up into threads and run
 * simultaneously on different machines.  In order to use this module you
 * must have a Tuplespace server running at which point you can start up
 * as many Worker objects as needed.  Each Worker object will be given
 * a job to do in the form of an Eval object.  The Worker takes a Work
 * tuple, runs its Eval and puts the result in a WorkResult tuple.
 */
public class Worker extends Thread {

        public final static String WORKER_TSNAME = "Worker";  // default
        public final static String WORKER_TSHOST = "localhost";  // default
        public final static String WORKER_KEY = "Work";
        public final static String WORKER_RESULT = "WorkResult";

        private TupleSpace _ts = null;
        private String _tsHost = null;
        private String _tsName = null;

        /**
         * Constructor
         */
        public Worker(String tsName, String tsHost, int index) {
                super("Worker-" + index);
                _tsHost = tsHost;
                _tsName = tsName;
        }

        public static void main(String argv[]) {
                int NUMBERofWORKERS = 2;

                try {
                        String name = WORKER_TSNAME, host = WORKER_TSHOST;
                        if (argv.length == 0)
                                System.out.println("Usage:  " +
                                        "Worker [-D] [-h tsHost] " +
                                        "[-n tsName] [number]");

                        // process cmdline arguments
                        for (int i = 0; i < argv.length; i++) {
                                if (argv[i].equals("-D")) {
                                        Debug.setDebugOn(true);
                                        TupleSpace.setDebug(true);
                                } else if (argv[i].equals("-h"))
                                        host = argv[++i];
                                else if (argv[i].equals("-n"))
                                        name = argv[++i];
                                else {
                                        try {
                                                NUMBERofWORKERS = (Integer.parseInt(argv[i]));
                                        } catch (NumberFormatException e) {
                                                host = argv[i];  // assume its the host name
                                        }
                                }
                        }

                        //
                        // Start workers
                        //
                        System.out.println("Start " + NUMBERofWORKERS +
                                " workers for Space: " + name +
                                " at host: " + host);

                        Thread[] t = new Thread[NUMBERofWORKERS];
                        for (int i = 0; i < NUMBERofWORKERS; i++) {
                                t[i] = new Worker(name, host, i);
                                t[i].start();
                        }

                        for (int i = 0; i < NUMBERofWORKERS; i++) {
                                t[i].join();
                        }

                        // wait 10 seconds and clean up
                        pause(10);
                        TupleSpace.cleanup();
                        System.exit(0);

                } catch (Exception e) {
                        Debug.out("Exception: " + e.getMessage());

                } catch (Error err) {
                        Debug.out("Error: " + err.getMessage());
                }

        } /* main */


        // sleep for the given number of seconds
        private static void pause(int seconds) {
                try {
                        Thread.sleep(seconds * 1000);
                } catch (InterruptedException e) {
                }
        }

        // take work tuples, run them and write back the results
        public void run() {
                Debug.out("Worker starting");
                String workType;
                String serialNo;
                Eval e;
                Tuple workTuple,                  //work obtained here
                        resultTuple;  //work returned here
                Serializable workResult;  //returned by user work method

                try {
                        Tuple template = new Tuple(WORKER_KEY,
                                new Field(String.class),  //type of work
                                new Field(String.class),  //serial no.
                                new Field(Eval.class));  //Eval expression

                        //
                        // never give up if TS not there
                        //
                        int errorCt = 0;
                        TupleSpace.setConnectionTries(0);
                        TupleSpace.setConnectionWaitTime(2 * 60);  // 2 min


                        // do workthread forever 

                        while (true) {
                                try {
                                        //
                                        // Connect to Tuplespace if not connected
                                        //
                                        if (_ts == null) {
                                                Debug.out("Connect to Space " + _tsName +
                                                        " at " + _tsHost);

                                                _ts = new TupleSpace(_tsName, _tsHost);
                                        }  // connect

                                        //
                                        // Ask Tuplespace for work
                                        //
                                        Debug.out("Get more work");
                                        workTuple = _ts.waitToTake(template);

                                        if (workTuple == null) {
                                                Debug.out("Null returned from waitToTake");
                                                Debug.out("This should not happen. Reissue request");
                                                continue;
                                        }
                                        Debug.out(0, "WorkTuple=" + workTuple);

                                        //
                                        // Start the work in another thread
                                        //
                                        e = (Eval) workTuple.getField(3).getValue();
                                        workType = (String) workTuple.getField(1).getValue();
                                        serialNo = (String) workTuple.getField(2).getValue();
                                        Thread t = new Thread(e,
                                                workType + "-" + serialNo);
                                        t.setPriority(t.getPriority() - 2); // be nice
                                        t.start();

                                        //
                                        //  Wait to finish
                                        //
                                        t.join();
                                        Debug.out("Work ended");

                                        //
                                        // Create result  and write it out to tuplespace
                                        //
                                        workResult = e.getResult();
                                        Debug.out(0, "Result=" + workResult);

                                        resultTuple = new Tuple(WORKER_RESULT,
                                                workType,
                                                serialNo,
                                                workResult);
                                        _ts.write(resultTuple);
                                        errorCt = 0;  // clear errors

                                } catch (Exception tse) {
                                        Debug.out(tse);
                                        // the workers share connections: drop them only when lost
                                        if (tse instanceof TupleSpaceCommunicationException)
                                                TupleSpace.cleanup();
                                        _ts = null;
                                        if (errorCt++ > 4)
                                                break;
                                }

                        }  // while(1)


                } catch (TupleSpaceException tse) {
                        Debug.out(tse);
                        _ts = null;
                        return;
                }

        }  // run

}  // Worker
