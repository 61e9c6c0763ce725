// Stand-in for the messaging host.
package com.prilavia.sma;

import java.util.Properties;

public record MessageBusDescriptor(String name, Properties properties) {
    public Properties getProperties() { return properties; }
}
