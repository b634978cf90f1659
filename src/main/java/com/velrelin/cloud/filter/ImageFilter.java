/*
 * Accepts local files by name alone, delegating to CheckTypeUtils.isImage and ignoring the
 * directory.
 */
package com.velrelin.cloud.filter;

import com.velrelin.cloud.util.CheckTypeUtils;

import java.io.File;
import java.io.FilenameFilter;

public class ImageFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String name) {
        return CheckTypeUtils.isImage(name);
    }
}
