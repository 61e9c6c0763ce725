// Stand-in for the messaging host.
package com.prilavia.sma.impl;

import com.prilavia.sma.SmaException;
import java.util.StringJoiner;

public class DefaultMessageChannelKeyNormalizer implements MessageChannelKeyNormalizer {
    public char getHierarchicalKeyDelimiter() { return '/'; }
    public int getMaxKeyLength() { return Integer.MAX_VALUE; }
    public String cleanFilterLevel(String filterLevel) { return filterLevel; }

    /** Cleans each '/' separated level and joins them with the delimiter. */
    public String normalize(String key) throws SmaException {
        StringJoiner normalized = new StringJoiner(String.valueOf(getHierarchicalKeyDelimiter()));
        for (String level : key.split("/", -1)) normalized.add(cleanFilterLevel(level));
        if (normalized.length() > getMaxKeyLength()) throw new SmaException("key longer than " + getMaxKeyLength() + ": " + normalized);
        return normalized.toString();
    }
}
