// Stand-in for the messaging host.
package com.prilavia.sma;

import com.prilavia.event.IEventHandler;
import com.prilavia.sma.impl.MessageChannelKeyNormalizer;

public interface MessagingProvider {
    MessageBusBinding createBinding(String name, MessageBusDescriptor descriptor, IEventHandler handler) throws SmaException;
    MessageChannelKeyNormalizer createMessageChannelKeyNormalizer(MessageChannelDescriptor descriptor);
}
