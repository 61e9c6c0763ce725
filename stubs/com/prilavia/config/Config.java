// Stand-in for the messaging host.
package com.prilavia.config;

public final class Config {
    public static int getValue(String name, int defaultValue) { return Integer.getInteger(name, defaultValue); }
}
