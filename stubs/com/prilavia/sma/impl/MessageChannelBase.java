// Stand-in for the messaging host.
package com.prilavia.sma.impl;

import com.prilavia.lang.XString;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageTransportHeaders;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.SmaException;
import com.prilavia.trace.Tracer;

public abstract class MessageChannelBase implements MessageChannel {
    /** What the event handler gets when a send is stable, or failed with the status. */
    public record StabilityEvent(MessageView view, Exception status) {}

    protected final Tracer tracer = new Tracer();
    protected final String tracePrefix;
    protected final MessageChannelDescriptor descriptor, wireInfo;
    private final MessageBusBinding binding;

    protected MessageChannelBase(Object owner, MessageChannelDescriptor descriptor, MessageBusBinding binding) throws SmaException {
        this.descriptor = wireInfo = descriptor;
        this.binding = binding;
        tracePrefix = "[" + descriptor.getName() + "] ";
    }

    public String getName() { return descriptor.getName(); }
    public XString getNameAsRaw() { return descriptor.getChannelNameAsRaw(); }
    public short getId() { return descriptor.getChannelId(); }
    public void join(String[] filters, int flags) throws SmaException { doJoin(filters, flags); }
    public void leave(int flags) throws SmaException { doLeave(flags); }
    public boolean send(MessageView view, int flags) throws SmaException { return doSend(view, flags); }
    public void close() throws SmaException { doClose(); }
    protected abstract void doJoin(String[] filters, int flags) throws SmaException;
    protected abstract void doLeave(int flags) throws SmaException;
    protected abstract boolean doSend(MessageView view, int flags) throws SmaException;
    protected abstract void doClose() throws SmaException;

    /** Builds the inbound view and hands it to the binding's event handler. */
    protected void onMessage(byte[] message, MessageTransportHeaders headers, short vfid, short type, int encodingType, int sender,
                             int flow, long sno, long requestId, XString requestorId, XString sourceChannel,
                             MessageBusBinding.Acknowledger acknowledger, long preSerializeTs, long postSerializeTs, long postWireTs,
                             long preDeserializeTs) {
        MessageView view = new MessageView();
        view.payload = message; view.transportHeaders = headers; view.vfid = vfid; view.type = type; view.encodingType = encodingType;
        view.sender = sender; view.flow = flow; view.sequenceNumber = sno; view.requestId = requestId;
        view.requestorId = requestorId; view.sourceChannel = sourceChannel; view.acknowledger = acknowledger;
        binding.getEventHandler().onEvent(view);
    }

    protected void onMessageStability(MessageView view, Exception status) {
        binding.getEventHandler().onEvent(new StabilityEvent(view, status));
    }
}
