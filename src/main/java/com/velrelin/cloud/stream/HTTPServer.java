/*
 * Serves files from SMB shares over HTTP. run binds the listener to the first free port from the
 * configured one upward and publishes the bound address in HttpUtil's static IP and PORT. Each
 * request under /smb has its path cut at the first '&', URL-decoded, turned into an SMB path and
 * answered by httpRequestRecievedAccessFile. Responses share the inherited currentHttpRes field,
 * so each new request stops the previously stored response before posting its own.
 * httpRequestRecievedInputStream is a variant that reads through a buffered stream instead of
 * random access.
 */
package com.velrelin.cloud.stream;

import com.mjs.foundation.stream.CustomHTTPServer;
import com.velrelin.cloud.activity.SmbBuilder;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.util.MimeUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbRandomAccessFile;

import org.cybergarage.http.HTTPRequest;
import org.cybergarage.http.HTTPResponse;
import org.cybergarage.http.HTTPServerList;

public class HTTPServer extends CustomHTTPServer {

	public final static String TAG = "HTTPServer";

	/**
	 * Request URIs must begin with this prefix, and everything after "/smb/" is treated as the
	 * share path.
	 */
	public final static String CONTENT_EXPORT_URI = "/smb";

	@Override
	public void run() {
		super.run();
		// Example: starting at 8000, if ports 8000 through 8050 all fail to open, the 51st failure
		// pushes retryCnt past 50 and run returns without adding a listener or starting.
		int bindPort = getHTTPPort();
		int retryCnt = 0;
		MyLog.i(TAG, "HTTPServer bindPort = " + bindPort + " || retryCnt = "
				+ retryCnt);
		HTTPServerList httpServerList = getHttpServerList();
		// Try successive ports until one can be bound, giving up after 50 retries
		while (httpServerList.open(bindPort) == false) {
			retryCnt++;
			MyLog.d(TAG, "HttpUtil.IP = " + HttpUtil.IP + "	PORT = "
					+ HttpUtil.PORT + " retryCnt =" + retryCnt);
			if (50 < retryCnt) {
				return;
			}
			bindPort++;
			setHTTPPort(bindPort);
			// The port is read back after setting it, so the next attempt uses whatever value the
			// parent stores.
			bindPort = getHTTPPort();
		}

		// The listener is added only once a port is open, so requests reach httpRequestRecieved
		// only after a successful bind.
		httpServerList.addRequestListener(this);
		httpServerList.start();

		// Other code reads these statics to build stream addresses. Until this point PORT keeps
		// its initial value.
		HttpUtil.IP = httpServerList.getHTTPServer(0).getBindAddress();
		HttpUtil.PORT = httpServerList.getHTTPServer(0).getBindPort();
		MyLog.d(TAG, "HttpUtil.IP = " + HttpUtil.IP + "	PORT = " + HttpUtil.PORT);
		MyLog.d(TAG, "HttpUtil.IP = "
				+ httpServerList.getHTTPServer(0).isOpened() + "	PORT => "
				+ HttpUtil.PORT);
	}

	@Override
	public void httpRequestRecieved(HTTPRequest httpReq) {
		String uri = httpReq.getURI();
		MyLog.i(TAG, "httpRequestRecieved url>> " + uri);
		if (!uri.startsWith(CONTENT_EXPORT_URI)) {
			httpReq.returnBadRequest();
			return;
		}

		String url = "";
		// Example: "/smb/host/share/a%20b.mp3&x=1" gives "host/share/a%20b.mp3", which decodes to
		// "host/share/a b.mp3".
		String temp_url = uri.substring("/smb/".length());
		int index = temp_url.indexOf("&");
		if (index != -1) {
			temp_url = temp_url.substring(0, index);
		}
		try {
			// The fully decoded URI feeds only the log line below. Only temp_url is used to locate
			// the file.
			url = URLDecoder.decode(uri, "UTF-8");
			temp_url = URLDecoder.decode(temp_url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			MyLog.e(TAG, e.getMessage());
			httpReq.returnBadRequest();
			return;
		}
		MyLog.i(TAG, "httpRequestRecieved url>> " + url);

		String path = SmbBuilder.insertSmbPrefix(temp_url);
		// An empty MIME type makes the serving methods reject the request.
		String mimeType = MimeUtils.getMimeType(path);
		try {
			// Stopping the previous response keeps only one stream active at a time. Errors from
			// stop are swallowed, so the new request is still served.
			if (null != currentHttpRes) {
				currentHttpRes.stop();
				MyLog.i(TAG, "currentHttpRes >>>> stop ");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
			httpRequestRecievedAccessFile(httpReq, path, mimeType);
	}

	void httpRequestRecievedInputStream(HTTPRequest httpReq, String path,
			String mimeType) {
		MyLog.i(TAG, "httpRequestRecievedInputStream >> " + path);
		long contentLength = 0;
		InputStream input = null;
		HTTPResponse response = null;
		try {
			SmbFile file = SmbBuilder.getSmbFile(path);
			contentLength = file.length();
			input = new BufferedInputStream(new SmbFileInputStream(file));
			// Zero-length files and paths with no known MIME type get a bad-request reply instead
			// of a response.
			if (!(contentLength > 0 && mimeType.length() > 0 && null != input)) {
				httpReq.returnBadRequest();
				return;
			}
			response = new HTTPResponse();
			response.setContentType(mimeType);
			response.setStatusCode(200);
			response.setContentLength(contentLength);
			response.setContentInputStream(input);
			httpReq.post(response);
		} catch (Exception e) {
			MyLog.e(TAG, "play file error >> " + e.getMessage());
			httpReq.returnBadRequest();
		} finally {
			try {
				if (null != input) {
					input.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (null != response) {
				response.stop();
			}
			System.gc();
			MyLog.i(TAG, "play finally >> ");
		}
	}

	void httpRequestRecievedAccessFile(HTTPRequest httpReq, String path,
			String mimeType) {
		MyLog.i(TAG, "httpRequestRecievedAccessFile >> " + path);
		long contentLength = 0;
		SmbRandomAccessFile input = null;
		HTTPResponse response = null;
		try {
			SmbFile file = SmbBuilder.getSmbFile(path);
			contentLength = file.length();
			input = new SmbRandomAccessFile(file, "r");
			if (!(contentLength > 0 && mimeType.length() > 0 && null != input)) {
				httpReq.returnBadRequest();
				return;
			}
			response = new HTTPResponse();
			response.setContentType(mimeType);
			response.setStatusCode(200);
			response.setContentLength(contentLength);
			// Unlike the stream variant, the response gets the random-access file plus the NTLM
			// credentials and path. It is then stored in currentHttpRes so the next request can
			// stop it.
			response.setContentAccessFile(input, SmbBuilder.getNtlmPasswordAuthentication(), path);
			currentHttpRes = response;
			httpReq.post(response);
		} catch (Exception e) {
			MyLog.e(TAG, "play file error >> " + e.getMessage());
			httpReq.returnBadRequest();
		} finally {
			try {
				if (null != input) {
					input.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (null != response) {
				response.stop();
			}
			System.gc();
			MyLog.i(TAG, "play finally >> ");
		}
	}

}
