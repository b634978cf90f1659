// Plain stand-in of the FBReader host program's Paths (the host is not rebuilt here); not the original.
package org.geometerplus.fbreader;

import android.os.Environment;

public abstract class Paths {

    /** A string option kept in memory; empty until set. */
    public static final class StringOption {
        private String value = "";

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value == null ? "" : value;
        }
    }

    public static final StringOption TempDirectoryOption = new StringOption();

    public static String mainBookDirectory() {
        return Environment.getExternalStorageDirectory().getPath() + "/Books";
    }
}
