// Stand-in for the messaging host.
package com.prilavia.sma;

public final class MessageMetadataFactory {
    private static final MessageMetadataFactory INSTANCE = new MessageMetadataFactory();

    public static MessageMetadataFactory getInstance() { return INSTANCE; }
    public MessageMetadata createMessageMetadata() { return new MessageMetadata(); }
}
