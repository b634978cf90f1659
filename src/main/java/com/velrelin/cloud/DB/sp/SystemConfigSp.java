/*
 * Stores settings that do not belong to any user in the private preferences file systemconfig.ini,
 * keyed by SysCfgDimension. The singleton is created eagerly, but init must run before either
 * accessor, because both use the preferences field that init assigns.
 */
package com.velrelin.cloud.DB.sp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 与登录用户无关的系统配置
 */
public class SystemConfigSp {

    private static final String FILE_NAME = "systemconfig.ini";

    private static SystemConfigSp systemConfigSp = new SystemConfigSp();

    private SharedPreferences sharedPreferences;

    public static SystemConfigSp instance() {
        return systemConfigSp;
    }

    public void init(Context ctx) {
        sharedPreferences = ctx.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public String getStrConfig(SysCfgDimension dimension) {
        // The key is the constant's name, so LOGINSERVER is stored under "LOGINSERVER". An unset
        // value returns null, and renaming a constant loses its stored value.
        return sharedPreferences.getString(dimension.name(), null);
    }

    public void setStrConfig(SysCfgDimension dimension, String value) {
        // Stores the value asynchronously with apply; passing null removes the key.
        sharedPreferences.edit().putString(dimension.name(), value).apply();
    }

    /**
     * Each constant is one stored setting.
     */
    public enum SysCfgDimension {
        // msg server 地址查询的 URL
        LOGINSERVER
    }
}
