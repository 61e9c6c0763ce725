// Stand-in for the messaging host; latencies are captured with -Dnv.latency.capture=true.
package com.prilavia.sma;

public final class MessageLatencyManager {
    public static boolean captureMsgLatencyStats = Boolean.getBoolean("nv.latency.capture");
}
