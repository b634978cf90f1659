/*
 * Holds app-wide constants: a package name, two integer codes paired with a string key, several
 * string keys, and three regional message-server addresses. One of those addresses seeds the
 * mutable ACCESS_MSG_ADDRESS.
 */
package com.velrelin.cloud.value;

public class Constant {
    public static final String APP_PACKAGE_NAME = "com.velrelin.lexsong";

    public static final int SELECT_WIFI_REQ = 10001;
    public static final int SELECT_WIFI_RES = 10002;
    public static final String SELECT_WIFI_SSID = "SELECT_WIFI_SSID";

    /**
     * Each key string is distinct, so all of them can sit in one key-value bundle without
     * clashing.
     */
    public static final String ROOT_PATH = "ROOT_PATH";
    public static final String FILE_CATEGORY = "FILE_CATEGORY";
    public static final String IS_SMB = "IS_SMB";
    public static final String IS_SELECT = "IS_SELECT";
    public static final String STORAGE_SPACE_INFO = "STORAGE_SPACE_INFO";

    /**
     * These three stay fixed. ACCESS_MSG_ADDRESS below is not final and starts as the US entry, so
     * assigning it switches region at runtime.
     */
    public static final String ACCESS_MSG_ADDRESS_CN = "http://cn.vendor.example:9880/msg_server";
    public static final String ACCESS_MSG_ADDRESS_JP = "http://jp.vendor.example:9880/msg_server";
    public static final String ACCESS_MSG_ADDRESS_US = "http://us.vendor.example:9880/msg_server";
    // 接入地址-msg_server
    public static String ACCESS_MSG_ADDRESS = ACCESS_MSG_ADDRESS_US;

    public static final String KEY_LOGIN_NOT_AUTO     				    = "login_not_auto";           // 账号不自动登录

}
