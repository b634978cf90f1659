/*
 * Bean for a device found on the local network: address, display name and a selection flag. These
 * stay null or false until set.
 */
package com.velrelin.cloud.model;

/**
 * 局域网里找到的设备
 */
public class WifiDeviceInfo {
    private String ip;
    private String name;
    private boolean select;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
