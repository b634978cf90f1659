// Plain stand-in of the FBReader host program's ZLAndroidLibrary (the host is not rebuilt here); not the original.
package org.geometerplus.zlibrary.ui.android.library;

import android.app.Application;

/** The host's library object; PluginApplication only creates it with the application. */
public class ZLAndroidLibrary {

    public ZLAndroidLibrary(Application application) {
    }
}
