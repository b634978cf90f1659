/*
 * Builds decode options that cut bitmap memory.
 */
package com.velrelin.cloud.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtil {

    /** 按 inSampleSize 缩小解码的选项 */
    public static BitmapFactory.Options getBitmapOption(int inSampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha. An inSampleSize of 4
        // decodes a 4000x3000 image as 1000x750.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = inSampleSize;
        return options;
    }
}
