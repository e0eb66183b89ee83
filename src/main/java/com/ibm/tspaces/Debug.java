package com.ibm.tspaces;

/**
 * Debug output. Level 0 is for errors and always prints. Output without a level, and output of
 * a higher level up to the one set, prints only while debug is on.
 */
public final class Debug {

    public static boolean ON = false;

    private static int _level = 2;

    private Debug() {
    }

    public static void setDebugOn(boolean on) {
        ON = on;
    }

    /**
     * Switches debug on or off and sets the highest level that prints.
     */
    public static void setDebugOn(int level, boolean on) {
        _level = level;
        ON = on;
    }

    public static void out(Object o) {
        out(_level, o);
    }

    public static void out(int level, Object o) {
        if (level == 0 || (ON && level <= _level)) {
            if (o instanceof Throwable)
                ((Throwable) o).printStackTrace();
            else if (level == 0)
                System.err.println(o);
            else
                System.out.println(o);
        }
    }

    public static void out(String msg, Throwable t) {
        out(_level, msg, t);
    }

    public static void out(int level, String msg, Throwable t) {
        out(level, msg + t);
        out(level, t);
    }
}
