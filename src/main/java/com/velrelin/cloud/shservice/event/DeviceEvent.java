/*
 * Event for device-related changes. The kind is fixed at construction, and a single DeviceEntity
 * may come with it. A device list, an id list and a history status are attached through setters.
 * Any field the sender did not fill reads as null or 0.
 */
package com.velrelin.cloud.shservice.event;

import com.velrelin.cloud.DB.entity.DeviceEntity;

import java.util.List;

public class DeviceEvent {

    public enum Event {
        NONE,
        LOADING,
        LOAD_OK,
        LOAD_FAIL,
        /**
         * Most operations have separate constants for in progress, success and failure, such as
         * the _ING, _OK and _FAIL forms here.
         */
        UPDATE_DEVICE_HISTORY_BY_APP_ING,
        UPDATE_DEVICE_HISTORY_BY_APP_OK,
        UPDATE_DEVICE_HISTORY_BY_APP_FAIL,
        // 服务端推送的设备状态
        UPDATE_DEVICE_HISTORY_BY_SERVER,
        DEVICE_SUIT_MOUNT_ING,
        DEVICE_SUIT_MOUNT_OK,
        DEVICE_SUIT_MOUNT_FAIL,
        DEVICE_MODIFY_ING,
        DEVICE_MODIFY_OK,
        DEVICE_MODIFY_FAIL,
        // 网关在线状态推送
        DEVICE_WORK_STATUS_UPDATE,
        // 设备(NAS)连接状态变化
        DEVICE_CONNECT_STATUS
    }

    private Event event;
    private DeviceEntity deviceEntity;
    private List<DeviceEntity> deviceEntityList;
    private List<Long> deviceIdList;
    /**
     * 0 until setDeviceHistoryStatus is called.
     */
    private int deviceHistoryStatus;

    public DeviceEvent(Event event) {
        this.event = event;
    }

    public DeviceEvent(Event event, DeviceEntity deviceEntity) {
        this.event = event;
        this.deviceEntity = deviceEntity;
    }

    public Event getEvent() {
        return event;
    }

    public DeviceEntity getDeviceEntity() {
        return deviceEntity;
    }

    public List<DeviceEntity> getDeviceEntityList() {
        return deviceEntityList;
    }

    public void setDeviceEntityList(List<DeviceEntity> deviceEntityList) {
        this.deviceEntityList = deviceEntityList;
    }

    public List<Long> getDeviceIdList() {
        return deviceIdList;
    }

    public void setDeviceIdList(List<Long> deviceIdList) {
        this.deviceIdList = deviceIdList;
    }

    public int getDeviceHistoryStatus() {
        return deviceHistoryStatus;
    }

    public void setDeviceHistoryStatus(int deviceHistoryStatus) {
        this.deviceHistoryStatus = deviceHistoryStatus;
    }
}
