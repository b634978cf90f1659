/*
 * Accepts only SMB entries that are directories and not hidden, so listings show folders alone.
 */
package com.velrelin.cloud.filter;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;

public class DirFileFilter implements SmbFileFilter {
    @Override
    public boolean accept(SmbFile smbFile) throws SmbException {
        return !smbFile.isHidden() && smbFile.isDirectory();
    }
}
