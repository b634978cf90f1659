/*
 * Filters SMB listings by name alone, accepting names that CheckTypeUtils.isVCF approves; the
 * parent directory is ignored.
 */
package com.velrelin.cloud.filter;

import com.velrelin.cloud.util.CheckTypeUtils;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFilenameFilter;

public class SmbVcfFileFilter implements SmbFilenameFilter {

    @Override
    public boolean accept(SmbFile dir, String name) throws SmbException {
        return CheckTypeUtils.isVCF(name);
    }
}
