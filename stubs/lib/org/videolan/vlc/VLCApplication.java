// Plain stand-in of the VLC host program's VLCApplication (the host is not rebuilt here); not the original.
package org.videolan.vlc;

import android.app.Application;

/** The host's Application; the app's own Application classes build on it. */
public class VLCApplication extends Application {
}
