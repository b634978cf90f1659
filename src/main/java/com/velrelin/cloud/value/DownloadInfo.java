/*
 * Mutable record of one download's name, speed text, state and byte counts.
 */
package com.velrelin.cloud.value;

public class DownloadInfo {

    public String fileName = "";
    public String downloadSpeed = "";
    public int state = -4;
    public long downloadSize;
    public long fileSize;

}
