/*
 * Wraps a single Event value for the verify-code request steps, set once in the constructor and
 * only read back through getEvent afterwards.
 */
package com.velrelin.cloud.shservice.event;

public class OtherEvent {

    public enum Event {
        NONE,
        GET_VERIFY_CODE_ING,
        GET_VERIFY_CODE_OK,
        GET_VERIFY_CODE_FAIL,
        GET_VERIFY_CODE_HAS_REGISTER,
        IS_VERIFY_CODE_ING,
        IS_VERIFY_CODE_OK,
        IS_VERIFY_CODE_FAIL
    }

    private Event event;

    public OtherEvent(Event event) {
        this.event = event;
    }

    public Event getEvent() {
        return event;
    }
}
