/*
 * Wraps the device's HTTP API in static helpers, each of which builds one request and hands it,
 * with the caller's handler, to a loopj AsyncHttpClient, so results arrive asynchronously through
 * that handler. Most helpers go through postData or getData on a shared client with a 30 s timeout
 * and URL encoding turned off. A few call a second shared 20 s client directly, and setCardwork
 * builds its own 60 s client. Every POST here sends a key=value body, joined by & where there are
 * several, as a StringEntity labelled text/html. Both shared clients are static, so their settings
 * apply to every caller in the process.
 */
package com.velrelin.cloud.http;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.velrelin.cloud.activity.GlobalConsts;
import com.velrelin.cloud.log.MyLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;

public class HttpConnection {
	/**
	 * Backs postData and getData, so the settings made in the static block below apply to every
	 * request routed through those two methods.
	 */
	private static AsyncHttpClient defaultAsyncHttpClient = new AsyncHttpClient();//Timeout 30s
	/**
	 * Used directly, not through postData or getData, by the download add and list calls, the WDS
	 * query, product info, date-time setting and both card queries; URL encoding is not switched
	 * off for it.
	 */
	private static AsyncHttpClient otherAsyncHttpClient = new AsyncHttpClient();//Timeout 20s
	private static final String TAG = "HttpConnection";

	static {
		// Timeouts are in milliseconds: 30000 is 30 s and 20000 is 20 s.
		defaultAsyncHttpClient.setTimeout(30000);
		otherAsyncHttpClient.setTimeout(20000);
		// filelistUpdate encodes its own path, so a "%26" is not decoded back to "&" here
		defaultAsyncHttpClient.setURLEncodingEnabled(false);
	}

	/**
	 * Returns the full stack trace of t as text, causes included, or null when t is null.
	 */
	protected static String throwableToString(final Throwable t) {
		if (t == null) {
			return null;
		}
		final StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * Stop, delete and start all go through postDownloadOperation and differ only in the request
	 * code they send: 1, 2 and 3.
	 */
	public static void stopDownload(final Context context, String fileName,final AsyncHttpResponseHandler handler) throws Exception{
		postDownloadOperation(context,fileName,1, handler);
	}

	public static void deleteDownload(final Context context, String fileName,final AsyncHttpResponseHandler handler) throws Exception{
		postDownloadOperation(context,fileName,2, handler);
	}

	public static void startDownload(final Context context, String fileName,final AsyncHttpResponseHandler handler) throws Exception{
		postDownloadOperation(context,fileName,3, handler);
	}

	public static void postDownloadOperation(final Context context,String fileName,int request,final AsyncHttpResponseHandler handler) throws Exception{
		// The body is built by plain concatenation: fileName a.mp4 with request 3 gives
		// fileName=a.mp4&request=3.
		StringEntity entity = new StringEntity("fileName="+fileName+"&request="+request);
		postData(context, GlobalConsts.Download.OPERATION_DOWNLOAD_URL,
				entity,"text/html", handler);
	}

	public static void postDownload(final Context context, String fileUrl,String fileName,
			final AsyncHttpResponseHandler handler) throws Exception {
		StringEntity entity = new StringEntity("fileUrl="+fileUrl+"&fileName="+fileName);
		
		// Sent on the 20 s client rather than through postData, so it gets the shorter timeout and
		// that client's default URL handling.
		otherAsyncHttpClient.post(context, GlobalConsts.Download.ADD_DOWNLOAD_URL,
				entity,"text/html", handler);

	}

	public static void getDownloadList(final Context context,
			final AsyncHttpResponseHandler asyncResponseBase) throws Exception {
		otherAsyncHttpClient.get(context, GlobalConsts.Download.LIST_DOWNLOAD_URL,
				asyncResponseBase);
	}

	public static void operationNAS(Context context, boolean isTurnOn,
			AsyncHttpResponseHandler asyncResponseBase) throws Exception {
		// Both NAS switches post the same constant body 1=1 and differ only in the target URL.
		if (isTurnOn) {
			turnOnNas(context, asyncResponseBase);
		} else {
			turnOffNas(context, asyncResponseBase);
		}

	}

	private static void turnOnNas(Context context,
			AsyncHttpResponseHandler asyncResponseBase) throws Exception {
		StringEntity entity = new StringEntity("1=1");
		
		postData(context, GlobalConsts.Firmware.TURN_ON_NAS,
				entity,"text/html",
				asyncResponseBase);
	}

	private static void turnOffNas(Context context,
			AsyncHttpResponseHandler asyncResponseBase) throws Exception {
		StringEntity entity = new StringEntity("1=1");
		
		postData(context, GlobalConsts.Firmware.TURN_OFF_NAS,
				entity,"text/html",
				asyncResponseBase);
	}

	public static void getNasStatus(Context context,
			AsyncHttpResponseHandler asyncResponseBase) throws Exception {
		getData(context, GlobalConsts.Firmware.GET_NAS_STATUS,
				asyncResponseBase);
	}
	
	public static void getEth1Status(Context context,
			AsyncHttpResponseHandler asyncResponseBase) throws Exception {
		getData(context, GlobalConsts.Firmware.GET_ETH_STATUS,
				asyncResponseBase);
	}

	public static void turnOffPower(Context context,
			AsyncHttpResponseHandler asyncResponseBase) throws Exception {
		StringEntity entity = new StringEntity("1=1");
		// The four-argument postData supplies the text/html content type.
		postData(context, GlobalConsts.Firmware.TURN_OFF_POWER,
				entity,
				asyncResponseBase);
	}

	public static void getWDS(Context context,
			AsyncHttpResponseHandler asyncResponseBase) throws Exception {
		// Uses the 20 s client directly instead of getData.
		otherAsyncHttpClient.get(context, GlobalConsts.Firmware.GET_WDS,
				asyncResponseBase);
	}

	public static void exitWDS(Context context,
			AsyncHttpResponseHandler asyncResponseBase) throws Exception{
		StringEntity entity = new StringEntity("1=1");
		postData(context, GlobalConsts.Firmware.EXIT_WDS,
				entity,
				asyncResponseBase);
	}

	public static void setWDS(Context context, HashMap<String, String> map,
			final AsyncHttpResponseHandler handler) throws UnsupportedEncodingException {

		StringBuffer buffer = new StringBuffer();

		// Joins the map into key=value pairs, adding & only once the buffer is non-empty, so {a=1,
		// b=2} becomes a=1&b=2. HashMap keeps no fixed order, so pair order may vary, and an empty
		// map posts an empty body.
		for(Map.Entry<String,String> entry : map.entrySet()){

			if (buffer.length() > 0){
				buffer.append("&");
			}
			buffer.append(entry.getKey() + "=" + entry.getValue());
		}
		// The logged URL with ?pairs only mirrors the request; the pairs actually travel in the
		// POST body.
		MyLog.d("BridgingWifiActivity", "SET_WDS = " + GlobalConsts.Firmware.SET_WDS+"?"+buffer.toString());
		// The UTF-8 charset is given explicitly, so non-ASCII values keep their bytes.
		StringEntity stringEntity = new StringEntity(buffer.toString(), "UTF-8");

		postData(context, GlobalConsts.Firmware.SET_WDS, stringEntity,
				handler);

	}
	
	public static void getApList(Context context,
			AsyncHttpResponseHandler asyncResponseBase) throws Exception {
		getData(context, GlobalConsts.Firmware.GET_AP_LIST_URL,
				asyncResponseBase);
	}

	public static void getMountStatus(Context context,
			AsyncHttpResponseHandler asyncResponseBase) throws Exception {
		getData(context, GlobalConsts.Firmware.GET_MOUTS_URL,
				asyncResponseBase);
	}

	public static void getProductInfo(Context context,
			AsyncHttpResponseHandler asyncResponseBase) throws Exception {
		otherAsyncHttpClient.get(context, GlobalConsts.Firmware.GET_PRODUCT_INFO_URL,
				asyncResponseBase);
	}

	public static void getDeviceWifiMacAddress(Context context,
			AsyncHttpResponseHandler asyncResponseBase) throws Exception {
		getData(context, GlobalConsts.Firmware.GET_DEVICE_MAC_URL,
				asyncResponseBase);
	}

	public static void upFirmware(Context context,
			AsyncHttpResponseHandler asyncResponseBase) throws Exception {
		getData(context, GlobalConsts.Firmware.UP_FIRM_WARE_URL,
				asyncResponseBase);

	}

	public static void getWifiKey(Context context, String userKey,
			AsyncHttpResponseHandler asyncResponseBase) throws UnsupportedEncodingException {
		StringEntity entity = new StringEntity("userkey="+userKey, "UTF-8");
		postData(context, GlobalConsts.Firmware.GET_WIFIKEY_URL,
				entity,
				asyncResponseBase);

	}

	public static void setWifiDateTime(Context context, String dateTime,
			AsyncHttpResponseHandler asyncResponseBase) throws UnsupportedEncodingException {
		// No charset argument, so HttpCore's default ISO-8859-1 applies; the request goes on the
		// 20 s client with an explicit text/html content type.
		StringEntity entity = new StringEntity("dateTime=" + dateTime);
		MyLog.d("MyMainActivity", "setWifiDateTime dateTime=" + dateTime);
		otherAsyncHttpClient.post(context, GlobalConsts.Firmware.SET_DATE_TIME,
				entity,
				"text/html", asyncResponseBase);

	}

	public static void setWifiKey(Context context, String secMode,
			String userKey, String wifiKey,
			AsyncHttpResponseHandler asyncResponseBase) throws UnsupportedEncodingException {
		StringEntity entity = new StringEntity("userKey="+userKey+"&secMode="+secMode+"&wifiKey="+wifiKey);
		postData(context, GlobalConsts.Firmware.SET_WIFIKEY_URL,
				entity,
				asyncResponseBase);

	}

	public static void setSsidAndWifiKey(Context context, String ssid,
										 String userKey, String wifiKey, String secMode,
			AsyncHttpResponseHandler asyncResponseBase) throws UnsupportedEncodingException {
		// Encoded as UTF-8 so that SSIDs and keys with non-ASCII characters survive; the fields
		// are sent as secMode, userKey, wifiKey, ssid.
		StringEntity entity = new StringEntity("secMode="+secMode+"&userKey="+userKey+"&wifiKey="+wifiKey+"&ssid="+ssid, "UTF-8");

		postData(context,
				GlobalConsts.Firmware.SET_WIFIKEY_SSID_URL,
				entity,
				asyncResponseBase);

	}

	public static void getBatt(Context context,
			AsyncHttpResponseHandler asyncResponseBase) throws Exception {
		getData(context, GlobalConsts.Firmware.GET_BATT_URL,
				asyncResponseBase);
	}

	public static void getFlashSize(Context context,
			AsyncHttpResponseHandler asyncResponseBase) throws Exception {
		getData(context, GlobalConsts.Firmware.GET_FLASH_SIZE_URL,
				asyncResponseBase);

	}

	public static void getStorageSize(Context context,
			AsyncHttpResponseHandler asyncResponseBase) throws Exception {
		getData(context, GlobalConsts.Firmware.GET_STORAGE_INFO_URL,
				asyncResponseBase);
	}

	public static void filelistUpdate(Context context, String filepath,
			AsyncHttpResponseHandler asyncResponseBase) throws Exception {
		// Delegates with isRec set to 0.
		filelistUpdate(context,filepath,0,asyncResponseBase);
	}

	public static void filelistUpdate(Context context, String filepath, int isRec,
			AsyncHttpResponseHandler asyncResponseBase) throws Exception {

		// Escapes the path and turns the + that URLEncoder writes for a space into %20, so /my
		// dir/a&b becomes %2Fmy%20dir%2Fa%26b. Because the default client does not URL-encode,
		// this escaped form is what reaches the server. An empty path skips encoding and is
		// appended unchanged.
		if (!TextUtils.isEmpty(filepath)) {
			filepath = URLEncoder.encode(filepath, "UTF-8").replace("+", "%20");
		}
		MyLog.d(TAG, "filelistUpdate = " + GlobalConsts.Firmware.FILELIST_UPDATE
				+ "?filepath=" + filepath+"&isrec="+isRec);
		getData(context,
				GlobalConsts.Firmware.FILELIST_UPDATE
				+ "?filepath=" + filepath+"&isrec="+isRec,
				asyncResponseBase);

	}

	public static void setCardwork(Context context, int mode,
			AsyncHttpResponseHandler asyncResponseBase) throws Exception {
		StringEntity entity = new StringEntity("mode="+mode);
		// Builds a fresh client on each call with a 60 s timeout, longer than either shared
		// client, and leaves the shared clients' settings untouched.
		AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
		asyncHttpClient.setTimeout(60000);
		asyncHttpClient.post(context, GlobalConsts.Firmware.SET_CARDWORK_URL,
				entity,"text/html",
				asyncResponseBase);

	}
	
	public static void setChargCurrent(Context context, int mode,
			AsyncHttpResponseHandler asyncResponseBase) throws Exception {
		// The mode argument is sent under the key chargvar, e.g. 2 gives chargvar=2.
		StringEntity entity = new StringEntity("chargvar="+mode);
		postData(context, GlobalConsts.Firmware.SET_CHARG_CURRENT,
				entity,
				asyncResponseBase);
	}
	
	public static void getAutoPowerOffTime(Context context,
			AsyncHttpResponseHandler asyncResponseBase) throws Exception {
		getData(context, GlobalConsts.Firmware.GET_AUTO_POWER_OFF_TIME,
				asyncResponseBase);

	}
	   

	public static void setAutoPowerOffTime(Context context, int time,
			AsyncHttpResponseHandler asyncResponseBase) throws Exception {
		// The time goes in unescaped, e.g. 30 gives AutoPowerOffTime=30.
		StringEntity entity = new StringEntity("AutoPowerOffTime="+time);
		
		postData(context, GlobalConsts.Firmware.SET_AUTO_POWER_OFF_TIME,entity,
				asyncResponseBase);

	}
	   
	public static void getChargCurrent(Context context,
			AsyncHttpResponseHandler asyncResponseBase) throws Exception {
		getData(context, GlobalConsts.Firmware.GET_CHARG_CURRENT,
				asyncResponseBase);
	}

	public static void getMac(Context context,
			AsyncHttpResponseHandler asyncResponseBase) throws Exception {
		MyLog.d(TAG, "getMac = " + GlobalConsts.Firmware.GET_MAC_URL);
		getData(context, GlobalConsts.Firmware.GET_MAC_URL,
				asyncResponseBase);
	}

	public static void getCardStatus(Context context,
			AsyncHttpResponseHandler asyncResponseBase) throws Exception {
		// Both card queries use the 20 s client directly instead of getData.
		otherAsyncHttpClient.get(context, GlobalConsts.Firmware.GET_CARD_URL,
				asyncResponseBase);

	}

	public static void getCardWorkMode(Context context,
			AsyncHttpResponseHandler asyncResponseBase) throws Exception {
		otherAsyncHttpClient.get(context, GlobalConsts.Firmware.GET_CARDWORK_MODE_URL,
				asyncResponseBase);
	}

	public static void getSsid(Context context,
			AsyncHttpResponseHandler asyncResponseBase) throws UnsupportedEncodingException {
		getData(context, GlobalConsts.Firmware.GET_SSID_URL, asyncResponseBase);
	}

	public static void setSsid(Context context, String ssid,
			AsyncHttpResponseHandler asyncResponseBase) throws Exception {
		StringEntity entity = new StringEntity("ssid="+ssid, "UTF-8");
		postData(context, GlobalConsts.Firmware.SET_SSID_URL, entity,
				asyncResponseBase);

	}

	//	=======Common Method=======
	public static void postData(Context context, String url,HttpEntity entity,
			ResponseHandlerInterface responseHandler) {
		// Defaults the content type to text/html and then posts on the shared 30 s client.
		postData(context,url,entity,"text/html",responseHandler);
	}
	public static void postData(Context context, String url,HttpEntity entity,
			String contentType, ResponseHandlerInterface responseHandler) {
		// Every postData and getData call shares this client's 30 s timeout and disabled URL
		// encoding, so any URL passed in must already be escaped.
		defaultAsyncHttpClient.post(context,url,entity,contentType, responseHandler);
	}

	public static void getData(Context context, String url, ResponseHandlerInterface responseHandler) {
		defaultAsyncHttpClient.get(context,url,responseHandler);
	}

	/**
	 * Lets the library build the query string from params, instead of the caller concatenating it
	 * into the URL.
	 */
	public static void getData(Context context, String url, RequestParams params, ResponseHandlerInterface responseHandler) {
		defaultAsyncHttpClient.get(context,url,params,responseHandler);
	}
}
