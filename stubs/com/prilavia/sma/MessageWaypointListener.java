// Stand-in for the messaging host.
package com.prilavia.sma;

public interface MessageWaypointListener {
    enum Waypoint { s1, s2, d1 }
    enum MessagingDirection { Inbound, Outbound }
}
