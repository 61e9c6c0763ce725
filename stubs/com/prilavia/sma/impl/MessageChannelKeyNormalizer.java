// Stand-in for the messaging host.
package com.prilavia.sma.impl;

import com.prilavia.sma.SmaException;

public interface MessageChannelKeyNormalizer {
    char getHierarchicalKeyDelimiter();
    int getMaxKeyLength();
    String cleanFilterLevel(String filterLevel);
    String normalize(String key) throws SmaException;
}
