/*
 * Accepts every SMB entry, file or folder, that is not hidden; errors from the hidden check
 * propagate.
 */
package com.velrelin.cloud.filter;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;

public class CustomFileFilter implements SmbFileFilter {

    @Override
    public boolean accept(SmbFile smbFile) throws SmbException {
        return !smbFile.isHidden();
    }
}
