/*
 * Holds one device's state: ids for its hotel, floor, room, gateway and control group, identifiers
 * such as pn, sn, MAC and IP address, infrared settings, status codes, five switch states,
 * lighting and color values, sensor readings, and a name. The class implements Serializable and
 * every field is a primitive or a String, so a whole instance can travel as a Serializable extra.
 * Only deviceId, gatewayId, mac, the work and history status types, and deviceName have getters;
 * every other field can only be written.
 */
package com.velrelin.cloud.DB.entity;

import java.io.Serializable;

public class DeviceEntity implements Serializable {

    /**
     * The numeric fields default to 0 until their setters run.
     */
    private long deviceId;
    private long hotelId;
    private long floorId;
    private long roomId;
    private long gatewayId;
    private int deviceType;
    /**
     * These String fields stay null until set; getMac and getDeviceName can return null.
     */
    private String pn;
    private String sn;
    private String mac;
    private String ipAddress;
    private long controlGroupId;
    private int sendType;
    private int infraredType;
    private int infraredFid;
    private long infraredMatchUserId;
    private int infraredSquency;
    private int totalLevels;
    private int resetInfraredLno;
    private int rotateAngle;
    /**
     * Of the three status types, only this one lacks a getter.
     */
    private int deviceStatusType;
    private int deviceWorkStatusType;
    private int deviceHistoryStatusType;
    /**
     * Each of the five switch states has its own field and setter. Code that handles one channel
     * must call the matching setter, because there is no indexed access.
     */
    private int switch1Status;
    private int switch2Status;
    private int switch3Status;
    private int switch4Status;
    private int switch5Status;
    private int lightness;
    private int colorTemperature;
    /**
     * The color is kept as three separate int components, each with its own setter.
     */
    private int colorR;
    private int colorG;
    private int colorB;
    private int sense;
    private int temperature;
    private int humidity;
    /**
     * Unlike most of the other fields, the name can be read back through getDeviceName.
     */
    private String deviceName;
    private int airQuality;

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public void setHotelId(long hotelId) {
        this.hotelId = hotelId;
    }

    public void setFloorId(long floorId) {
        this.floorId = floorId;
    }

    public void setRoomId(long roomId) {
        this.roomId = roomId;
    }

    public long getGatewayId() {
        return gatewayId;
    }

    public void setGatewayId(long gatewayId) {
        this.gatewayId = gatewayId;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setPn(String pn) {
        this.pn = pn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setControlGroupId(long controlGroupId) {
        this.controlGroupId = controlGroupId;
    }

    public void setSendType(int sendType) {
        this.sendType = sendType;
    }

    public void setInfraredType(int infraredType) {
        this.infraredType = infraredType;
    }

    public void setInfraredFid(int infraredFid) {
        this.infraredFid = infraredFid;
    }

    public void setInfraredMatchUserId(long infraredMatchUserId) {
        this.infraredMatchUserId = infraredMatchUserId;
    }

    public void setInfraredSquency(int infraredSquency) {
        this.infraredSquency = infraredSquency;
    }

    public void setTotalLevels(int totalLevels) {
        this.totalLevels = totalLevels;
    }

    public void setResetInfraredLno(int resetInfraredLno) {
        this.resetInfraredLno = resetInfraredLno;
    }

    public void setRotateAngle(int rotateAngle) {
        this.rotateAngle = rotateAngle;
    }

    public void setDeviceStatusType(int deviceStatusType) {
        this.deviceStatusType = deviceStatusType;
    }

    public int getDeviceWorkStatusType() {
        return deviceWorkStatusType;
    }

    public void setDeviceWorkStatusType(int deviceWorkStatusType) {
        this.deviceWorkStatusType = deviceWorkStatusType;
    }

    public int getDeviceHistoryStatusType() {
        return deviceHistoryStatusType;
    }

    public void setDeviceHistoryStatusType(int deviceHistoryStatusType) {
        this.deviceHistoryStatusType = deviceHistoryStatusType;
    }

    public void setSwitch1Status(int switch1Status) {
        this.switch1Status = switch1Status;
    }

    public void setSwitch2Status(int switch2Status) {
        this.switch2Status = switch2Status;
    }

    public void setSwitch3Status(int switch3Status) {
        this.switch3Status = switch3Status;
    }

    public void setSwitch4Status(int switch4Status) {
        this.switch4Status = switch4Status;
    }

    public void setSwitch5Status(int switch5Status) {
        this.switch5Status = switch5Status;
    }

    public void setLightness(int lightness) {
        this.lightness = lightness;
    }

    public void setColorTemperature(int colorTemperature) {
        this.colorTemperature = colorTemperature;
    }

    public void setColorR(int colorR) {
        this.colorR = colorR;
    }

    public void setColorG(int colorG) {
        this.colorG = colorG;
    }

    public void setColorB(int colorB) {
        this.colorB = colorB;
    }

    public void setSense(int sense) {
        this.sense = sense;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public void setHumidity(int humidity) {
        this.humidity = humidity;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setAirQuality(int airQuality) {
        this.airQuality = airQuality;
    }
}
