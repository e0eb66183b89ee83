package com.ibm.tspaces;

/**
 * Waits for the response to one command. The CallbackThread hands the response to call(),
 * which may happen before waitFor() is entered.
**/

public class Waiter implements Callback {

    private SuperTuple _tuple = null;
    private boolean _exception = false;
    private boolean _done = false;
    private boolean _timeOut = false;

    public synchronized boolean call(String op, String tsName, int seq, SuperTuple tuple, boolean isException) {
        if (!_done) {
            _tuple = tuple;
            _exception = isException;
            _done = true;
            notifyAll();
        }
        return true;
    }

    /**
     * Wait for the response, at most timeout ms (0 = for ever). Returns early on an interrupt.
     */
    public synchronized void waitFor(long timeout) {
        long end = System.currentTimeMillis() + timeout;
        try {
            while (!_done) {
                long left = end - System.currentTimeMillis();
                if (timeout > 0 && left <= 0) {
                    _timeOut = true;
                    return;
                }
                wait(timeout > 0 ? left : 0);
            }
        } catch (InterruptedException e) {
            _timeOut = timeout > 0;
        }
    }

    public synchronized SuperTuple tuple() {
        return _tuple;
    }

    public synchronized boolean isException() {
        return _exception;
    }

    public synchronized boolean isTimeOut() {
        return _timeOut;
    }
}
