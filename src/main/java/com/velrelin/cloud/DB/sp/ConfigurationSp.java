/*
 * Gives each logged-in user a private SharedPreferences file named "User_" + loginId + ".ini".
 * Only one instance is kept at a time, and asking for a different login id replaces it.
 */
package com.velrelin.cloud.DB.sp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 登录用户自己的配置 (User_<loginId>.ini)
 */
public class ConfigurationSp {

    private static ConfigurationSp configurationSp;

    private final long loginId;
    private final SharedPreferences sharedPreferences;

    public static synchronized ConfigurationSp instance(Context ctx, long loginId) {
        // A new id replaces the shared instance. For example, instance(ctx, 7) and then
        // instance(ctx, 8) leaves only the object for User_8.ini cached, and asking for 7 again
        // builds a new object.
        if (configurationSp == null || configurationSp.loginId != loginId) {
            configurationSp = new ConfigurationSp(ctx, loginId);
        }
        return configurationSp;
    }

    private ConfigurationSp(Context ctx, long loginId) {
        this.loginId = loginId;
        this.sharedPreferences = ctx.getSharedPreferences("User_" + loginId + ".ini", Context.MODE_PRIVATE);
    }
}
