package com.prilavia.kafka;

import com.prilavia.config.Config;
import com.prilavia.event.IEventHandler;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessagingProvider;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.impl.DefaultMessageChannelKeyNormalizer;
import com.prilavia.sma.impl.MessageChannelKeyNormalizer;
import com.prilavia.sma.impl.MessagingProviderBase;

import java.util.Properties;

/**
 * Creates the Kafka based Messaging Provider.
 */
public class KafkaProvider extends MessagingProviderBase {
    /**
     * Read once at class load from nv.sma.kafkamaxkeylength, defaulting to 250.
     */
    static final int MAX_KAFKA_KEY_LENGTH = Config.getValue("nv.sma.kafkamaxkeylength", 250);

    /**
     * Kafka Key Normalizer implementation
     */
    private static class KafkaKeyNormalizer extends DefaultMessageChannelKeyNormalizer {
        /**
         * Matches the '.' that KafkaMessageChannel puts in place of '/' when building topics.
         */
        public char getHierarchicalKeyDelimiter() {
            return '.';
        }

        public final int getMaxKeyLength() {
            // A fixed limit, independent of MAX_KAFKA_KEY_LENGTH.
            return 249;
        }

        /**
         * A level of exactly ">" is kept as is. Otherwise only a final '*' survives, and every
         * other non letter or digit becomes '_', e.g. "a-b*" becomes "a_b*" and "*x" becomes "_x".
         * An empty level returns "".
         */
        public final String cleanFilterLevel(String filterLevel) {
            if (filterLevel.equals(">")) {
                return filterLevel;
            } else {
                StringBuilder sb = new StringBuilder();
                for (int j = 0; j < filterLevel.length(); j++) {
                    char c = filterLevel.charAt(j);
                    // a trailing wildcard is kept, other non alphanumeric characters are replaced
                    if (j + 1 == filterLevel.length() && c == '*') {
                        sb.append(c);
                    } else {
                        sb.append((Character.isLetterOrDigit(c)) ? String.valueOf(c) : "_");
                    }
                }
                return sb.toString();
            }
        }
    }

    /**
     * Normalizer instance for Kafka specific requirements.
     */
    static final MessageChannelKeyNormalizer KEY_NORMALIZER = new KafkaKeyNormalizer();

    /**
     * Creates a new instance of KafkaProvider
     *
     * @param name       The provider name
     * @param properties The provider properties
     */
    public KafkaProvider(String name, Properties properties) {
        super(null, name, properties);
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public final MessageBusBinding doCreateBinding(
        String bindingName,
        MessageBusDescriptor busDescriptor,
        IEventHandler hostEventHandler
    ) throws SmaException {
        return new KafkaMessageBusBinding(bindingName, busDescriptor, hostEventHandler);
    }

    /**
     * Factory loader method for this messaging bus provider.
     *
     * @param name                   The provider name
     * @param providerConfigurations The provider specific configuration properties
     * @return The MessagingProvider instance.
     */
    public static final MessagingProvider create(String name, Properties providerConfigurations) throws SmaException {
        return new KafkaProvider(name, providerConfigurations);
    }

    @Override
    public final MessageChannelKeyNormalizer createMessageChannelKeyNormalizer(MessageChannelDescriptor channelDescriptor) {
        return KEY_NORMALIZER;
    }
}
