// Stand-in for the messaging host.
package com.prilavia.util;

import java.time.Instant;

public final class UtlTime {
    /** Microseconds since the epoch. */
    public static long now() { Instant now = Instant.now(); return now.getEpochSecond() * 1_000_000L + now.getNano() / 1000; }
}
