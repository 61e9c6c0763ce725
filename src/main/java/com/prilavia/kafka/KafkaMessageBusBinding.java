/*
 * Connects a message bus to Kafka through one producer shared by all channels and one consumer
 * used by a single thread. The constructor strips the binding's own settings from a copy of the
 * bus properties, hands the rest to both Kafka clients with auto commit forced off, and starts
 * that thread. Channels register topic patterns through subscribe, unsubscribe and onChannelClose,
 * which only update the shared topics map and raise topicsChanged. The consumer loop later folds
 * all patterns into one regex subscription, polls, gives each record to every matching channel,
 * and commits acknowledged offsets in batches.
 */
package com.prilavia.kafka;

import com.prilavia.event.IEventHandler;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageLatencyManager;
import com.prilavia.sma.MessageMetadata;
import com.prilavia.sma.MessageMetadataFactory;
import com.prilavia.sma.MessageTransportHeaders;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.SmaException;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlTime;
import com.sun.jna.Library;
import com.sun.jna.Native;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static com.prilavia.kafka.KafkaBindingConstants.*;

/**
 * The Kafka Message Bus Binding: a producer for sends, and a consumer on its own thread that
 * delivers the records of the joined topics to their channels.
 */
public final class KafkaMessageBusBinding implements MessageBusBinding {
    private static final String METADATA_HEADER = "metadata";
    /**
     * Bounds each poll and each idle sleep, so the loop rechecks running and topicsChanged about
     * every 100 ms.
     */
    private static final Duration POLL_TIMEOUT = Duration.ofMillis(100);

    private interface CLibrary extends Library {
        /**
         * Linux call: pid 0 targets the calling thread, and cpusetsize is the mask's length in
         * bytes.
         */
        int sched_setaffinity(int pid, int cpusetsize, long[] mask);
    }

    /** Acknowledges one received record: its offset + 1 is committed for its partition. */
    public final class KafkaAcknowledger implements MessageBusBinding.Acknowledger {
        private final TopicPartition partition;
        private final long offset;

        KafkaAcknowledger(TopicPartition partition, long offset) {
            this.partition = partition;
            this.offset = offset;
        }

        /**
         * Math::max keeps the highest next offset per partition, so acknowledging offsets 7 and
         * then 4 leaves 8. Every call counts toward ack_frequency, including a repeat for the same
         * record, and any thread may make it.
         */
        public final void acknowledge() {
            acknowledged.merge(partition, offset + 1, Math::max);
            pendingAcknowledgements.incrementAndGet();
        }
    }

    private final Tracer tracer = new Tracer();
    private final IEventHandler eventHandler;
    private final boolean autoAck, flushOnSend, topicStartsWithChannel, rawMode;
    private final int ackFrequency, metadataVersion;
    private final long consumerCpuAffinityMask;
    private final KafkaProducer<byte[], byte[]> producer;
    private final KafkaConsumer<byte[], byte[]> consumer;
    private final Thread consumerThread;
    /** The topics of each channel, each with the pattern it matches */
    private final Map<KafkaMessageChannel, Map<String, Pattern>> topics = new ConcurrentHashMap<>();
    /**
     * Next offset to commit per partition. acknowledge fills it from any thread, and only the
     * consumer thread drains it.
     */
    private final Map<TopicPartition, Long> acknowledged = new ConcurrentHashMap<>();
    private final AtomicInteger pendingAcknowledgements = new AtomicInteger();
    /**
     * Raised by channel calls and cleared by the consumer thread before it reads the topics. A
     * change made during a rebuild therefore raises it again and is applied on the next loop.
     */
    private volatile boolean topicsChanged;
    private volatile boolean running = true;

    /** Reads the binding properties; the rest go to Kafka as they are. */
    public KafkaMessageBusBinding(String name, MessageBusDescriptor busDescriptor, IEventHandler hostEventHandler)
        throws SmaException {
        this.eventHandler = hostEventHandler;
        // The copy keeps take's removals out of the descriptor's own Properties.
        Properties properties = new Properties();
        properties.putAll(busDescriptor.getProperties());
        autoAck = Boolean.parseBoolean(take(properties, AUTO_ACK_PROPNAME, AUTO_ACK_DEFAULT));
        ackFrequency = Integer.parseInt(take(properties, ACK_FREQUENCY_PROPNAME, ACK_FREQUENCY_DEFAULT));
        // Long.decode accepts decimal, 0x hex or leading-0 octal, so "0x6" pins the thread to CPUs
        // 1 and 2, and 0 leaves it unpinned.
        consumerCpuAffinityMask = Long.decode(
            take(properties, CONSUMER_CPU_AFFINITY_MASK_PROPNAME, CONSUMER_CPU_AFFINITY_MASK_DEFAULT)
        );
        flushOnSend = Boolean.parseBoolean(take(properties, FLUSH_ON_SEND_PROPNAME, FLUSH_ON_SEND_DEFAULT));
        topicStartsWithChannel = Boolean.parseBoolean(
            take(properties, TOPIC_STARTS_WITH_CHANNEL_PROPNAME, TOPIC_STARTS_WITH_CHANNEL_DEFAULT)
        );
        rawMode = Boolean.parseBoolean(take(properties, RAW_MODE_PROPNAME, RAW_MODE_DEFAULT));
        metadataVersion = Integer.parseInt(take(properties, METADATA_VERSION_PROPNAME, METADATA_VERSION_DEFAULT));
        properties.putIfAbsent("group.id", name);
        // Forced off whatever the bus sets, so offsets are committed only by commitAcknowledged.
        properties.put("enable.auto.commit", "false");
        try {
            producer = new KafkaProducer<>(properties, new ByteArraySerializer(), new ByteArraySerializer());
            consumer = new KafkaConsumer<>(properties, new ByteArrayDeserializer(), new ByteArrayDeserializer());
        } catch (KafkaException e) {
            throw new SmaException("failed to create the Kafka clients of binding '" + name + "'", e);
        }
        consumerThread = new Thread(this::consume, name);
        consumerThread.start();
    }

    /** Removes a binding property from those that go to Kafka. */
    private static String take(Properties properties, String name, Object defaultValue) {
        // Removing the key keeps it away from Kafka, and String.valueOf turns a non-String value
        // or the default into text.
        Object value = properties.remove(name);
        return String.valueOf(value != null ? value : defaultValue);
    }

    /** '.' is literal, a trailing '*' matches the rest of one level and a '>' level all the rest. */
    private static Pattern toPattern(String topic) {
        // For "us.*" the levels "us" and "*" give \Qus\E\.\Q\E[^.]*, which matches "us.east" but
        // not "us.east.1". A '*' inside a level, as in "a*b", stays literal. split with -1 keeps
        // empty levels, so "a." matches only the topic "a.".
        StringBuilder regex = new StringBuilder();
        for (String level : topic.split("\\.", -1)) {
            if (regex.length() > 0) regex.append("\\.");
            // Later levels are ignored, and a '>' as the first level gives .* , which matches
            // every topic.
            if (level.equals(">")) return Pattern.compile(regex.append(".*").toString());
            regex.append(
                level.endsWith("*") ? Pattern.quote(level.substring(0, level.length() - 1)) + "[^.]*" : Pattern.quote(level)
            );
        }
        return Pattern.compile(regex.toString());
    }

    private static void checkTopic(String topic) throws SmaException {
        if (topic.length() > KafkaProvider.MAX_KAFKA_KEY_LENGTH) {
            throw new SmaException("topic longer than " + KafkaProvider.MAX_KAFKA_KEY_LENGTH + " characters: " + topic);
        }
    }

    public final MessageChannel createMessageChannel(MessageChannelDescriptor descriptor) throws SmaException {
        return new KafkaMessageChannel(descriptor, this);
    }

    final void subscribe(KafkaMessageChannel channel, String topic) throws SmaException {
        checkTopic(topic);
        // Keyed by topic text, so joining the same topic twice keeps one entry. Only the flag is
        // raised here: the consumer thread applies the change on its next loop, so delivery can
        // start a little after this returns.
        topics.computeIfAbsent(channel, c -> new ConcurrentHashMap<>()).put(topic, toPattern(topic));
        topicsChanged = true;
    }

    final void unsubscribe(KafkaMessageChannel channel, String topic) throws SmaException {
        checkTopic(topic);
        Map<String, Pattern> channelTopics = topics.get(channel);
        if (channelTopics != null) channelTopics.remove(topic);
        topicsChanged = true;
    }

    final void onChannelClose(KafkaMessageChannel channel) {
        topics.remove(channel);
        topicsChanged = true;
    }

    /** For Guaranteed the channel hears of the record's stability from the producer's callback. */
    final boolean send(KafkaMessageChannel channel, MessageView view, MessageMetadata metadata, byte[] message, String topic,
                       MessageChannel.Qos qos, int flags) throws SmaException {
        checkTopic(topic);
        ProducerRecord<byte[], byte[]> record = new ProducerRecord<>(topic, message);
        // Without metadata no header is added, and dispatch then hands null metadata to the
        // receiving channels.
        if (metadata != null) record.headers().add(METADATA_HEADER, metadata.getBytes());
        try {
            // send is asynchronous, so true means the record was accepted, not that it was
            // delivered. Only Guaranteed sends get a callback; it runs on the producer's I/O
            // thread and passes the view and the exception (null on success) to onAckNack. A
            // BestEffort send has no callback, so a later delivery failure is not reported to the
            // channel.
            producer.send(
                record,
                qos == MessageChannel.Qos.Guaranteed ? (recordMetadata, exception) -> channel.onAckNack(view, exception) : null
            );
            if (flushOnSend) producer.flush();
            return true;
        } catch (KafkaException e) {
            throw new SmaException("failed to send to topic '" + topic + "'", e);
        }
    }

    /** The consumer thread, the only one that touches the consumer. */
    private void consume() {
        if (consumerCpuAffinityMask != 0) pinConsumerThread();
        // Polling a KafkaConsumer that has no subscription throws IllegalStateException, so the
        // loop sleeps instead while this is false.
        boolean subscribed = false;
        try {
            while (running) {
                if (topicsChanged) {
                    topicsChanged = false;
                    // Every channel's patterns are joined into one alternation, for example
                    // \Qt\E\.\Qa\E|\Qt\E\..* ; a topic joined by two channels simply appears
                    // twice.
                    String pattern = topics.values().stream()
                        .flatMap(channelTopics -> channelTopics.values().stream())
                        .map(Pattern::pattern)
                        .collect(Collectors.joining("|"));
                    subscribed = !pattern.isEmpty();
                    if (subscribed) consumer.subscribe(Pattern.compile(pattern)); else consumer.unsubscribe();
                }
                if (subscribed) {
                    for (ConsumerRecord<byte[], byte[]> record : consumer.poll(POLL_TIMEOUT)) dispatch(record);
                } else {
                    Thread.sleep(POLL_TIMEOUT.toMillis());
                }
                // Runs after each poll or idle sleep, so acknowledgements from other threads are
                // committed within about one poll timeout of reaching the threshold.
                commitAcknowledged();
            }
        } catch (InterruptedException e) {
            // Only the idle sleep throws InterruptedException here. Other exceptions, such as a
            // KafkaException from subscribe or poll, are not caught and end the thread once
            // finally has closed the consumer.
            Thread.currentThread().interrupt();
        } finally {
            consumer.close();
        }
    }

    private void pinConsumerThread() {
        long[] mask = {consumerCpuAffinityMask};
        // The mask is one 64-bit word covering CPUs 0 to 63. libc is loaded on every call, and a
        // nonzero result only logs a warning, leaving the thread unpinned.
        if (Native.load("c", CLibrary.class).sched_setaffinity(0, Long.BYTES, mask) != 0) {
            tracer.log("Failed to apply " + CONSUMER_CPU_AFFINITY_MASK_PROPNAME + " " + consumerCpuAffinityMask, Tracer.Level.WARNING);
        }
    }

    private void dispatch(ConsumerRecord<byte[], byte[]> record) {
        Header header = record.headers().lastHeader(METADATA_HEADER);
        MessageMetadata metadata =
            header == null ? null : MessageMetadataFactory.getInstance().createMessageMetadata().deserialize(header.value());
        // The metadata and this acknowledger are shared by every channel the record reaches, and
        // each acknowledge call from those channels counts separately.
        KafkaAcknowledger acknowledger = new KafkaAcknowledger(new TopicPartition(record.topic(), record.partition()), record.offset());
        long postWireTs = MessageLatencyManager.captureMsgLatencyStats ? UtlTime.now() : 0L;
        // Each channel with any matching pattern gets the record, so two overlapping channels both
        // receive it. A record that matches no channel, for example after a leave the subscription
        // has not caught up with, is dropped but still auto-acknowledged.
        topics.forEach((channel, channelTopics) -> {
            if (channelTopics.values().stream().anyMatch(topic -> topic.matcher(record.topic()).matches())) {
                MessageTransportHeaders transportHeaders = new MessageTransportHeaders();
                transportHeaders.addHeader(TRANSPORT_HEADER_PARTITION, record.partition());
                transportHeaders.addHeader(TRANSPORT_HEADER_OFFSET, record.offset());
                transportHeaders.addHeader(TRANSPORT_HEADER_TIMESTAMP, record.timestamp());
                channel.onMessage(record.value(), metadata, transportHeaders, record.topic(), acknowledger, postWireTs);
            }
        });
        // Runs after all channels have been handed the record. Without auto_ack, offsets are
        // committed only when something calls acknowledge.
        if (autoAck) acknowledger.acknowledge();
    }

    /** Commits the acknowledged offsets once ack_frequency acknowledgements are pending (0 or 1: each one). */
    private void commitAcknowledged() {
        int pending = pendingAcknowledgements.get();
        // With ack_frequency 2, the first acknowledgement leaves pending at 1 and returns, and the
        // second reaches 2 and commits. A frequency of 0 or below acts as 1.
        if (pending < Math.max(ackFrequency, 1)) return;
        // Subtracting the value that was read, rather than setting 0, keeps acknowledgements made
        // by other threads since the get for the next round.
        pendingAcknowledgements.addAndGet(-pending);
        Map<TopicPartition, OffsetAndMetadata> offsets = new HashMap<>();
        for (TopicPartition partition : acknowledged.keySet()) {
            // Only this thread removes entries, so remove never returns null here. An
            // acknowledgement that lands after the removal stays in the map for the next commit.
            offsets.put(partition, new OffsetAndMetadata(acknowledged.remove(partition)));
        }
        try {
            // commitSync blocks this thread until the broker answers. On failure the removed
            // offsets are not put back; a later acknowledgement on the same partition commits a
            // higher offset that covers them.
            consumer.commitSync(offsets);
        } catch (KafkaException e) {
            tracer.log("Failed to commit " + offsets + ": " + e, Tracer.Level.WARNING);
        }
    }

    /** Stops the consumer thread, which closes the consumer, and closes the producer. */
    public final void close() {
        // The loop sees this at its next check, normally within one poll timeout unless a dispatch
        // or commit is still running.
        running = false;
        try {
            consumerThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // KafkaProducer.close without a timeout first waits for buffered records to be sent.
        producer.close();
    }

    final boolean topicStartsWithChannel() {
        return topicStartsWithChannel;
    }

    final boolean rawMode() {
        return rawMode;
    }

    final int getMetadataVersion() {
        return metadataVersion;
    }

    public final IEventHandler getEventHandler() {
        return eventHandler;
    }
}
