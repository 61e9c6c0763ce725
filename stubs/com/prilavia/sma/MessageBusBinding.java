// Stand-in for the messaging host.
package com.prilavia.sma;

import com.prilavia.event.IEventHandler;
import com.prilavia.lang.XString;

public interface MessageBusBinding {
    XString TRANSPORT_HEADER_RECEIVED_CHANNEL = XString.create("receivedChannel");

    interface Acknowledger {
        void acknowledge();
    }

    MessageChannel createMessageChannel(MessageChannelDescriptor descriptor) throws SmaException;
    IEventHandler getEventHandler();
    void close();
}
