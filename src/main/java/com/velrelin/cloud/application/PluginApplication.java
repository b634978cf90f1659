/*
 * Extends VLCApplication and, after its onCreate, creates the FBReader-side library objects and
 * fills in a default temp directory. The temp-directory work runs as a callback through
 * ConfigShadow.runOnConnect and changes the option only while it is empty. Any exception during
 * this setup is printed and swallowed, so application start continues.
 */
package com.velrelin.cloud.application;

import android.os.Build;

import java.io.File;

import org.geometerplus.android.fbreader.config.ConfigShadow;
import org.geometerplus.fbreader.Paths;
import org.geometerplus.zlibrary.ui.android.image.ZLAndroidImageManager;
import org.geometerplus.zlibrary.ui.android.library.ZLAndroidLibrary;
import org.videolan.vlc.VLCApplication;

public class PluginApplication extends VLCApplication{
    @Override
    public void onCreate() {
        super.onCreate();

        try {
            ConfigShadow applicationOptions = new ConfigShadow(this);

            // The created objects are not stored here.
            new ZLAndroidImageManager();
            new ZLAndroidLibrary(this);

            // set default temp dir
            applicationOptions.runOnConnect(new Runnable() {
                @Override
                public void run() {
                    if ("".equals(Paths.TempDirectoryOption.getValue())) {
                        String tempDir = null;

                        // getExternalCacheDir exists from API level 8. The external cache
                        // directory is created if needed and used only if it then exists as a
                        // directory.
                        if (Build.VERSION.SDK_INT >= 8) {
                            final File extCacheDir = getExternalCacheDir();

                            if (extCacheDir != null) {
                                extCacheDir.mkdirs();

                                if (extCacheDir.exists() && extCacheDir.isDirectory()) {
                                    tempDir = extCacheDir.getPath();
                                }
                            }
                        }

                        // With no usable external cache, a hidden .FBReader folder under the main
                        // book directory is used instead.
                        if (null == tempDir) {
                            tempDir = Paths.mainBookDirectory() + "/.FBReader";
                        }

                        Paths.TempDirectoryOption.setValue(tempDir);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
