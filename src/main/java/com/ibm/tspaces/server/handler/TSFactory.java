package com.ibm.tspaces.server.handler;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.lock.LMAbortedException;
import com.ibm.tspaces.server.TS;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A factory maps command names to handlers. The factories of a space form a chain: the space
 * holds the top one, each points to the next, and the bottom one (TSFSmallTS) answers every
 * command.
 */
public class TSFactory {

    protected TSFactory nextFactory = null;

    // command name -> TSHandler
    protected Hashtable _handlers = new Hashtable();

    public TSFactory() {
    }

    /**
     * A factory that sends the given commands to one handler.
     */
    public TSFactory(String[] commands, TSHandler handler) {
        for (int i = 0; i < commands.length; i++) {
            _handlers.put(commands[i], handler);
        }
    }

    /**
     * Loads the class from its bytes (or by name when bytes is null) and makes an instance with
     * its no-argument constructor.
     */
    public static Object instantiateClass(String className, byte[] bytes)
            throws TSFactoryException {
        try {
            Class c;
            if (bytes == null) {
                c = Class.forName(className);
            } else {
                c = new BytesLoader().define(className, bytes);
            }
            return c.getDeclaredConstructor().newInstance();
        } catch (Throwable e) {
            throw new TSFactoryException("InstantiateClass", className, e.toString());
        }
    }

    private static class BytesLoader extends ClassLoader {
        BytesLoader() {
            super(TSFactory.class.getClassLoader());
        }

        Class define(String name, byte[] b) {
            return defineClass(name, b, 0, b.length);
        }
    }

    public boolean canAttach(TSFactory f) {
        return true;
    }

    public String getName() {
        return getClass().getName();
    }

    public void setNextFactory(TSFactory next) {
        nextFactory = next;
    }

    /**
     * Tells the factory its level in the chain (0 = top) and its space; no factory here needs them.
     */
    public void updateFactoryInfo(int level, TS ts) {
    }

    /**
     * Loads the handler class and maps the command to it in this factory.
     */
    public Tuple addHandler(String cmdName, String handlerName, byte[] bytes, TS ts)
            throws TSFactoryException, LMAbortedException {
        TSHandler h = (TSHandler) instantiateClass(handlerName, bytes);
        _handlers.put(cmdName, h);
        try {
            return new Tuple(cmdName, handlerName);
        } catch (TupleSpaceException e) {
            throw new TSFactoryException(e.getMessage());
        }
    }

    /**
     * The handler of the first factory from this one down that handles the command; never null.
     */
    public TSHandler getHandler(String cmd, SuperTuple arg) {
        TSHandler h = (TSHandler) _handlers.get(cmd);
        if (h != null && h.handles(cmd, arg)) {
            return h;
        }
        return nextFactory.getHandler(cmd, arg);
    }

    /**
     * The handlers for the command from the bottom of the chain up to this factory; element 0 is
     * the most basic one.
     */
    public Vector getLowerLevelHandlers(String cmd, SuperTuple arg) {
        Vector v = (nextFactory == null) ? new Vector() : nextFactory.getLowerLevelHandlers(cmd, arg);
        TSHandler h = (TSHandler) _handlers.get(cmd);
        if (h != null && h.handles(cmd, arg)) {
            v.addElement(h);
        }
        return v;
    }

    /**
     * The command names this factory maps.
     */
    public Enumeration getCommands() {
        return _handlers.keys();
    }
}
