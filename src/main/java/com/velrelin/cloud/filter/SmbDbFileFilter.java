/*
 * Filters SMB listings by name alone, accepting names that CheckTypeUtils.isDB approves; the
 * parent directory is ignored.
 */
package com.velrelin.cloud.filter;

import com.velrelin.cloud.util.CheckTypeUtils;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFilenameFilter;

public class SmbDbFileFilter implements SmbFilenameFilter {

    @Override
    public boolean accept(SmbFile dir, String name) throws SmbException {
        return CheckTypeUtils.isDB(name);
    }
}
