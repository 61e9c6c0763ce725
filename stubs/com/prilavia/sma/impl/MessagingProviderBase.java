// Stand-in for the messaging host.
package com.prilavia.sma.impl;

import com.prilavia.event.IEventHandler;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessagingProvider;
import com.prilavia.sma.SmaException;
import java.util.Properties;

public abstract class MessagingProviderBase implements MessagingProvider {
    protected MessagingProviderBase(Object owner, String name, Properties properties) {}

    public abstract MessageBusBinding doCreateBinding(String name, MessageBusDescriptor descriptor, IEventHandler handler) throws SmaException;

    public MessageBusBinding createBinding(String name, MessageBusDescriptor descriptor, IEventHandler handler) throws SmaException {
        return doCreateBinding(name, descriptor, handler);
    }

    public MessageChannelKeyNormalizer createMessageChannelKeyNormalizer(MessageChannelDescriptor descriptor) {
        return new DefaultMessageChannelKeyNormalizer();
    }
}
