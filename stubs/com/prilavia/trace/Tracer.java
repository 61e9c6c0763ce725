// Stand-in for the messaging host; debug tracing with -Dnv.trace.debug=true.
package com.prilavia.trace;

public final class Tracer {
    public enum Level { DEBUG, WARNING }
    public final boolean debug = Boolean.getBoolean("nv.trace.debug");
    public void log(String message, Level level) { System.out.println(level + " " + message); }
}
