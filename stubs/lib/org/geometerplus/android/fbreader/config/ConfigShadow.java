// Plain stand-in of the FBReader host program's ConfigShadow (the host is not rebuilt here); not the original.
package org.geometerplus.android.fbreader.config;

import android.content.Context;

/** The host's option store, always connected here: runOnConnect runs at once. */
public class ConfigShadow {

    public ConfigShadow(Context context) {
    }

    public void runOnConnect(Runnable runnable) {
        runnable.run();
    }
}
