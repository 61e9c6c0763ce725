// Stand-in for the messaging host.
package com.prilavia.sma;

import com.prilavia.lang.XString;

public final class MessageView {
    public XString key, requestorId, sourceChannel;
    public byte[] payload;
    public short vfid, type;
    public int encodingType, sender, flow;
    public long sequenceNumber, requestId, preSerializeTs, postSerializeTs;
    public MessageTransportHeaders transportHeaders;
    public MessageBusBinding.Acknowledger acknowledger;

    public XString getMessageKeyAsRaw() { return key; }
    public int getMessageEncodingType() { return encodingType; }
    public short getVfid() { return vfid; }
    public short getMessageType() { return type; }
    public int getMessageSender() { return sender; }
    public int getMessageFlow() { return flow; }
    public long getMessageSequenceNumber() { return sequenceNumber; }
    public long getRequestId() { return requestId; }
    public XString getRequestorIdAsRaw() { return requestorId; }
    public long getPreSerializeTs() { return preSerializeTs; }
    public void setPreSerializeTs(long ts) { preSerializeTs = ts; }
    public long getPostSerializeTs() { return postSerializeTs; }
    public void setPostSerializeTs(long ts) { postSerializeTs = ts; }
    public byte[] serializeToByteArray() { return payload; }
    public void acknowledge() { acknowledger.acknowledge(); }
}
