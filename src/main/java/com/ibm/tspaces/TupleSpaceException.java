package com.ibm.tspaces;

/**
 * The checked exception of every tuple-space operation. It travels to a client as the value of
 * a response tuple, so it stays serializable.
 */
public class TupleSpaceException extends Exception {

    public TupleSpaceException(String msg) {
        super(msg);
    }

    /**
     * A message key followed by its details, joined into one message.
     */
    public TupleSpaceException(String key, Object... args) {
        super(join(key, args));
    }

    static String join(String key, Object[] args) {
        StringBuffer sb = new StringBuffer(String.valueOf(key));
        for (int i = 0; args != null && i < args.length; i++)
            sb.append(i == 0 ? ": " : ", ").append(args[i]);
        return sb.toString();
    }
}
