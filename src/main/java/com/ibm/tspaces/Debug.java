package com.ibm.tspaces;

/**
 * Debug output. Level 0 is for errors and always prints; higher levels print only while debug
 * is on and the level is not above the one set. Output without a level always prints; callers
 * guard their traces with <code>if (Debug.ON)</code>.
 */
public final class Debug {

  public static boolean ON = false;

  private static int _level = 2;

  private Debug() {
  }

  public static void setDebugOn(boolean on) {
    ON = on;
  }

  public static void setDebugOn(int level, boolean on) {
    _level = level;
    ON = on;
  }

  public static void out(Object o) {
    print(0, o);
  }

  public static void out(int level, Object o) {
    if (level == 0 || (ON && level <= _level))
      print(level, o);
  }

  public static void out(String msg, Throwable t) {
    out(0, msg, t);
  }

  public static void out(int level, String msg, Throwable t) {
    out(level, msg + t);
    if (level == 0 || (ON && level <= _level))
      t.printStackTrace();
  }

  private static void print(int level, Object o) {
    if (o instanceof Throwable) {
      ((Throwable) o).printStackTrace();
    } else if (level == 0) {
      System.err.println(o);
    } else {
      System.out.println(o);
    }
  }
}
