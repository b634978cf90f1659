/*
 * Serializable holder for a storage status code, total and used sizes, and four lists of SpaceInfo
 * entries, one for each USB interface numbered 0 to 3. The list fields are created at declaration
 * and never reassigned, so they are never null. Setters copy into the existing lists instead of
 * replacing them. getInsertNum counts how many interfaces have at least one entry.
 */
package com.velrelin.cloud.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StorageSpaceInfo implements Serializable {
    private int status;
    private long totalSize;
    private long totalUsed;
    private List<SpaceInfo> usbInterface0Info = new ArrayList<>();
    private List<SpaceInfo> usbInterface1Info = new ArrayList<>();
    private List<SpaceInfo> usbInterface2Info = new ArrayList<>();
    private List<SpaceInfo> usbInterface3Info = new ArrayList<>();

    public StorageSpaceInfo() {

    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getTotalUsed() {
        return totalUsed;
    }

    public void setTotalUsed(long totalUsed) {
        this.totalUsed = totalUsed;
    }

    /**
     * Returns the internal list itself, so changes a caller makes to it change this object. The
     * same holds for the other three getters.
     */
    public List<SpaceInfo> getUsbInterface0Info() {
        return usbInterface0Info;
    }

    /**
     * Clears the list and then copies, so later edits to the argument do not reach this object.
     * Passing the list from the matching getter empties it, because clear runs before the copy. A
     * null argument throws from addAll after the clear, leaving the list empty.
     */
    public void setUsbInterface0Info(List<SpaceInfo> usbInterface0Info) {
        this.usbInterface0Info.clear();
        this.usbInterface0Info.addAll(usbInterface0Info);
    }

    public List<SpaceInfo> getUsbInterface1Info() {
        return usbInterface1Info;
    }

    public void setUsbInterface1Info(List<SpaceInfo> usbInterface1Info) {
        this.usbInterface1Info.clear();
        this.usbInterface1Info.addAll(usbInterface1Info);
    }

    public List<SpaceInfo> getUsbInterface2Info() {
        return usbInterface2Info;
    }

    public void setUsbInterface2Info(List<SpaceInfo> usbInterface2Info) {
        this.usbInterface2Info.clear();
        this.usbInterface2Info.addAll(usbInterface2Info);
    }

    public List<SpaceInfo> getUsbInterface3Info() {
        return usbInterface3Info;
    }

    public void setUsbInterface3Info(List<SpaceInfo> usbInterface3Info) {
        this.usbInterface3Info.clear();
        this.usbInterface3Info.addAll(usbInterface3Info);
    }

    /**
     * Number of USB interfaces that have at least one space entry.
     */
    public int getInsertNum() {
        int num = 0;
        // With entries only on interfaces 0 and 2, num ends at 2.
        if(!usbInterface0Info.isEmpty()) {
            ++num;
        }
        if(!usbInterface1Info.isEmpty()) {
            ++num;
        }
        if(!usbInterface2Info.isEmpty()) {
            ++num;
        }
        if(!usbInterface3Info.isEmpty()) {
            ++num;
        }

        return num;
    }
}
