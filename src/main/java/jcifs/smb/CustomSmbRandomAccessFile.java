/*
 * Wraps an SMB random-access file and keeps the `CustomSmbFile` it was opened from, so
 * `disConnect` can close that file's transport. The URL constructor stores no file, so
 * `disConnect` then does nothing.
 */
package jcifs.smb;

import java.net.MalformedURLException;
import java.net.UnknownHostException;

public class CustomSmbRandomAccessFile extends SmbRandomAccessFile {
    
    private CustomSmbFile file;
    
    public CustomSmbRandomAccessFile(CustomSmbFile file, String mode)
            throws SmbException, MalformedURLException, UnknownHostException {
        super(file, mode);
        this.file = file;
    }

    public CustomSmbRandomAccessFile(String url, String mode, int tf)
            throws SmbException, MalformedURLException, UnknownHostException {
        super(url, mode, tf);
    }

    
    public void disConnect(){
        if(file != null){
            file.disConnect();
        }
    }
}
