// Stand-in for the messaging host.
package com.prilavia.sma;

import com.prilavia.lang.XString;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MessageTransportHeaders {
    private final Map<XString, Object> headers = new LinkedHashMap<>();

    public void addHeader(XString name, Object value) { headers.put(name, value); }
    public Object getHeader(XString name) { return headers.get(name); }
    public String toString() { return headers.toString(); }
}
