/*
 * Wraps a single Event value, set once in the constructor and only read back through getEvent
 * afterwards.
 */
package com.velrelin.cloud.shservice.event;

public class GatewayEvent {

    public enum Event {
        NONE,
        SEND_MAC_ING,
        SEND_MAC_OK,
        SEND_MAC_FAIL
    }

    private Event event;

    public GatewayEvent(Event event) {
        this.event = event;
    }

    public Event getEvent() {
        return event;
    }
}
