// Stand-in for the messaging host; no waypoint listener is registered here.
package com.prilavia.sma;

public final class MessageWaypointListenerRegistry {
    public static void dispatch(MessageWaypointListener.Waypoint waypoint, MessageWaypointListener.MessagingDirection direction, Object message) {}
}
