// Stand-in for the messaging host.
package com.prilavia.sma;

import com.prilavia.lang.XString;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** A message's metadata: a version byte, then the fields. */
public final class MessageMetadata {
    private ByteBuffer bytes;

    public void serializeV2(byte encodingType, short vfid, short type, int sender, int flow, long sno, short channelId, XString channelName) {
        byte[] name = text(channelName);
        bytes = ByteBuffer.allocate(28 + name.length).put((byte)2).put(encodingType).putShort(vfid).putShort(type)
            .putInt(sender).putInt(flow).putLong(sno).putShort(channelId).putInt(name.length).put(name);
    }

    /** Version 2 followed by the request id and requestor id. */
    public void serializeV3(byte encodingType, short vfid, short type, int sender, int flow, long sno, short channelId, XString channelName, long requestId, XString requestorId) {
        serializeV2(encodingType, vfid, type, sender, flow, sno, channelId, channelName);
        byte[] v2 = bytes.array(), requestor = text(requestorId);
        bytes = ByteBuffer.allocate(v2.length + 12 + requestor.length).put(v2).putLong(requestId).putInt(requestor.length).put(requestor).put(0, (byte)3);
    }

    private static byte[] text(XString value) { return value == null || value.isNull() ? new byte[0] : value.getValue().getBytes(StandardCharsets.UTF_8); }
    private XString text(int lengthAt) { return XString.create(new String(bytes.array(), lengthAt + 4, bytes.getInt(lengthAt), StandardCharsets.UTF_8)); }

    /** Reads either version back from what serializeV2 or serializeV3 wrote. */
    public MessageMetadata deserialize(byte[] bytes) { this.bytes = ByteBuffer.wrap(bytes); return this; }
    public byte[] getBytes() { return bytes.array(); }
    public byte getMessageEncodingType() { return bytes.get(1); }
    public short getMessageViewFactory() { return bytes.getShort(2); }
    public short getMessageViewType() { return bytes.getShort(4); }
    public int getMessageSender() { return bytes.getInt(6); }
    public int getMessageFlow() { return bytes.getInt(10); }
    public long getMessageSno() { return bytes.getLong(14); }
    public short getMessageChannelId() { return bytes.getShort(22); }
    public XString getMessageChannelNameAsRaw() { return text(24); }
    public long getRequestId() { return bytes.get(0) == 3 ? bytes.getLong(28 + bytes.getInt(24)) : 0L; }
    public XString getRequestorIdAsRaw() { return bytes.get(0) == 3 ? text(36 + bytes.getInt(24)) : null; }
    public void dispose() { bytes = null; }
}
