/*
 * Sends keyed messages on one Guaranteed channel and waits for them to come back through the
 * channel's own subscription, printing each received message with its metadata and each stability
 * event. The properties file in args[0] feeds both the provider and the bus descriptor. args[1]
 * names the channel, and every later argument becomes a filter if it has no '=', or a key=payload
 * message if it has one, with keys and filters normalized first. The channel joins before it
 * sends. main then polls a counter that the event handler increments, and finally leaves the
 * channel and closes the channel and the binding in that order.
 */
package com.prilavia.kafka.example;

import com.prilavia.kafka.KafkaProvider;
import com.prilavia.lang.XString;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.MessagingProvider;
import com.prilavia.sma.impl.MessageChannelBase.StabilityEvent;
import com.prilavia.sma.impl.MessageChannelKeyNormalizer;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The start, doing the messaging host's part: KafkaExample bus.properties channel [filter ...] [key=payload ...]
 */
public final class KafkaExample {
    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        try (FileReader reader = new FileReader(args[0])) {
            properties.load(reader);
        }
        MessagingProvider provider = KafkaProvider.create("kafka", properties);
        AtomicInteger received = new AtomicInteger();
        MessageBusBinding binding = provider.createBinding("example", new MessageBusDescriptor("example", properties), event -> {
            if (event instanceof MessageView view) {
                System.out.println("received from " + view.sourceChannel + ": " + new String(view.payload) + ", metadata {vfid="
                    + view.vfid + ", type=" + view.type + ", encoding=" + view.encodingType + ", sender=" + view.sender
                    + ", flow=" + view.flow + ", sno=" + view.sequenceNumber + ", requestId=" + view.requestId
                    + ", requestorId=" + view.requestorId + "}, transport headers " + view.transportHeaders);
                // Acknowledging hands this record's offset + 1 to the binding for its next commit.
                view.acknowledge();
                received.incrementAndGet();
            } else if (event instanceof StabilityEvent stability) {
                System.out.println("stable: " + new String(stability.view().payload) + ", status " + stability.status());
            }
        });
        MessageChannelDescriptor descriptor = new MessageChannelDescriptor(args[1], (short)1, MessageChannel.Qos.Guaranteed);
        MessageChannelKeyNormalizer normalizer = provider.createMessageChannelKeyNormalizer(descriptor);
        MessageChannel channel = binding.createMessageChannel(descriptor);
        List<String> filters = new ArrayList<>();
        List<MessageView> sends = new ArrayList<>();
        for (int i = 2; i < args.length; i++) {
            // The limit of 2 keeps any later '=' in the payload, so "k=a=b" gives key "k" and
            // payload "a=b".
            String[] keyAndPayload = args[i].split("=", 2);
            if (keyAndPayload.length == 1) {
                filters.add(normalizer.normalize(args[i]));
            } else {
                MessageView view = new MessageView();
                view.key = XString.create(normalizer.normalize(keyAndPayload[0]));
                view.payload = keyAndPayload[1].getBytes();
                sends.add(view);
            }
        }
        channel.join(filters.toArray(new String[0]), 0);
        for (MessageView view : sends) channel.send(view, 0);
        // Waits at most 150 × 100 ms = 15 s, and stops sooner once as many messages have come back
        // as were sent.
        for (int i = 0; i < 150 && received.get() < sends.size(); i++) Thread.sleep(100);
        System.out.println(received.get() + " of " + sends.size() + " messages came back");
        channel.leave(0);
        channel.close();
        binding.close();
    }
}
