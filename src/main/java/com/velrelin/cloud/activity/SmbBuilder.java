package com.velrelin.cloud.activity;

import com.velrelin.cloud.httpd.NanoStreamer;
import com.velrelin.cloud.log.MyLog;

import java.net.MalformedURLException;

import jcifs.smb.CustomSmbFile;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class SmbBuilder {
	static final String TAG = "SmbBuilder";

	public final static String CONTENT_EXPORT_URI = "/smb=";
	
    private final static String DEFAULT_DIRECTORY = "/public";	

    public final static String SMB_PREFIX = "smb://";
    
    public static String HOSTNAME;
    public static String DOMAIN;
    public static String PORT;
    public static String USERNAME;

    public static String PASSWORD;
    
	private static NtlmPasswordAuthentication PASSWORD_AUTHENTICATION = null;
	
	public static boolean connection(String hostname, String port, String username, String password){
        // A null argument stays null and anything else is trimmed; these statics are shared by
        // every path helper below.
        HOSTNAME = hostname == null ? hostname : hostname.trim();
        PORT = port == null ? port : port.trim();
        USERNAME = username == null ? username : username.trim();
        PASSWORD = password == null ? password : password.trim();

		MyLog.i(TAG, "connection >>> HOSTNAME:" + HOSTNAME + "; PORT:" + PORT + "; USERNAME:" + USERNAME + "; PASSWORD:***" + "; DOMAIN:" + DOMAIN);

        // The authentication object is rebuilt on each call, so files opened afterwards use the
        // new credentials; DOMAIN is whatever was set on the field elsewhere, and the method
        // always returns true.
        PASSWORD_AUTHENTICATION = new NtlmPasswordAuthentication(DOMAIN, USERNAME, PASSWORD);
        MyLog.i(TAG, "connection >>> PASSWORD_AUTHENTICATION::::"+PASSWORD_AUTHENTICATION);
        return true;
	}

    public static String getRootPath() {
        // The parts are joined as they are, so PORT must carry its own ":" if it is set; for
        // example, "nas" + ":445" gives "nas:445/public".
        return HOSTNAME + PORT + DEFAULT_DIRECTORY;
    }

    public static String getPath(String path){
    	return path.replace("smb://", "smb://" + USERNAME + ":" + PASSWORD +"@" );
    }

    public static String getAbsolutePath(String path){
        return path.replace("smb://" + HOSTNAME + PORT + DEFAULT_DIRECTORY,  "/media" );
    }

    public static String removeSmbPrefix(String smbPath){
        return smbPath.replace("smb://" + HOSTNAME + PORT + DEFAULT_DIRECTORY, "" );
    }

    public static String insertSmbPrefix(String nasStoragePath){
        return "smb://" + HOSTNAME + PORT + DEFAULT_DIRECTORY + nasStoragePath;
    }

    public static CustomSmbFile getCustomSmbFile(String smbPath) throws MalformedURLException {
        String url;
        if(!smbPath.startsWith(SMB_PREFIX)){
            url = SMB_PREFIX + smbPath;
        }else {
            url = smbPath;
        }
        return new CustomSmbFile(url, getNtlmPasswordAuthentication());
    }

    
    public static SmbFile getSmbFile(String smbPath) throws MalformedURLException{
    	String url;
    	if(!smbPath.startsWith(SMB_PREFIX)){
    		url = SMB_PREFIX + smbPath;	
    	}else {
    		url = smbPath;
		}
    	SmbFile smbFile = new SmbFile(url, getNtlmPasswordAuthentication());
        // 目录路径补上结尾的 "/"
		try {
			// isDirectory() goes to the server; if it throws SmbException, the file without the
			// trailing slash is returned.
			if (smbFile.isDirectory() && !smbFile.getPath().endsWith("/")) {
				smbFile = new SmbFile(smbFile.getPath()+"/", getNtlmPasswordAuthentication());
			}
		} catch (SmbException e) {
			e.printStackTrace();
		}

        return smbFile;
    }
    
    public static NtlmPasswordAuthentication getNtlmPasswordAuthentication() {
    	// Built lazily so that calls made before connection() still get an object, made from
    	// whatever the statics hold at that moment.
    	if (PASSWORD_AUTHENTICATION == null) {
            PASSWORD_AUTHENTICATION = new NtlmPasswordAuthentication(DOMAIN, USERNAME, PASSWORD);
        }
    	return PASSWORD_AUTHENTICATION;
    }
    
    
    public static String getHttpUrlFromSmbPath(String smbPath){
    	return new StringBuffer()
    		.append("http://")
    		.append(NanoStreamer.INSTANCE().getIp())
    		.append(":")
    		.append(NanoStreamer.INSTANCE().getPort())
    		.append(CONTENT_EXPORT_URI)
    		.append(smbPath)
    		.toString();
    }
    

}
