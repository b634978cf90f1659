/*
 * Downloads a remote file on a shared thread pool and reports its length, progress and outcome to
 * a listener. It also fetches an update description as XML on a new thread and parses it into an
 * UpdateInfo. Bytes go to a sibling ".tmp" file, which is renamed over the target path only when
 * the download completes without a stop. Cancelling works through the shared volatile
 * stop_down_load_request_code. doStopFileDownLoad writes it, the download loop checks it before
 * each read, and a stopped download resets it. getHttpURLConnectionByUrl opens the connection for
 * both downloads and update checks.
 */
package com.velrelin.cloud.update;

import android.net.Uri;
import android.text.TextUtils;

import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.stream.HttpUtil;
import com.velrelin.cloud.util.FileTools;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RequestDataFromWeb {

	private static final String TAG = RequestDataFromWeb.class
			.getSimpleName();
	// 下载结束
	public static final long STOP_FINISH_CODE = -9999;
	// 停止下载的请求ID
	public static volatile long stop_down_load_request_code = STOP_FINISH_CODE;

	private static final int KEEP_ALIVE_TIME = 1;
	private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

	private static int NUMBER_OF_CORES;
	private static int MAX_OF_CORES;

	private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>();

	private static final BlockingQueue<Runnable> sGetJsonPoolWorkQueue = new LinkedBlockingQueue<Runnable>();

	private static final BlockingQueue<Runnable> sDownloadPoolWorkQueue = new LinkedBlockingQueue<Runnable>();

	static {
		NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
		// Both sizes follow the processor count; with 4 processors, for example, the pools get 4
		// core and 9 maximum threads. Because every queue here is unbounded, ThreadPoolExecutor
		// adds no threads past the core size.
		MAX_OF_CORES = 2 * NUMBER_OF_CORES + 1;
	}

	/**
	 * Each pool has its own queue, so tasks in one pool never wait behind tasks queued in another.
	 */
	public static ExecutorService pool = new ThreadPoolExecutor(NUMBER_OF_CORES,
			MAX_OF_CORES, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT,
			sPoolWorkQueue);

	public static ExecutorService get_json_pool = new ThreadPoolExecutor(
			NUMBER_OF_CORES, MAX_OF_CORES, KEEP_ALIVE_TIME,
			KEEP_ALIVE_TIME_UNIT, sGetJsonPoolWorkQueue);

	public static ExecutorService download_pool = new ThreadPoolExecutor(
			NUMBER_OF_CORES, MAX_OF_CORES, KEEP_ALIVE_TIME,
			KEEP_ALIVE_TIME_UNIT, sDownloadPoolWorkQueue);

	/**
	 * Runs submitted tasks one at a time, in the order they were submitted.
	 */
	public static ExecutorService single_pool = Executors
			.newSingleThreadExecutor();

	/**
	 * @param request_code
	 *            请求标识
	 * @param url
	 *            下载的文件路径
	 * @param filePath
	 *            下载保存的文件的路径
	 * @param listener
	 *            下载的回调接口
	 */
	public static void getFileFromHttp(final long request_code, final String url,
			final String filePath, final FileDownloadListener listener) {

		// An empty or null url fails at once on the caller's thread, and no task is queued.
		if (TextUtils.isEmpty(url)) {
			if (listener != null) {
				listener.onDownLoadFileFinish(request_code,
						FileDownloadListener.State.fail);
			}
			return;
		}

		String tmp_url = url.trim();

		String temp_url;
		try {
			int last_index = tmp_url.lastIndexOf("/");
			String file_name = tmp_url.substring(last_index + 1, tmp_url.length());
			file_name = Uri.encode(file_name, "US-ASCII");
			temp_url = tmp_url.substring(0, last_index) + "/" + file_name;
		} catch (Exception e) {
			if (listener != null) {
				listener.onDownLoadFileFinish(request_code,
						FileDownloadListener.State.fail);
			}
			return;
		}

		final String downloadUrl = temp_url;
		MyLog.d("网络功能", "下载文件：" + downloadUrl + "," + "下载位置：" + filePath);

		// Writing to a temporary name means a partial download never sits at filePath.
		final String file_name_tmp = filePath + ".tmp";

		download_pool.execute(new Runnable() {
			public void run() {
				File file = new File(file_name_tmp);
				HttpURLConnection url_connection = null;
				InputStream is = null;
				FileOutputStream fos = null;
				try {

					// A path with no parent makes new File(null) throw, and the catch below
					// reports fail.
					String parent = file.getParent();
					File file_parent = new File(parent);
					if (!file_parent.exists()) {
						file_parent.mkdirs();
					}

					// Removes a leftover temporary file from an earlier attempt before the new
					// write.
					if (file.exists()) {
						FileTools.DeleteFile(file);
					}

					url_connection = getHttpURLConnectionByUrl(downloadUrl);
					url_connection.setConnectTimeout(5000);// 设置超时
					url_connection.connect();

					int response_code = url_connection.getResponseCode();// 返回值
					// Only an exact 200 counts as success; every other code, redirects included,
					// is reported as connect_fail.
					if (response_code == 200) {
						// 文件总长度
						double file_length = url_connection
								.getContentLength();
						if (listener != null) {
							listener.onGetFileLenth(request_code,
									file_length);
						}

						is = url_connection.getInputStream();// 获取文件的流

						file.createNewFile();
						fos = new FileOutputStream(file);

						// Kept as double so the percentage is computed in floating point; for
						// example, 5120 of 20480 bytes gives 25.0.
						double read_file_length = 0;
						int len = 0;

						byte[] buffer = new byte[10240];

						// The stop flag is checked before each read, so a stop takes effect
						// between 10240-byte buffers. It applies only when the flag holds this
						// request's own code.
						while (stop_down_load_request_code != request_code
								&& (len = is.read(buffer)) != -1) {

							read_file_length += len;
							if (listener != null) {
								double progress = (read_file_length * 100)
										/ file_length;
								listener.onReportProgress(request_code,
										progress);
							}

							fos.write(buffer, 0, len);
						}
						// Both streams are closed before the temporary file is deleted or renamed,
						// and the finally block's quiet close then does nothing harmful.
						is.close();
						fos.close();

						// 下载停止，删除缓存文件
						if (stop_down_load_request_code == request_code) {

							if (file.exists()) {
								FileTools.DeleteFile(file);
							}
							if (listener != null) {
								listener.onStopDownloadFile(
										request_code,
										FileDownloadListener.State.success);
							}
							// Clearing the flag lets doStopFileDownLoad accept the next stop
							// request.
							stop_down_load_request_code = STOP_FINISH_CODE;
						} else {
							// An existing target file is deleted first so the renamed temporary
							// file can take its place.
							File need_file = new File(filePath);
							if (need_file.exists()) {
								FileTools.DeleteFile(need_file);
							}
							boolean renamed = file.renameTo(need_file);
							if (listener != null) {
								listener.onDownLoadFileFinish(
										request_code,
										renamed ? FileDownloadListener.State.success
												: FileDownloadListener.State.fail);
							}// 文件下载结束
						}

					} else {
						if (file.exists()) {
							FileTools.DeleteFile(file);
						}
						if (listener != null) {
							listener.onDownLoadFileFinish(request_code,
									FileDownloadListener.State.connect_fail);
						}// 连接返回码错误，文件下载失败
					}
				} catch (Exception e) {
					if (file.exists()) {
						FileTools.DeleteFile(file);
					}
					if (listener != null) {
						listener.onDownLoadFileFinish(request_code,
								FileDownloadListener.State.fail);
					}// 出现异常，文件下载失败
				} finally {
					closeQuietly(is);
					closeQuietly(fos);
					if (url_connection != null) {
						url_connection.disconnect();
					}
				}
			}
		});
	}

	/**
	 * Returns null when the URL is malformed or opening fails, so callers must handle a null
	 * connection. The "https" prefix test is case-sensitive.
	 */
	public static HttpURLConnection getHttpURLConnectionByUrl(String httpUrl) {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(httpUrl);
			if (httpUrl.startsWith("https")) {
				connection = (HttpsURLConnection) url.openConnection();
			} else {
				connection = (HttpURLConnection) url.openConnection();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return connection;
	}

	// 停止下载
	public static void doStopFileDownLoad(long requestCode) {
		// A stop is recorded only when none is pending. The code stays set until a download with
		// that request code sees it, and any later stop request is ignored until then.
		if (stop_down_load_request_code == STOP_FINISH_CODE) {
			stop_down_load_request_code = requestCode;
		}
	}

	/**
	 * Starts a new thread per call rather than using a pool, and the listener is called on that
	 * thread. An updateType of 0 selects the APK URL, and any other value selects the firmware
	 * URL. iUpdateListener must not be null, since it is called on every path.
	 */
	public static void doCheckUpdate(final int updateType,
			final IUpdateListener iUpdateListener) {

		new Thread(new Runnable() {
			public void run() {
				String update_url = HttpUtil.FIRMWARE_UPDATE_URL;
				if (updateType == 0) {
					update_url = HttpUtil.APK_UPDATE_URL;
				}
				HttpURLConnection conn = null;
				InputStream is = null;
				try {
					conn = getHttpURLConnectionByUrl(update_url);
					conn.setConnectTimeout(5000);// 设置超时
					conn.connect();

					if (conn.getResponseCode() == 200) {

						is = conn.getInputStream();

						// A parse failure is thrown into the generic catch below and reported as
						// false with a null result.
						UpdateInfo result = parseXml(is);

						is.close();// 关闭流
						conn.disconnect();
						iUpdateListener.onRequestUpdateFinish(true,
								updateType, result);
					} else {
						iUpdateListener.onRequestUpdateFinish(false,
								updateType, null);
					}
				} catch (FileNotFoundException e) {
					MyLog.e(TAG, "FileNotFoundException = " + e.getMessage());
					iUpdateListener.onRequestUpdateFinish(false, updateType,
							null);
				} catch (IOException e) {
					MyLog.e(TAG, "IOException = " + e.getMessage());
					iUpdateListener.onRequestUpdateFinish(false, updateType,
							null);
				} catch (Exception e) {
					MyLog.e(TAG, "Exception = " + e.getMessage());
					iUpdateListener.onRequestUpdateFinish(false, updateType,
							null);
				} finally {
					closeQuietly(is);
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();

	}

	/**
	 * Accepts null, so it can be called in a finally block whether or not the stream was ever
	 * opened.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// 忽略关闭异常
			}
		}
	}

	/**
	 * succeed is true only for a 200 response whose XML parsed; result is null whenever succeed is
	 * false.
	 */
	public interface IUpdateListener {

		void onRequestUpdateFinish(boolean succeed, int updateType,
				UpdateInfo result);
	}

	/*
	 * * xml
	 * 
	 * <update> <versionCode>10</versionCode>
	 * <versionName>v1.0</versionName> <updateMsg></updateMsg> <url>get_url + name</url>
	 * <foreUpdate>no</foreUpdate> <urlMd5>todo1</urlMd5> <bz>todo2</bz>
	 * </update>
	 */
	private static UpdateInfo parseXml(InputStream is) throws Exception {
		// Reads only direct child elements of the root and ignores unknown tags. A missing tag
		// leaves that field at UpdateInfo's default, and a repeated tag keeps the last value. Text
		// is stored untrimmed.
		UpdateInfo info = new UpdateInfo();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// 不解析外部实体
		dbf.setExpandEntityReferences(false);
		// DOCTYPEs and external entities are disabled where the parser supports these features. If
		// it rejects one, parsing goes ahead with the parser's defaults.
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// 解析器不支持这些特性
		}
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(is);
		Element element = doc.getDocumentElement();
		NodeList nodeList = element.getChildNodes();
		
        for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element2 = (Element) node;
				if ("versionCode".equals(element2.getNodeName())) {
					info.setVersionCode(element2.getTextContent());
				} else if ("versionName".equals(element2.getNodeName())) {
					info.setVersionName(element2.getTextContent());
				} else if ("updateMsg".equals(element2.getNodeName())) {
					info.setUpdateMsg(element2.getTextContent());
				} else if ("url".equals(element2.getNodeName())) {
					info.setUrl(element2.getTextContent());
				} else if ("foreUpdate".equals(element2.getNodeName())) {
					info.setForeUpdate(element2.getTextContent());
				} else if ("urlMd5".equals(element2.getNodeName())) {
					info.setUrlMd5(element2.getTextContent());
				} else if ("bz".equals(element2.getNodeName())) {
					info.setBz(element2.getTextContent());
				}
			}
		}
		return info;
	}
}
