// Plain stand-in of the FBReader host program's ZLAndroidImageManager (the host is not rebuilt here); not the original.
package org.geometerplus.zlibrary.ui.android.image;

/** The host's image manager; PluginApplication only creates it. */
public class ZLAndroidImageManager {
}
