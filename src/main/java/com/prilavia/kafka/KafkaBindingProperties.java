package com.prilavia.kafka;

/**
 * The Kafka binding properties
 */
public class KafkaBindingProperties {
    /** Whether to perform automatic transport acknowledgement */
    final static String AUTO_ACK_PROPNAME = "auto_ack";
    final static boolean AUTO_ACK_DEFAULT = false;
    /** The number of delivered messages before issuing a transport acknowledgement */
    final static String ACK_FREQUENCY_PROPNAME = "ack_frequency";
    final static int ACK_FREQUENCY_DEFAULT = 0;
    /** The cpu affinity mask for the Kafka Consumer thread - default is 0 */
    public final static String CONSUMER_CPU_AFFINITY_MASK_PROPNAME = "consumer_cpu_affinity_mask";
    /**
     * Unlike the other names and defaults here, this pair is public, and its default is held as a
     * string rather than a number.
     */
    public final static String CONSUMER_CPU_AFFINITY_MASK_DEFAULT = "0";
    /** Whether to perform flushing on each send */
    final static String FLUSH_ON_SEND_PROPNAME = "flush_on_send";
    final static boolean FLUSH_ON_SEND_DEFAULT = false;
    /** Whether topics are prefixed with the channel name */
    final static String TOPIC_STARTS_WITH_CHANNEL_PROPNAME = "topic_starts_with_channel";
    final static boolean TOPIC_STARTS_WITH_CHANNEL_DEFAULT = true;
    /** Whether to send messages without metadata */
    final static String RAW_MODE_PROPNAME = "raw_mode";
    final static boolean RAW_MODE_DEFAULT = false;
    /** The version of the metadata sent with each message (2 or 3) */
    final static String METADATA_VERSION_PROPNAME = "metadata_version";
    final static int METADATA_VERSION_DEFAULT = 3;
}
