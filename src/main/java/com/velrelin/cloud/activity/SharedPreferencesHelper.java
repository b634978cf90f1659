/*
 * Keeps app settings in one private SharedPreferences file, named by MAIN_PREFERENCES_KEY, through
 * static store and get pairs. It holds customize info, app update info, the current Wi-Fi SSID and
 * BSSID, the current product's type, versions and serial, the bridging and hotspot Wi-Fi
 * credentials, and a firmware-upgrade flag. Each store method writes its keys through one editor
 * and a synchronous commit, so values stored together are saved together. Each getter supplies a
 * default for a key that was never written.
 */
package com.velrelin.cloud.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.velrelin.cloud.model.ProductInfo;
import com.velrelin.cloud.value.AppInfo;
import com.velrelin.cloud.value.CustomizeInfo;
import com.velrelin.cloud.wifi.WifiHelper;

public class SharedPreferencesHelper {
    public static final String MAIN_PREFERENCES_KEY = "setting_info";

    /**
     * These are key names inside the file; renaming one leaves values already saved under the old
     * name unreachable.
     */
    private static final String CUSTOMIZE_NAME = "CUSTOMIZE_NAME";
    private static final String CUSTOMIZE_VALUE = "CUSTOMIZE_VALUE";
    private static final String APP_VERSION_CODE = "APP_VERSION_CODE";
    private static final String APP_VERSION_NAME = "APP_VERSION_NAME";
    private static final String APP_URL = "APP_URL";

    //本产品的信息
    private static final String firmwareVersion = "firmwareVersion";
    private static final String hardwareVersion = "hardwareVersion";
    private static final String sn = "sn";

    //当前正在使用的产品类型
    private static final String currentProductType = "currentProductType";

    /**
     * 是否正在进行固件升级
     */
    private static final String isUpgradeFirmware = "isUpgradeFirmware";

    /**
     * 桥接
     */
    private static final String bridgingSsid = "bridging_ssid";
    private static final String bridgingPreSharedKey = "bridging_preSharedKey";

    /**
     * 共享
     */
    private static final String hotspotSsid = "hotspot_ssid";
    private static final String hotspotPreSharedKey = "hotspot_preSharedKey";

    /**
     * 当前连接的 Wi-Fi 的 ssid 和 bssid
     */
    private static final String currentSsid = "currentSsid";
    private static final String currentBssid = "currentBssid";

    public static String getCustomizeName(Context context) {
        return getSharedPreferences(context).getString(CUSTOMIZE_NAME, "");
    }

    public static void storeCustomizeInfo(Context context, CustomizeInfo ci) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(CUSTOMIZE_NAME, ci.name);
        // The value half is whatever getExtValue produces, and getCustomizeInfo feeds it back
        // through decoding, so the two must stay inverse.
        editor.putString(CUSTOMIZE_VALUE, ci.getExtValue());
        editor.commit();
    }

    public static CustomizeInfo getCustomizeInfo(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        CustomizeInfo ci = new CustomizeInfo();
        ci.name = sp.getString(CUSTOMIZE_NAME, "");
        // When nothing was stored, decoding receives an empty string.
        ci.decoding(sp.getString(CUSTOMIZE_VALUE, ""));
        return ci;
    }

    public static void storeAppInfo(Context context, AppInfo ai) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(APP_VERSION_CODE, ai.versionCode);
        editor.putString(APP_VERSION_NAME, ai.versionName);
        editor.putString(APP_URL, ai.url);
        editor.commit();
    }

    /**
     * Writes placeholder values instead of removing keys, so afterwards APP_URL is "" rather than
     * missing, and getAppInfo returns an AppInfo with an empty url and versionCode -1, not null.
     */
    public static void clearAppInfo(Context context) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(APP_VERSION_CODE, -1);
        editor.putString(APP_VERSION_NAME, "");
        editor.putString(APP_URL, "");
        editor.commit();
    }

    public static AppInfo getAppInfo(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        String url = sp.getString(APP_URL, null);
        // Null comes back only when APP_URL was never written.
        if (url == null) {
            return null;
        }
        AppInfo ai = new AppInfo();
        ai.url = url;
        ai.versionCode = sp.getInt(APP_VERSION_CODE, -1);
        ai.versionName = sp.getString(APP_VERSION_NAME, "");
        return ai;
    }

    public static void storeCurrentSsidAndBssid(Activity activity) {
        SharedPreferences.Editor editor = getSharedPreferences(activity).edit();
        // Captures the Wi-Fi state at the time of the call, as WifiHelper reports it.
        editor.putString(currentSsid, WifiHelper.getInstance(activity).getCurrentSsid());
        editor.putString(currentBssid, WifiHelper.getInstance(activity).getCurrentBssid());
        editor.commit();
    }

    public static String getCurrentBssid(Activity activity) {
        // Defaults to null, while getCurrentSsid defaults to "", so callers must check the two
        // values differently.
        return getSharedPreferences(activity).getString(currentBssid, null);
    }

    public static String getCurrentSsid(Activity activity) {
        return getSharedPreferences(activity).getString(currentSsid, "");
    }

    public static String getFirmwareVersion(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        String str = "";
        try {
            // Defaults to "0.0.0" when unset; if getString throws, e.g. ClassCastException because
            // the key holds another type, the result stays "".
            str = sp.getString(firmwareVersion, "0.0.0");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    public static String getProductSn(Context context) {
        return getSharedPreferences(context).getString(sn, "");
    }

    public static boolean snIsValid(Context context, String del_sn) {
        String del_sn_loc = getSharedPreferences(context).getString(sn, "");
        // With no serial stored the stored side is "", so an empty argument matches and null never
        // does.
        return del_sn_loc.equals(del_sn);
    }

    public static void storeCurrentProduct(Context context, String type, String ver, String hw_ver, String serial_sn) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(currentProductType, type);
        editor.putString(firmwareVersion, ver);
        editor.putString(hardwareVersion, hw_ver);
        editor.putString(sn, serial_sn);

        // All four keys are saved in this one commit.
        editor.commit();
    }

    public static ProductInfo getCurrentProduct(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        String type = "";
        String firmware_version = "";
        String hardware_version = "";
        String sn_temp = "";

        try {
            // Reads run in order, so once one throws, that key and every later one keep "", even
            // where "0.0.0" would otherwise be the default.
            type = sp.getString(currentProductType, "");
            firmware_version = sp.getString(firmwareVersion, "0.0.0");
            hardware_version = sp.getString(hardwareVersion, "0.0.0");
            sn_temp = sp.getString(sn, "");
        } catch (Exception e) {
            // 读取失败的项保持为空字符串
        }
        return new ProductInfo(type, firmware_version, hardware_version, sn_temp);
    }

    public static void storeBridgingWifi(Context context, String ssid, String preSharedKey) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(bridgingSsid, ssid);
        editor.putString(bridgingPreSharedKey, preSharedKey);
        editor.commit();
    }

    public static String getPasswordByBridgingSsid(Context context, String ssid) {
        SharedPreferences sp = getSharedPreferences(context);
        String tempBridgingSsid = sp.getString(bridgingSsid, "");
        // The key comes back only for the SSID stored with it: after storeBridgingWifi(ctx, "A",
        // "k"), asking for "A" gives "k" and asking for "B" gives "".
        if (tempBridgingSsid.equals(ssid)) {
            return sp.getString(bridgingPreSharedKey, "");
        }
        return "";
    }

    public static void storeHotspot(Context context, String ssid, String preSharedKey) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(hotspotSsid, ssid);
        editor.putString(hotspotPreSharedKey, preSharedKey);
        editor.commit();
    }

    public static String getHotspotSsid(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        // Unlike the bridging lookup, the hotspot SSID and key are read separately, with no
        // matching between them.
        return sp.getString(hotspotSsid, "");
    }

    public static String getHotspotPassword(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        return sp.getString(hotspotPreSharedKey, "");
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        // Every helper here opens this same file; MODE_PRIVATE limits it to this app.
        return context.getSharedPreferences(MAIN_PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    public static void storeIsUpgradeFirmware(Context context, boolean state) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(isUpgradeFirmware, state);
        editor.commit();
    }

    public static boolean getIsUpgradeFirmware(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        // Defaults to false when the flag was never stored.
        return sp.getBoolean(isUpgradeFirmware, false);
    }
}
