/*
 * Wraps a single Event value covering the register, password reset, user edit and avatar change
 * steps; the value is fixed in the constructor and read through getEvent.
 */
package com.velrelin.cloud.shservice.event;

public class UserEvent {

    public enum Event {
        NONE,
        REGISTER_ING,
        REGISTER_OK,
        REGISTER_FAIL,
        REGISTER_HAS_REGISTER,
        REGISTER_VERIFY_CODE_EXPIRED,
        RESET_PSD_ING,
        RESET_PSD_OK,
        RESET_PSD_FAIL,
        USER_EDIT_ING,
        USER_EDIT_OK,
        USER_EDIT_FAIL,
        USER_CHANGE_AVATAR_ING,
        USER_CHANGE_AVATAR_OK,
        USER_CHANGE_AVATAR_FAIL
    }

    private Event event;

    public UserEvent(Event event) {
        this.event = event;
    }

    public Event getEvent() {
        return event;
    }
}
