// Stand-in for the messaging host.
package com.prilavia.sma;

import com.prilavia.lang.XString;

public record MessageChannelDescriptor(String name, short id, MessageChannel.Qos qos) {
    public String getName() { return name; }
    public XString getChannelNameAsRaw() { return XString.create(name); }
    public short getChannelId() { return id; }
    public MessageChannel.Qos getChannelQos() { return qos; }
}
