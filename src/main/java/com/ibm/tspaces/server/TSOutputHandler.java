/*
 * Runs as a thread that takes responses from the front of a shared Vector and writes each one to
 * the ObjectOutputStream while holding the stream's lock. While the Vector is empty, the thread
 * waits on that Vector's monitor. stop() only sets a flag, so a thread blocked in wait() notices
 * it only after the queue is notified or the thread is interrupted.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.Debug;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * Sends the event responses of one connection: takes them from the queue the TSIOHandler fills
 * and writes them to the connection's output stream, locking the stream as direct responses do.
 */
public class TSOutputHandler implements Runnable {

    /**
     * The stream is reset after every tenth object sent, so it stops holding references to the
     * objects it has already written.
     */
    private static final int _RESET = 10;

    private ObjectOutputStream _out;
    private int _connectNumber;
    private Vector _queue;
    private volatile boolean _stop = false;
    private int _sent = 0;

    public TSOutputHandler(TSIOHandler handler, ObjectOutputStream out,
            int connectNumber, Vector queue) {
        _out = out;
        _connectNumber = connectNumber;
        _queue = queue;
    }

    public void run() {
        try {
            while (!_stop) {
                Object response;
                synchronized (_queue) {
                    while (_queue.isEmpty() && !_stop) {
                        _queue.wait();
                    }
                    if (_stop) {
                        break;
                    }
                    response = _queue.remove(0);
                }
                synchronized (_out) {
                    _out.writeObject(response);
                    _out.flush();
                    if (++_sent % _RESET == 0) {
                        _out.reset();
                    }
                }
            }
        } catch (InterruptedException e) {
            // stopped
        } catch (IOException e) {
            Debug.out("TSOutputHandler" + _connectNumber + ": " + e);
        }
        // The handler is marked stopped after an I/O error as well, so status() reports it as
        // stopped.
        _stop = true;
    }

    public void stop() {
        _stop = true;
    }

    public String status() {
        return "TSOutputHandler" + _connectNumber + ": queued=" + _queue.size()
                + " sent=" + _sent + (_stop ? " stopped" : "") + "\n";
    }
}
