/*
 * Copies file contents between the local disk, an SMB share and HTTP URLs, streaming each through
 * a fixed-size buffer and reporting to a listener. Every transfer loop works the same way: read a
 * block, write it, add it to a running total, report a percentage every few blocks, and stop early
 * when the listener asks to cancel. After both streams are closed, a finished transfer calls the
 * listener's completion method, while a cancelled one deletes the partly written target. All
 * methods are static synchronized, so only one transfer of any kind runs at a time.
 */
package com.velrelin.cloud.util;

import com.velrelin.cloud.activity.SmbBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

import jcifs.smb.CustomSmbFile;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class DownloadUtils {
	
	/**
	 * Callback for the download methods: downloading receives a percentage, isCancel is polled
	 * after every block written, and downloaded is called once after a transfer that was not
	 * cancelled.
	 */
	public static interface DownloadListener {
		
		void downloading(int progress);

		void downloaded();

		boolean isCancel();

	}

	/**
	 * Callback for restore and backup; backup passes the share file's name and path to downloaded,
	 * while restore passes null for both.
	 */
	public static interface BackupListener {

		void downloading(int progress);

		void downloaded(String localFilename, String smbPath);

		boolean isCancel();

	}

	/**
	 * Block size of 65536 bytes for restore, backup and the URL downloads; the share-to-local
	 * download by path uses the 32768-byte SMB_DATA_BUFFER instead.
	 */
	private static final int DATA_BUFFER = 1024 * 64;
	private static final int SMB_DATA_BUFFER = 1024 * 32;

	/**
	 * Milliseconds passed to HttpConnectionParams in the URL downloads: 10 s to open the
	 * connection and 20 s of read inactivity before the socket times out.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int DATA_TIMEOUT = 20000;

	/**
	 * Copies a share file into a local file and returns the number of bytes written. Progress
	 * example: for a 1,000,000-byte file, after the third 64 KiB block total is 196,608, and
	 * 196,608 * 100 / 1,000,000 reports 19.
	 */
	public synchronized static long restore(SmbFile smbFile, File file, BackupListener listener) throws Exception {
		long total = 0;
		InputStream in = null;
		OutputStream out = null;
		try {
			long fileLength = smbFile.length();
			in = new BufferedInputStream(new SmbFileInputStream(smbFile));
			out = new BufferedOutputStream(new FileOutputStream(file));
			byte[] buffer = new byte[DATA_BUFFER];
			int len = 0;
			int count = 0;
			// The loop runs until read returns -1 at end of stream.
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
				total += len;
				count++;
				// Reports on every third block only, so a copy of fewer than three blocks reports
				// nothing before the final 100.
				if (count % 3 == 0 && listener != null) {
					listener.downloading((int) (total * 100 / fileLength));
				}
				if (listener != null && listener.isCancel()) {
					break;
				}
			}
			// Skipped on cancel, so the listener never sees 100 for an aborted copy.
			if (listener != null && !listener.isCancel()) {
				listener.downloading(100);
			}
			out.flush();
		} finally {
			if (total < 0) {
				total = 0;
			}
			// Closing in finally, output before input, means both streams are released even when a
			// read or write throws.
			if (out != null) {
				out.close();
			}
			if (in != null) {
				in.close();
			}
		}
		if (total < 0) {
			throw new Exception("Restore file fail: " + smbFile);
		}
		// On cancel the partial local file is removed instead of reporting completion, and the
		// bytes copied so far are still returned.
		if (listener == null || !listener.isCancel()) {
			if (listener != null) {
				listener.downloaded(null, null);
			}
		} else {
			if (file != null && file.exists()) {
				file.delete();
			}
		}
		return total;
	}

	/**
	 * Uploads a local file to the share using the same loop as restore; on cancel it deletes the
	 * share file rather than a local one.
	 */
	public synchronized static long backup(File file, SmbFile smbFile, BackupListener listener) throws Exception {
		long total = 0;
		InputStream in = null;
		OutputStream out = null;
		try {
			long fileLength = file.length();
			in = new BufferedInputStream(new FileInputStream(file));
			out = new BufferedOutputStream(new SmbFileOutputStream(smbFile));
			byte[] buffer = new byte[DATA_BUFFER];
			int len = 0;
			int count = 0;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
				total += len;
				count++;
				if (count % 3 == 0 && listener != null) {
					listener.downloading((int) (total * 100 / fileLength));
				}
				if (listener != null && listener.isCancel()) {
					break;
				}
			}
			if (listener != null && !listener.isCancel()) {
				listener.downloading(100);
			}
			out.flush();
		} finally {
			if (total < 0) {
				total = 0;
			}
			if (out != null) {
				out.close();
			}
			if (in != null) {
				in.close();
			}
		}
		if (total < 0) {
			throw new Exception("Backup file fail: " + file);
		}
		if (listener == null || !listener.isCancel()) {
			if (listener != null) {
				// Hands the listener the share file's name and full path so it can record where
				// the upload landed.
				listener.downloaded(smbFile.getName(), smbFile.getPath());
			}
		} else {
			if (smbFile != null && smbFile.exists()) {
				smbFile.delete();
			}
		}
		return total;
	}

	/**
	 * Resolves the share path through SmbBuilder.getCustomSmbFile and copies with unbuffered
	 * streams and 32 KiB blocks, overwriting the local file.
	 */
	public synchronized static long download(String smbPath, File file, DownloadListener listener) throws Exception {
		long total = 0;
		InputStream in = null;
		OutputStream out = null;
		try {
			CustomSmbFile smbFile = SmbBuilder.getCustomSmbFile(smbPath);
			long fileLength = smbFile.length();
			// The file is opened for overwrite, so any earlier content is replaced.
			out = new FileOutputStream(file);
			in = new SmbFileInputStream(smbFile);
			byte[] buffer = new byte[SMB_DATA_BUFFER];
			int len = 0;
			int count = 0;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
				total += len;
				count++;
				if (count % 3 == 0 && listener != null) {
					listener.downloading((int) (total * 100 / fileLength));
				}
				if (listener != null && listener.isCancel()) {
					break;
				}
			}
			if (listener != null && !listener.isCancel()) {
				listener.downloading(100);
			}
			out.flush();
		} finally {
			if (total < 0) {
				total = 0;
			}
			if (out != null) {
				out.close();
			}
			if (in != null) {
				in.close();
			}
		}
		if (total < 0) {
			throw new Exception("Download file fail: " + smbPath);
		}
		if (listener == null || !listener.isCancel()) {
			if (listener != null) {
				listener.downloaded();
			}
		} else {
			if (file != null && file.exists()) {
				file.delete();
			}
		}
		return total;
	}

	/**
	 * Creates the target file and its parent directories when the file is missing, then delegates
	 * to the File overload.
	 */
	public synchronized static long download(String smbPath, String filePath, DownloadListener listener) throws Exception {
		File file = new File(filePath);
		if (!file.exists()) {
			File parentFile = file.getParentFile();
			parentFile.mkdirs();
			file.createNewFile();
		}
		return download(smbPath, file, listener);
	}

	/**
	 * Fetches a URL into a local file. With append and an existing file, it asks for the bytes
	 * after the local length through a Range header. The return value counts only the bytes
	 * received by this call. A status other than 200 or 206 leaves total at -1, so the method
	 * throws after cleanup.
	 */
	public synchronized static long download(String url, File file, boolean append, DownloadListener listener) throws Exception {
		long total = -1;
		if (!append) {
			if (file.exists() && file.isFile()) {
				file.delete();
			}
		}
		int len = 0;
		if (append && file.exists()) {
			FileInputStream fileStream = null;
			try {
				fileStream = new FileInputStream(file);
				// The resume offset is the byte count available() reports on a freshly opened
				// stream over the local file.
				len = fileStream.available();
			} catch (IOException e) {
				throw e;
			} finally {
				if (fileStream != null) {
					fileStream.close();
				}
			}
		}
		HttpGet request = new HttpGet(url);
		// resume from the length already present locally
		if (len > 0) {
			request.addHeader("RANGE", "bytes=" + len + "-");
		}
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, DATA_TIMEOUT);
		HttpClient client = new DefaultHttpClient(params);
		InputStream in = null;
		FileOutputStream fileOutputStream = null;
		long fileLength = 0;
		try {
			HttpResponse response = client.execute(request);
			int httpStatus = response.getStatusLine().getStatusCode();
			if (httpStatus == HttpStatus.SC_OK || httpStatus == HttpStatus.SC_PARTIAL_CONTENT) {
				total = 0;
				in = response.getEntity().getContent();
				// For a 206 reply this is the length of the remaining part, so the percentage
				// covers only this call: with 600,000 bytes remaining, 300,000 received reports
				// 50.
				fileLength = response.getEntity().getContentLength();
				Header contentEncoding = response.getFirstHeader("Content-Encoding");
				// A gzip-encoded body is unwrapped, so the bytes written to the file are the
				// decoded content.
				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					in = new GZIPInputStream(in);
				}
				// append decides whether a partial response extends the existing file; a full
				// response replaces it.
				fileOutputStream = new FileOutputStream(file, append && httpStatus == HttpStatus.SC_PARTIAL_CONTENT);
				byte[] buffer = new byte[DATA_BUFFER];
				int count = 0;
				while ((len = in.read(buffer)) > 0) {
					fileOutputStream.write(buffer, 0, len);
					total += len;
					count++;
					if (count % 3 == 0 && listener != null) {
						listener.downloading((int) (total * 100 / fileLength));
					}
					if (listener != null && listener.isCancel()) {
						break;
					}
				}
				if (listener != null && !listener.isCancel()) {
					listener.downloading(100);
				}
				fileOutputStream.flush();
				if (total < 0) {
					total = 0;
				}
			}
		} finally {
			if (fileOutputStream != null)
				fileOutputStream.close();
			if (in != null) {
				in.close();
			}
			// Each call builds its own client, and shutting down its connection manager releases
			// that client's connections.
			client.getConnectionManager().shutdown();
		}
		if (total < 0) {
			throw new Exception("Download file fail: " + url);
		}
		if (listener == null || !listener.isCancel()) {
			if (listener != null) {
				listener.downloaded();
			}
		} else {
			if (file.exists()) {
				file.delete();
			}
		}
		return total;
	}

	/**
	 * Same flow as the local-file URL download, but writes to a share file, takes the resume
	 * offset from the share file's length, and reports progress every fourth block.
	 */
	public synchronized static long download(String url, SmbFile file, boolean append, DownloadListener listener) throws Exception {
		long total = -1;
		if (!append) {
			if (file.exists() && file.isFile()) {
				file.delete();
			}
		}
		int len = 0;
		if (append && file.exists()) {
			SmbFileInputStream fileStream = null;
			try {
				fileStream = new SmbFileInputStream(file);
				// The share file's length gives the resume offset.
				len = (int) file.length();
			} catch (IOException e) {
				throw e;
			} finally {
				if (fileStream != null) {
					fileStream.close();
				}
			}
		}
		HttpGet request = new HttpGet(url);
		// resume from the length already present on the share
		if (len > 0) {
			request.addHeader("RANGE", "bytes=" + len + "-");
		}
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, DATA_TIMEOUT);
		HttpClient client = new DefaultHttpClient(params);
		InputStream in = null;
		SmbFileOutputStream fileOutputStream = null;
		long fileLength = 0;
		try {
			HttpResponse response = client.execute(request);
			int httpStatus = response.getStatusLine().getStatusCode();
			if (httpStatus == HttpStatus.SC_OK || httpStatus == HttpStatus.SC_PARTIAL_CONTENT) {
				total = 0;
				in = response.getEntity().getContent();
				fileLength = response.getEntity().getContentLength();
				Header contentEncoding = response.getFirstHeader("Content-Encoding");
				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					in = new GZIPInputStream(in);
				}
				// A partial response with append continues the existing share file; otherwise it is
				// overwritten.
				fileOutputStream = new SmbFileOutputStream(file, append && httpStatus == HttpStatus.SC_PARTIAL_CONTENT);
				byte[] buffer = new byte[DATA_BUFFER];
				int count = 0;
				while ((len = in.read(buffer)) > 0) {
					fileOutputStream.write(buffer, 0, len);
					total += len;
					count++;
					if (count % 4 == 0 && listener != null) {
						listener.downloading((int) (total * 100 / fileLength));
					}
					if (listener != null && listener.isCancel()) {
						break;
					}
				}
				if (listener != null && !listener.isCancel()) {
					listener.downloading(100);
				}
				fileOutputStream.flush();
				if (total < 0) {
					total = 0;
				}
			}
		} finally {
			if (fileOutputStream != null)
				fileOutputStream.close();
			if (in != null) {
				in.close();
			}
			client.getConnectionManager().shutdown();
		}
		if (total < 0) {
			throw new Exception("Download file fail: " + url);
		}
		if (listener == null || !listener.isCancel()) {
			if (listener != null) {
				listener.downloaded();
			}
		} else {
			// On cancel the partly written share file is deleted.
			if (file != null && file.exists()) {
				file.delete();
			}
		}
		return total;
	}

}
