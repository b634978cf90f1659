/*
 * Accepts directories and any file whose extension none of the given FilenameExtFilter instances
 * contains, the complement of their combined sets.
 */
package com.velrelin.cloud.filter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

public class FilenameOtherExtFilter extends FilenameExtFilter {
    private HashSet<FilenameExtFilter> mExts;

    public FilenameOtherExtFilter(FilenameExtFilter[] exts) {
        super(null);
        mExts = new HashSet<FilenameExtFilter>();
        mExts.addAll(Arrays.asList(exts));
    }

    @Override
    public boolean contains(String ext) {
        // Returns false as soon as one filter claims the extension, and true only if all decline.
        Iterator<FilenameExtFilter> it = mExts.iterator();
        while (it.hasNext()) {
            if (it.next().contains(ext)) {
                return false;
            }
        }
        return true;
    }

}
