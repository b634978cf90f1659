/*
 * Lazily created singleton that holds the application context. It looks up drawable ids by name in
 * the com.velrelin.lexsong package and maps the default locale to a region code of JP, US or CN.
 */
package com.velrelin.cloud.util;

import android.content.Context;
import android.text.TextUtils;

import com.velrelin.cloud.log.MyLog;

import java.util.Locale;

public class ResourceUtil {
    private static ResourceUtil mResourceUtil;

    private Context mCtx;

    public static ResourceUtil getInstance(Context ctx) {
        // Only the first Context passed is kept; later arguments are ignored.
        if (mResourceUtil == null) {
            mResourceUtil = new ResourceUtil(ctx);
        }
        return mResourceUtil;
    }

    private ResourceUtil(Context ctx) {
        // Keeping the application context means the singleton does not hold a caller's Activity.
        mCtx = ctx.getApplicationContext();
    }

    public int getDrawableByName(String drawableName) {
        String drawName = drawableName;
        if (!TextUtils.isEmpty(drawableName)) {
            // Strips ".png", so "icon.png" looks up "icon"; getIdentifier returns 0 when nothing
            // matches.
            drawName = drawableName.replace(".png", "");
        }
        int drawableId = mCtx.getResources().getIdentifier(drawName, "drawable", "com.velrelin.lexsong");
        return drawableId;
    }

    public String getCurrentRegion() {
        String region = "CN";
        Locale locale = mCtx.getResources().getConfiguration().locale;
        String country = locale.getCountry();
        MyLog.d("ResourceUtil", "Country = " + country + " => " + Locale.getDefault().getLanguage() + "/" + Locale.getDefault().getCountry());
        // The configuration country is only logged, and the decision uses Locale.getDefault().
        // With ja_JP the result is JP, with en_GB it is US, and an empty country gives CN.
        country = Locale.getDefault().getCountry();
        String lg = Locale.getDefault().getLanguage();
        if (!TextUtils.isEmpty(country)) {
            if (("JP".equalsIgnoreCase(country))
                    || ("JA".equalsIgnoreCase(lg))) {
                region = "JP";
            } else if (("US".equalsIgnoreCase(country))
                    || ("EN".equalsIgnoreCase(lg))) {
                region = "US";
            }
        }
        return region;
    }


}
