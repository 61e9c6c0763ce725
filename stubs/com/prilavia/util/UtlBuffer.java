// Stand-in for the messaging host.
package com.prilavia.util;

import java.nio.ByteBuffer;
import java.util.HexFormat;

public final class UtlBuffer {
    public static String dump(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.duplicate().get(bytes);
        return HexFormat.ofDelimiter(" ").formatHex(bytes);
    }
}
