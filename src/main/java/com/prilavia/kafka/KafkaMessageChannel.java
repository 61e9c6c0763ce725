/*
 * Connects a generic message channel to Kafka topics through its KafkaMessageBusBinding, which
 * does the subscribing, publishing and closing. Joining turns each filter, or the channel name
 * alone, into a topic by replacing '/' with '.'. Leaving rebuilds the same topics from the filters
 * kept by the last join. Sending writes optional metadata (version 2 or 3), serializes the view
 * and resolves the topic from the message key, while messages passed in by the binding are
 * dispatched with their metadata fields or fixed fallbacks.
 */
package com.prilavia.kafka;

import com.prilavia.lang.XString;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageLatencyManager;
import com.prilavia.sma.MessageMetadata;
import com.prilavia.sma.MessageMetadataFactory;
import com.prilavia.sma.MessageTransportHeaders;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.MessageWaypointListener;
import com.prilavia.sma.MessageWaypointListenerRegistry;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.impl.MessageChannelBase;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlBuffer;
import com.prilavia.util.UtlTime;

import java.nio.ByteBuffer;

/**
 * The Kafka Message Channel.
 */
public final class KafkaMessageChannel extends MessageChannelBase {
    /**
     * Every subscribe, unsubscribe, send and close goes through this binding, which also supplies
     * the topic-prefix, raw-mode and metadata-version settings read at each call.
     */
    private final KafkaMessageBusBinding binding;
    /**
     * One buffer reused for every prefixed send topic, so the XString returned by resolveSendTopic
     * is overwritten by the next send; prepareSendTopic turns it into a String right away.
     */
    private final XString sendTopicBuilder = XString.create();
    /**
     * Filters from the last successful doJoin, kept so that doLeave unsubscribes the same topics;
     * they are assigned only after every subscribe in the join has returned.
     */
    private String[] filters;

    protected KafkaMessageChannel(MessageChannelDescriptor descriptor, KafkaMessageBusBinding binding)
        throws SmaException {
        super(null, descriptor, binding);
        this.binding = binding;
    }

    /**
     * Example: channel "orders" with filter "us/east" and prefixing on gives "orders/us/east",
     * then "orders.us.east"; with prefixing off the topic is "us.east"; a null filter gives
     * "orders".
     */
    private final void subscribe(String filter, boolean topicStartsWithChannel) throws SmaException {
        String topic = normalizeTopic(
            filter == null
                ? getName()
                : (topicStartsWithChannel
                    ? (getName() + '/' + filter)
                    : filter
                )
        );
        if (tracer.debug) {
            tracer.log(
                tracePrefix + "Subscribing to topic '" + topic + "' (" +
                    (descriptor.getChannelQos() == MessageChannel.Qos.Guaranteed ? "guaranteed" : "best effort") + ")...",
                Tracer.Level.DEBUG
            );
        }
        binding.subscribe(this, topic);
    }

    /**
     * Builds the topic exactly as subscribe does, so that leaving removes the same topic string
     * that joining added.
     */
    private final void unsubscribe(String filter, boolean topicStartsWithChannel) throws SmaException {
        String topic = normalizeTopic(
            filter == null
                ? getName()
                : (topicStartsWithChannel
                    ? (getName() + '/' + filter)
                    : filter
                )
        );
        if (tracer.debug) {
            tracer.log(
                tracePrefix + "Unsubscribing from topic '" + topic + "' (" +
                    (descriptor.getChannelQos() == MessageChannel.Qos.Guaranteed ? "guaranteed" : "best effort") + ")...",
                Tracer.Level.DEBUG
            );
        }
        binding.unsubscribe(this, topic);
    }

    /**
     * Three outcomes: a null or empty key falls back to the channel's raw name, even when
     * prefixing is off; a prefixed key is built in the shared buffer; otherwise the key itself is
     * returned unchanged.
     */
    private final XString resolveSendTopic(XString keyOrFilter, boolean topicStartsWithChannel) {
        if (tracer.debug) {
            tracer.log(
                tracePrefix + "Constructing topic using [" +
                "keyOrFilter=" + keyOrFilter +
                ", topicStartsWithChannel=" + topicStartsWithChannel +
                "]...", Tracer.Level.DEBUG
            );
        }
        if (keyOrFilter == null || keyOrFilter.length() == 0) {
            if (tracer.debug) tracer.log(tracePrefix + "...keyOrFilter is null. using static topic", Tracer.Level.DEBUG);
            return getNameAsRaw();
        } else if (topicStartsWithChannel) {
            if (tracer.debug) {
                tracer.log(
                    tracePrefix + "...keyOrFilter is not null and topic starts with channel. " +
                        "preparing topic...", Tracer.Level.DEBUG
                );
            }
            // Clearing is required because the buffer still holds the previous send's topic;
            // without it topics would keep growing.
            sendTopicBuilder.clear();
            sendTopicBuilder.append(descriptor.getName()).append("/").append(keyOrFilter);
            return sendTopicBuilder;
        } else {
            if (tracer.debug) {
                tracer.log(
                    tracePrefix + "...keyOrFilter is not null and topic does not starts with channel. " +
                        "using keyOrFilter as topic...", Tracer.Level.DEBUG
                );
            }
            return keyOrFilter;
        }
    }

    /**
     * Only a null key is rejected here; an empty key passes this check and resolves to the channel
     * name.
     */
    private final String prepareSendTopic(MessageView view) throws SmaException {
        XString key = view.getMessageKeyAsRaw();
        boolean topicStartsWithChannel = binding.topicStartsWithChannel();
        if (key == null && !topicStartsWithChannel) {
            throw new SmaException(
                "send performed with null key but binding configured to not prepend topic with channel"
            );
        }
        // Example: channel "px" with key "a/b" and prefixing on becomes "px/a/b", which is
        // normalized to "px.a.b".
        return normalizeTopic(resolveSendTopic(key, topicStartsWithChannel).getValue());
    }

    /**
     * Adds the received-channel header only when headers exist and this channel's id equals
     * Short.MAX_VALUE; it uses the sender's channel name if non-empty, or else its numeric channel
     * id, and adds nothing when metadata is null.
     */
    private final void checkAndAddReceivedChannelNameToTransportHeaders(
        MessageTransportHeaders transportHeaders,
        MessageMetadata metadata
    ) {
        if (transportHeaders != null && getId() == Short.MAX_VALUE) {
            if (metadata != null) {
                XString receivedMessageChannel = metadata.getMessageChannelNameAsRaw();
                if (receivedMessageChannel != null && !receivedMessageChannel.isNull() && receivedMessageChannel.length() != 0) {
                    transportHeaders.addHeader(MessageBusBinding.TRANSPORT_HEADER_RECEIVED_CHANNEL, receivedMessageChannel);
                } else {
                    transportHeaders.addHeader(
                        MessageBusBinding.TRANSPORT_HEADER_RECEIVED_CHANNEL,
                        metadata.getMessageChannelId()
                    );
                }
            }
        }
    }

    /**
     * Entry point for inbound messages handed over by the binding; the raw bytes are dumped when
     * debug tracing is on and then passed to the d1 waypoint listeners before any deserialization.
     */
    final void onMessage(
        byte[] message,
        MessageMetadata metadata,
        MessageTransportHeaders transportHeaders,
        String srcChannel,
        KafkaMessageBusBinding.KafkaAcknowledger acknowledger,
        long postWireTs
    ) {
        if (tracer.debug) {
            tracer.log(tracePrefix + "Received message (metadata=" + metadata + ")", Tracer.Level.DEBUG);
            tracer.log(tracePrefix + "--------------------------------------------------", Tracer.Level.DEBUG);
            tracer.log(tracePrefix + UtlBuffer.dump(ByteBuffer.wrap(message)), Tracer.Level.DEBUG);
            tracer.log(tracePrefix + "--------------------------------------------------", Tracer.Level.DEBUG);
        }

        // first let d1 waypoint listeners process
        MessageWaypointListenerRegistry.dispatch(
            MessageWaypointListener.Waypoint.d1,
            MessageWaypointListener.MessagingDirection.Inbound,
            message
        );

        // Zero when latency statistics are off, so no clock read is spent on the inbound path.
        long preDeserializeTs = MessageLatencyManager.captureMsgLatencyStats ? UtlTime.now() : 0L;
        // Runs before dispatch so that the header is already in place when the message is handed
        // on.
        checkAndAddReceivedChannelNameToTransportHeaders(transportHeaders, metadata);

        if (tracer.debug) tracer.log(tracePrefix + "Dispatching...", Tracer.Level.DEBUG);
        // Without metadata, fixed fallbacks are passed for view factory, view type and encoding,
        // zeros for sender, flow, sequence and request id, and null for requestor; the source
        // channel name is wrapped as an XString.
        onMessage(
            message,
            transportHeaders,
            metadata != null ? metadata.getMessageViewFactory() : 39,
            metadata != null ? metadata.getMessageViewType() : 1,
            metadata != null ? metadata.getMessageEncodingType() : 6,
            metadata != null ? metadata.getMessageSender() : 0,
            metadata != null ? metadata.getMessageFlow() : 0,
            metadata != null ? metadata.getMessageSno() : 0L,
            metadata != null ? metadata.getRequestId() : 0L,
            metadata != null ? metadata.getRequestorIdAsRaw() : null,
            XString.create(srcChannel),
            acknowledger,
            0L,
            0L,
            postWireTs,
            preDeserializeTs
        );
    }

    /**
     * Passes the binding's acknowledgement outcome to the base class as message stability; a null
     * status is forwarded as is.
     */
    final void onAckNack(MessageView view, Exception status) {
        onMessageStability(view, status);
    }

    /**
     * Outbound path: s1 listeners, optional pre-serialize timestamp, metadata, payload
     * serialization, topic resolution, s2 listeners, then the binding's send, whose result is
     * returned.
     */
    protected final boolean doSend(MessageView view, int flags) throws SmaException {
        if (tracer.debug) tracer.log(tracePrefix + "Received request to send message...", Tracer.Level.DEBUG);

        MessageWaypointListenerRegistry.dispatch(
            MessageWaypointListener.Waypoint.s1,
            MessageWaypointListener.MessagingDirection.Outbound,
            view
        );

        if (MessageLatencyManager.captureMsgLatencyStats) {
            view.setPreSerializeTs(UtlTime.now());
        }

        // Stays null in raw mode, so the binding receives no metadata and nothing needs disposing.
        MessageMetadata metadata = null;
        if (!binding.rawMode()) {
            metadata = MessageMetadataFactory.getInstance().createMessageMetadata();
            // Version 3 adds the request id and requestor id to the fields that version 2 carries;
            // any other configured version throws.
            switch (binding.getMetadataVersion()) {
                case 2:
                    metadata.serializeV2(
                        (byte)view.getMessageEncodingType(),
                        view.getVfid(),
                        view.getMessageType(),
                        view.getMessageSender(),
                        view.getMessageFlow(),
                        view.getMessageSequenceNumber(),
                        wireInfo.getChannelId(),
                        wireInfo.getChannelNameAsRaw()
                    );
                    break;
                case 3:
                    metadata.serializeV3(
                        (byte)view.getMessageEncodingType(),
                        view.getVfid(),
                        view.getMessageType(),
                        view.getMessageSender(),
                        view.getMessageFlow(),
                        view.getMessageSequenceNumber(),
                        wireInfo.getChannelId(),
                        wireInfo.getChannelNameAsRaw(),
                        view.getRequestId(),
                        view.getRequestorIdAsRaw()
                    );
                    break;
                default:
                    throw new IllegalArgumentException(
                        "unsupported metadata version [" + binding.getMetadataVersion() + "]"
                    );
            }
        }

        // The finally block disposes the metadata whether serialization, topic resolution or the
        // send throws or completes.
        try {
            byte[] serializedMessage = view.serializeToByteArray();

            // Resolved after serialization, so a null key with prefixing off throws only once the
            // payload has already been serialized.
            String topic = prepareSendTopic(view);

            if (MessageLatencyManager.captureMsgLatencyStats) {
                view.setPostSerializeTs(UtlTime.now());
            }

            MessageWaypointListenerRegistry.dispatch(
                MessageWaypointListener.Waypoint.s2,
                MessageWaypointListener.MessagingDirection.Outbound,
                view
            );

            if (tracer.debug) {
                tracer.log(
                    tracePrefix + "Publishing message. Message is "
                        + serializedMessage.length + " bytes, "
                        + "metadata is " + metadata + ", "
                        + "topic is '" + topic + "'",
                    Tracer.Level.DEBUG
                );
                tracer.log(
                    tracePrefix + "... Timestamps {",
                    Tracer.Level.DEBUG
                );
                tracer.log(
                    tracePrefix + "... ...preSerialize=" + view.getPreSerializeTs(),
                    Tracer.Level.DEBUG
                );
                tracer.log(
                    tracePrefix + "... ...postSerialize=" + view.getPostSerializeTs(),
                    Tracer.Level.DEBUG
                );
                tracer.log(
                    tracePrefix + "... }",
                    Tracer.Level.DEBUG
                );
                tracer.log(tracePrefix + "--------------------------------------------------", Tracer.Level.DEBUG);
                tracer.log(
                    tracePrefix +
                    UtlBuffer.dump(ByteBuffer.wrap(serializedMessage)),
                    Tracer.Level.DEBUG
                );
                tracer.log(tracePrefix + "--------------------------------------------------", Tracer.Level.DEBUG);
            }

            // Channel QoS and the caller's flags are passed through untouched; the binding decides
            // the returned value.
            return binding.send(this, view, metadata, serializedMessage, topic, descriptor.getChannelQos(), flags);
        } finally {
            if (metadata != null) metadata.dispose();
        }
    }

    /**
     * Replaces every '/' with '.', matching the '.' hierarchy delimiter of the provider's key
     * normalizer.
     */
    private final String normalizeTopic(String destination) {
        return destination.replace('/', '.');
    }

    /**
     * With no filters and prefixing off there would be no topic, so the join is rejected;
     * otherwise each filter is subscribed separately, or the bare channel name when there are
     * none.
     */
    protected final void doJoin(String[] filters, int flags) throws SmaException {
        boolean topicStartsWithChannel = binding.topicStartsWithChannel();
        if ((filters == null || filters.length == 0) && !topicStartsWithChannel) {
            throw new SmaException("join performed with null filter but binding configured " +
                "to not prepend subscription with channel");
        } else {
            if (filters != null && filters.length != 0) {
                for (String filter : filters) subscribe(filter, topicStartsWithChannel);
            } else {
                subscribe(null, topicStartsWithChannel);
            }
            // If a subscribe above throws, earlier topics stay subscribed but this field keeps its
            // previous filters.
            this.filters = filters;
        }
    }

    /**
     * Uses the filters kept from the last join rather than any argument and does not clear them,
     * so a later leave unsubscribes the same topics again.
     */
    protected final void doLeave(int flags) throws SmaException {
        boolean topicStartsWithChannel = binding.topicStartsWithChannel();
        if ((filters == null || filters.length == 0) && !topicStartsWithChannel) {
            throw new SmaException("leave performed with null filter but binding configured " +
                "to not prepend subscription with channel");
        } else {
            if (filters != null && filters.length != 0) {
                for (String filter : filters) unsubscribe(filter, topicStartsWithChannel);
            } else {
                unsubscribe(null,topicStartsWithChannel);
            }
        }
    }

    /**
     * Hands the channel to the binding so it can drop its bookkeeping; no unsubscribe happens
     * here.
     */
    protected final void doClose() throws SmaException {
        if (tracer.debug) tracer.log(tracePrefix + "Closing channel...", Tracer.Level.DEBUG);
        binding.onChannelClose(this);
    }

    /**
     * Constant transport type name reported for every channel of this class.
     */
    public final String getType() {
        return "kafka";
    }
}
