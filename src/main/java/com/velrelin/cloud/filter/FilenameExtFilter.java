/*
 * Accepts local directories and any file whose extension, the text after the last dot, is in the
 * set given to the constructor.
 */
package com.velrelin.cloud.filter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.HashSet;

public class FilenameExtFilter implements FilenameFilter {
    private HashSet<String> mExts;

    public FilenameExtFilter(String[] exts) {
        mExts = new HashSet<String>();
        
        if (exts != null) {
            mExts.addAll(Arrays.asList(exts));
        }
    }

    public boolean contains(String ext) {
        return mExts.contains(ext.toLowerCase());
    }

    @Override
	public boolean accept(File dir, String fileName) {
    	if (new File(dir+File.separator+fileName).isDirectory()) {
    		return true;
		}
        // For "a.tar.gz" the checked extension is "gz"; a name with no dot is rejected.
        int i = fileName.lastIndexOf('.');
        if (i != -1) {
            return contains(fileName.subSequence(i + 1, fileName.length()).toString().toLowerCase());
        }
        return false;
    }

}
