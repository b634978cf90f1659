/*
 * Plain data holder for an app version name, code and URL.
 */
package com.velrelin.cloud.value;

public class AppInfo {
    public String versionName;
    public int versionCode;
    public String url;
}
