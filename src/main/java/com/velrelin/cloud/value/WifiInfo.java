/*
 * Describes one Wi-Fi network entry; its natural order sorts by level, highest first.
 */
package com.velrelin.cloud.value;

public class WifiInfo implements  Comparable<WifiInfo>{
    public int level;
    public boolean isHotspot;
    public String SSID;
    public String password;

    public int channel;
    public String capabilities;
    public int type;
    public String keyIndex;

    public WifiInfo(boolean isHotspot) {
        SSID = "";
        password="";
        capabilities = "";
        this.isHotspot = isHotspot;
        level = 100;
    }

    public WifiInfo() {

    }

    @Override
    public int compareTo(WifiInfo another) {
        // The reversed subtraction sorts descending: levels 80 and 40 put 80 first, and the
        // hotspot constructor's level 100 sorts ahead of any lower level.
        return another.level - this.level;
    }
}
