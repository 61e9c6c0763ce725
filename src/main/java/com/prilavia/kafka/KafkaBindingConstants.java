package com.prilavia.kafka;

import com.prilavia.lang.XString;

/**
 * The constants for the Kafka Binding
 */
public class KafkaBindingConstants extends KafkaBindingProperties {
    /** The transport header partition property */
    public static XString TRANSPORT_HEADER_PARTITION = XString.create("partition");
    /** The transport header offset property */
    public static XString TRANSPORT_HEADER_OFFSET = XString.create("offset");
    /** The transport header timestamp property */
    public static XString TRANSPORT_HEADER_TIMESTAMP = XString.create("timestamp");
}
