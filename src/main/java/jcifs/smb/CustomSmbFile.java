/*
 * Adds a way to drop the SMB connection behind a file: when the file has a tree, its session's
 * transport is disconnected with `true` passed, and IOExceptions are only printed.
 */
package jcifs.smb;

import java.io.IOException;
import java.net.MalformedURLException;

public class CustomSmbFile extends SmbFile {
	public CustomSmbFile(String url) throws MalformedURLException {
		super(url);
	}

	public CustomSmbFile(String url, NtlmPasswordAuthentication auth)
			throws MalformedURLException {
		super(url, auth);
	}
	
	public void disConnect(){
		if(tree != null){
			SmbTransport transport = tree.session.transport;
			try {
				transport.disconnect(true);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
