/*
 * Holds one energy-usage record of a device: record and device ids, a sequence number, start and
 * end times stored as int, a watt-hour value and a period type. The class offers only setters; it
 * defines no way to read the fields back.
 */
package com.velrelin.cloud.DB.entity;

public class DeviceEnergyUsedEntity {

    private long energyUsedId;
    private long deviceId;
    private int seqNo;
    private int startTime;
    private int endTime;
    private int wattHour;
    private int datePeriodType;

    public void setEnergyUsedId(long energyUsedId) {
        this.energyUsedId = energyUsedId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public void setSeqNo(int seqNo) {
        this.seqNo = seqNo;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public void setWattHour(int wattHour) {
        this.wattHour = wattHour;
    }

    public void setDatePeriodType(int datePeriodType) {
        this.datePeriodType = datePeriodType;
    }
}
