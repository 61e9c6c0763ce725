/*
 * Integration tests that drive the Kafka binding through its public interfaces against a broker on
 * localhost:9092. channel() builds a fresh binding and Guaranteed channel named after one per-run
 * name, so the topics and consumer-group offsets of earlier runs do not interfere. Its handler
 * routes received messages and stability events into two queues that next() drains with a 30 s
 * limit. The tests assert on what comes back through the binding's own consumer, on thread state
 * in /proc and on committed offsets read with Admin. closeBindings stops every binding's consumer
 * thread after each test.
 */
package com.prilavia.kafka;

import com.prilavia.lang.XString;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.impl.MessageChannelBase.StabilityEvent;
import com.prilavia.sma.impl.MessageChannelKeyNormalizer;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.junit.After;
import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/** Runs against the broker from broker/start on localhost:9092. */
public class KafkaMessageBusBindingTest {
    /**
     * Millis modulo 100,000,000 gives at most 8 digits, so a run's name repeats only every 27.8
     * hours or so. The name also stays short enough to survive Linux's 15-character thread-name
     * limit, which the /proc lookup below relies on.
     */
    private final String name = "t" + System.currentTimeMillis() % 100_000_000;
    private final BlockingQueue<MessageView> messages = new LinkedBlockingQueue<>();
    private final BlockingQueue<StabilityEvent> stability = new LinkedBlockingQueue<>();
    private final List<MessageBusBinding> bindings = new ArrayList<>();

    private MessageChannel channel(short id, String... properties) throws SmaException {
        Properties bus = new Properties();
        bus.put("bootstrap.servers", "localhost:9092");
        // A group with no committed offset reads from the start, so records sent before the
        // consumer thread's subscription takes effect are still received.
        bus.put("auto.offset.reset", "earliest");
        // Short metadata refreshes let the pattern subscription notice topics that appear after it
        // was made.
        bus.put("metadata.max.age.ms", "500");
        // Splits on every '=', so "auto_ack=true" gives ("auto_ack", "true"), while a value that
        // itself contains '=' would be cut short.
        for (String property : properties) bus.put(property.split("=")[0], property.split("=")[1]);
        MessageBusBinding binding = KafkaProvider.create("kafka", bus).createBinding(name, new MessageBusDescriptor(name, bus),
            event -> { if (event instanceof MessageView view) messages.add(view); else stability.add((StabilityEvent)event); });
        bindings.add(binding);
        return binding.createMessageChannel(new MessageChannelDescriptor(name, id, MessageChannel.Qos.Guaranteed));
    }

    private static MessageView view(String key, String payload) {
        MessageView view = new MessageView();
        // With the channel prefix on, the tests expect a null key to send to the bare channel
        // topic and a null filter array to join it; committed() reads that topic as just the name.
        view.key = key == null ? null : XString.create(key);
        view.payload = payload.getBytes();
        return view;
    }

    private static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        // A timeout yields null, which requireNonNull turns into a failure instead of a later,
        // less clear error.
        return Objects.requireNonNull(queue.poll(30, TimeUnit.SECONDS));
    }

    @After
    public void closeBindings() {
        bindings.forEach(MessageBusBinding::close);
    }

    @Test
    public void sendsAndReceivesWithMetadataHeadersStabilityAndAffinity() throws Exception {
        MessageChannel channel = channel((short)32767, "consumer_cpu_affinity_mask=0x1");
        channel.join(new String[] {"us.*"}, 0);
        MessageView sent = view("us.east", "hello");
        sent.sender = 7;
        sent.requestId = 11;
        sent.requestorId = XString.create("me");
        assertTrue(channel.send(sent, 0));
        MessageView received = next(messages);
        // The channel name and the '.' separator prefix the key in the topic.
        assertEquals(name + ".us.east", received.sourceChannel.getValue());
        assertEquals("hello", new String(received.payload));
        assertEquals(7, received.sender);
        assertEquals(11, received.requestId);
        assertEquals("me", received.requestorId.getValue());
        assertEquals(name, received.transportHeaders.getHeader(MessageBusBinding.TRANSPORT_HEADER_RECEIVED_CHANNEL).toString());
        assertEquals(0, received.transportHeaders.getHeader(KafkaBindingConstants.TRANSPORT_HEADER_PARTITION));
        assertEquals(0L, received.transportHeaders.getHeader(KafkaBindingConstants.TRANSPORT_HEADER_OFFSET));
        // The same view comes back with a null status for a send the producer reported without an
        // exception.
        StabilityEvent stable = next(stability);
        assertSame(sent, stable.view());
        assertNull(stable.status());
        String consumerThread = null;
        // /proc/self/task lists this process's threads: comm holds each thread's name and status
        // holds its allowed CPUs. If no thread matches, consumerThread stays null and the
        // assertion below fails.
        for (Path task : Files.newDirectoryStream(Path.of("/proc/self/task"))) {
            if (Files.readString(task.resolve("comm")).trim().equals(name)) consumerThread = Files.readString(task.resolve("status"));
        }
        assertTrue(consumerThread.contains("Cpus_allowed_list:\t0\n"));
    }

    @Test
    public void rawModeReceivesWithTheChannelDefaults() throws Exception {
        MessageChannel channel = channel((short)1, "raw_mode=true");
        channel.join(null, 0);
        channel.send(view(null, "raw"), 0);
        MessageView received = next(messages);
        assertEquals(39, received.vfid);
        assertEquals(1, received.type);
        assertEquals(6, received.encodingType);
    }

    @Test
    public void withoutChannelPrefixTheKeyIsTheTopic() throws Exception {
        MessageChannel channel = channel((short)1, "topic_starts_with_channel=false");
        assertThrows(SmaException.class, () -> channel.join(new String[0], 0));
        assertThrows(SmaException.class, () -> channel.send(view(null, "x"), 0));
        // The '>' level matches topics of any depth under the name, such as name.a.b.
        channel.join(new String[] {name + ".>"}, 0);
        channel.send(view(name + ".a.b", "deep"), 0);
        assertEquals(name + ".a.b", next(messages).sourceChannel.getValue());
    }

    @Test
    public void leaveStopsDelivery() throws Exception {
        MessageChannel channel = channel((short)1);
        channel.join(new String[] {"a"}, 0);
        channel.send(view("a", "1"), 0);
        next(messages);
        channel.leave(0);
        channel.send(view("a", "2"), 0);
        // Once leave removes the channel's topics, dispatch finds no matching pattern, even for
        // records that were already fetched.
        assertNull(messages.poll(3, TimeUnit.SECONDS));
    }

    @Test
    public void autoAcknowledgementsAreCommittedAtTheNth() throws Exception {
        MessageChannel channel = channel((short)1, "auto_ack=true", "ack_frequency=2");
        channel.join(null, 0);
        channel.send(view(null, "1"), 0);
        next(messages);
        // Gives the consumer loop, which commits at most about every 100 ms, time to make a
        // premature commit if one were going to happen.
        Thread.sleep(1000);
        assertNull(committed());
        channel.send(view(null, "2"), 0);
        next(messages);
        for (int i = 0; i < 50 && committed() == null; i++) Thread.sleep(100);
        // The records at offsets 0 and 1 are acknowledged, and max(0 + 1, 1 + 1) = 2 is committed.
        assertEquals(2, committed().offset());
    }

    private OffsetAndMetadata committed() throws Exception {
        try (Admin admin = Admin.create(Map.of("bootstrap.servers", "localhost:9092"))) {
            // The binding name is the default group.id, and the channel's topic is the name
            // itself, read here at partition 0.
            return admin.listConsumerGroupOffsets(name).partitionsToOffsetAndMetadata().get().get(new TopicPartition(name, 0));
        }
    }

    @Test
    public void keyNormalizerKeepsWildcardsAndCleansLevels() throws Exception {
        MessageChannelKeyNormalizer normalizer = KafkaProvider.create("kafka", new Properties()).createMessageChannelKeyNormalizer(null);
        // '/' levels are joined with '.', "a-b*" becomes "a_b*", ">" stays, "*x" becomes "_x", and
        // the trailing empty level leaves a final '.'.
        assertEquals("a_b*.>._x.", normalizer.normalize("a-b*/>/*x/"));
        assertThrows(SmaException.class, () -> normalizer.normalize("x".repeat(250)));
    }

    @Test
    public void unsupportedMetadataVersionAndOverLongTopicsAreRefused() throws Exception {
        MessageChannel channel = channel((short)1, "metadata_version=4");
        // The unsupported version is refused with an unchecked IllegalArgumentException rather
        // than an SmaException.
        assertThrows(IllegalArgumentException.class, () -> channel.send(view("a", "x"), 0));
        assertThrows(SmaException.class, () -> channel.join(new String[] {"x".repeat(250)}, 0));
    }
}
