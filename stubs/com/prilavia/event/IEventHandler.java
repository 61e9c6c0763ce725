// Stand-in for the messaging host.
package com.prilavia.event;

public interface IEventHandler {
    void onEvent(Object event);
}
