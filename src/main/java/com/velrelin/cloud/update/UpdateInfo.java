/*
 * Plain holder for update data, kept as strings exactly as set; nothing is parsed or checked, and
 * toString prints every field.
 */
package com.velrelin.cloud.update;

/**
 * 升级信息, 由 RequestDataFromWeb.parseXml 从升级服务器的 xml 填入
 */
public class UpdateInfo {

    /**
     * Kept as a String: comparing two codes as text puts "10" before "9", so they must be parsed
     * to compare them as numbers.
     */
    private String versionCode;
    private String versionName;
    private String updateMsg;
    private String url;
    private String foreUpdate;
    private String urlMd5;
    private String bz;

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    /**
     * updateMsg, foreUpdate and bz have setters only; their values can be seen only through
     * toString.
     */
    public void setUpdateMsg(String updateMsg) {
        this.updateMsg = updateMsg;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setForeUpdate(String foreUpdate) {
        this.foreUpdate = foreUpdate;
    }

    public String getUrlMd5() {
        return urlMd5;
    }

    public void setUrlMd5(String urlMd5) {
        this.urlMd5 = urlMd5;
    }

    public void setBz(String bz) {
        this.bz = bz;
    }

    @Override
    public String toString() {
        // Fields that are null print as the text null.
        return "UpdateInfo{versionCode=" + versionCode + ", versionName=" + versionName + ", updateMsg=" + updateMsg
                + ", url=" + url + ", foreUpdate=" + foreUpdate + ", urlMd5=" + urlMd5 + ", bz=" + bz + "}";
    }
}
