/*
 * Holds mutable device and session state shared at run time: whether Wi-Fi is connected, product
 * type and serial number, TF card and battery flags, wireless bridging, and the work mode (0 or
 * 1). Its methods clear groups of these fields, switch the mode and combine the mode with the TF
 * card flags to decide whether loading counts as done.
 */
package com.velrelin.cloud.activity;

import com.velrelin.cloud.log.MyLog;

public class GlobalConfig {

    public boolean connectedWireless = false; //是否连上wifi

    public String productType;

    public String sn;

    public boolean netStatus;

    public int workMode = 0;   //0:Wireless 1:PC

    public boolean isTfcard = false;  //判断是否插入了tf卡

    public boolean loadedTfcard = false;

    public boolean existTfcard = false;

    public boolean isBattery = false;

    public String bridgingSSID = null;   //桥接SSID

    public boolean bridgingHotspot = false;

    public boolean resetHttpServer = false;

    public boolean resetSbmView = false;

    /**
     * Clears the connection, product, serial, TF card and battery fields. The work mode, the
     * loaded and exist flags and the bridging fields keep their values.
     */
    public void reset() {
        connectedWireless = false;
        productType = "";
        sn = "";
        isTfcard = false;
        isBattery = false;
    }

    public void initBridging() {
        bridgingSSID = null;
        netStatus = false;
    }

    /**
     * Flags the view for reset and, if a TF card is present, marks it as loaded.
     */
    public void switchMode(int mode) {
        this.workMode = mode;
        this.resetSbmView = true;
        if (isTfcard) {
            loadedTfcard = true;
        }
    }

    public boolean isLoaded() {
        MyLog.d("GlobalConfig", "isTfcard = " + isTfcard + "\tisWirelessMode() = "
                + isWirelessMode() + "\tloadedTfcard= " + loadedTfcard + " workMode=" + workMode);
        // With a TF card, both wireless mode and loadedTfcard are needed; for example, isTfcard
        // true, workMode 0 and loadedTfcard false give false. Without a card, wireless mode alone
        // is enough.
        return isTfcard ? (isWirelessMode() && loadedTfcard) : isWirelessMode();
    }

    public boolean isWirelessMode() {
        return workMode == 0;
    }

    public boolean isPcMode() {
        return workMode == 1;
    }

    public boolean isNas() {
        return ProduceUtils.checkNAS(productType);
    }
}
