/*
 * Static network settings shared across the app: fixed image addresses, and update URLs whose
 * mutable selectors start at the default constants. IP and PORT are overwritten by HTTPServer.run
 * with the address the local server actually bound.
 */
package com.velrelin.cloud.stream;

public class HttpUtil {

	public static final String ACCESS_IMAGE_PATH = "http://www.vendor-site.example/backimages/";
	public static final String UPLOAD_IMAGE_URL = "http://www.vendor-site.example/uploadInterface.php";

	public static final String APK_UPDATE_URL_DEFAULT = "http://updates.example/update/app/android_version.xml";
	public static final String APK_UPDATE_URL_COMMON = "http://203.0.113.20/update/app/android_version.xml";
	public static String APK_UPDATE_URL = APK_UPDATE_URL_DEFAULT;

	public static final String FIRMWARE_UPDATE_URL_DEFAULT = "http://updates.example/update/firmware/version.xml";
	public static final String FIRMWARE_UPDATE_URL_COMMON = "http://203.0.113.20/update/firmware/version.xml";
	public static String FIRMWARE_UPDATE_URL = FIRMWARE_UPDATE_URL_DEFAULT;

	public static String IP = "127.0.0.1";
	/**
	 * Stays 0 until HTTPServer.run binds a port, or if binding gives up.
	 */
	public static int PORT = 0;
}
