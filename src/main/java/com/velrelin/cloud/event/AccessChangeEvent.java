/*
 * Event carrying only whether a switch of access mode started or finished. It cannot change after
 * construction.
 */
package com.velrelin.cloud.event;

/**
 * 设备接入方式开始/完成切换
 */
public class AccessChangeEvent {

    public enum Event {
        CHANGE_START, CHANGE_FINISH
    }

    private Event event;

    public AccessChangeEvent(Event event) {
        this.event = event;
    }

    public Event getEvent() {
        return event;
    }
}
