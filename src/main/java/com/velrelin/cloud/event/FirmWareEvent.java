/*
 * Event for the device's connection state. The kind is fixed at construction, while the TF card
 * flag is set separately through setLoadedTfcark.
 */
package com.velrelin.cloud.event;

/**
 * 设备连接状态: Wi-Fi 连上/断开, 是否插着 TF 卡
 */
public class FirmWareEvent {

    public enum Event {
        WIFI_CONNECTED, WIFI_DISCONNECT, IS_LOADED_TF_CARD
    }

    private Event event;
    /**
     * Stays false unless the sender calls setLoadedTfcark.
     */
    private boolean loadedTfcark;

    public FirmWareEvent(Event event) {
        this.event = event;
    }

    public Event getEvent() {
        return event;
    }

    public boolean isLoadedTfcark() {
        return loadedTfcark;
    }

    public void setLoadedTfcark(boolean loadedTfcark) {
        this.loadedTfcark = loadedTfcark;
    }
}
