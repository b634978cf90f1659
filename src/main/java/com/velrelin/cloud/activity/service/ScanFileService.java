/*
 * Scans an SMB directory tree for files of one category, streams each directory's matches to a
 * ResultReceiver and replaces that category's stored rows directory by directory. onHandleIntent
 * maps the category string to a FileCategory, picks a file filter and calls loadFile recursively.
 * loadFile prefers a .filelist in each directory; when none exists it calls filelistUpdate with
 * the path and lists the share directly. The cached pattern field is shared by every isCompile
 * call of one intent and cleared in onFinish, so each intent compiles the pattern for its own
 * category. Messages go out in order: START, then one PROGRESS per non-empty directory, then
 * FINISH.
 */
package com.velrelin.cloud.activity.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.velrelin.cloud.activity.FileCategoryHelper.FileCategory;
import com.velrelin.cloud.activity.SharedPreferencesHelper;
import com.velrelin.cloud.activity.SmbBuilder;
import com.velrelin.cloud.dao.FileInfoDao;
import com.velrelin.cloud.filter.CategoryFileFilter;
import com.velrelin.cloud.filter.DirFileFilter;
import com.velrelin.cloud.http.HttpConnection;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.model.FileInfo;
import com.velrelin.cloud.value.CustomizeInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Pattern;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;
import jcifs.smb.SmbFileInputStream;

import org.apache.http.Header;

/**
 * 需要独立的<br>
 * 服务，走耗时函数不被中断.<br>
 * 根据 url + category 展示数据库文件信息，并实现进度接口
 */
public class ScanFileService extends IntentService {

	private final static String TAG = "ScanFileService";

	/** 进度接口返回-开始 */
	public static final int SCAN_START = 8343;
	/** 进度接口返回-单个目录 */
	public static final int SCAN_PROGRESS = 8344;
	/** 进度接口返回-结束 */
	public static final int SCAN_FINISH = 8345;

	/** 扫描路径 */
	public static final String SCAN_URL = "url";
	/** 设备 */
	public static final String SCAN_DEVICE = "device";
	/** 类型 */
	public static final String SCAN_CATEGORY = "category";
	/** 扫描目录 */
	public static final String SCAN_DIR = "dir";
	/** 扫描到的列表 */
	public static final String SCAN_LIST = "list";
	/** 是否是下拉刷新 */
	public static final String SCAN_PULL_REFRESH = "PullToRefresh";
	/** 接口 */
	public static final String SCAN_RECEIVER = "receiver";

	private FileInfoDao fileInfoDao;
	/**
	 * Compiled lazily by isCompile for the current intent's category and reset to null in
	 * onFinish. It stays null for Custom, which matches through info instead.
	 */
	private Pattern pattern;

	/**
	 * Custom extension settings, loaded once from shared preferences and then kept for the life of
	 * the service instance.
	 */
	private CustomizeInfo info;

	private String IMAGE_REGEX = "(?i).+?\\."
			+ "(JPEG|jpeg" + "|JPG|jpg" + "|GIF|gif" + "|BMP|bmp" + "|PNG|png"
			+ ")$";

	private String DOC_REGEX = "(?i).+?\\."
			+ "(TXT|txt" + "|RTF|rtf" + "|EPUB|epub" + "|MOBI|mobi"
			+ "|PDF|pdf" + "|DOC|doc" + "|DOCX|docx" + "|DOT|dot"
			+ "|XLS|xls" + "|XLSX|xlsx" + "|XLT|xlt" + "|PPT|ppt"
			+ "|PPTX|pptx" + "|POT|pot" + "|PPS|pps" + ")$";

	private String AUDIO_REGEX = "(?i).+?\\." + "(FLAC|flac"
			+ "|APE|ape" + "|mp3|MP3" + ")$";

	private String VIDEO_REGEX = "(?i).+?\\." + "(mp4|MP4"
			+ "|rmvb|RMVB" + "|mkv|MKV" + "|avi|AVI" + "|mov|MOV" + "|divx|DIVX"
			+ "|mpeg|MPEG" + "|mov|MOV" + "|flv|FLV"
			+ "|wmv|WMV" + ")$";

	/**
	 * APK_REGEX is used only when the requested category is Apk.
	 */
	private String APK_REGEX = "(?i).+?\\." + "(apk|APK)$";

	/**
	 * 方法说明:拉起服务
	 * 
	 * @param context
	 *            context
	 * @param device
	 *            device 设备码
	 * @param url
	 *            url 扫描路径
	 * @param category
	 *            category 类型
	 * @param isPullRefresh
	 *            isPullRefresh 是否是下拉刷新
	 * @param receiver
	 *            receiver 返回进度信息 void
	 * @Title: startService
	 */
	public static void startService(Context context, String device,
			String url, String category, boolean isPullRefresh,
			ResultReceiver receiver) {
		Intent intent = new Intent(context, ScanFileService.class);
		intent.putExtra(SCAN_URL, url);
		intent.putExtra(SCAN_DEVICE, device);
		// The category is sent as a string; onHandleIntent maps it back through getCategory.
		intent.putExtra(SCAN_CATEGORY, category.toString());
		intent.putExtra(SCAN_PULL_REFRESH, isPullRefresh);
		intent.putExtra(SCAN_RECEIVER, receiver);
		context.startService(intent);
	}

	public static void stopService(Context context) {
		Intent intent = new Intent(context, ScanFileService.class);
		context.stopService(intent);
	}

	public ScanFileService() {
		super(TAG);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		MyLog.d(TAG, "ScanService onCreate >>> ");
		fileInfoDao = new FileInfoDao(getApplicationContext());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MyLog.d(TAG, "ScanService onDestroy >>> ");
		if (fileInfoDao != null) {
			fileInfoDao.closeDb();
			fileInfoDao = null;
		}
	}

	/**
	 * Exceptions are only printed, and no error code exists here, so a failed scan ends with the
	 * same FINISH as a successful one. An unknown category yields null, so only START and FINISH
	 * are sent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String url = intent.getStringExtra(SCAN_URL);// 扫描路径
		String device = intent.getStringExtra(SCAN_DEVICE);// 设备码
		String category = intent.getStringExtra(SCAN_CATEGORY);// 类型
		boolean isPullRefresh = intent.getBooleanExtra(
				SCAN_PULL_REFRESH, false);// 是否下拉刷新
		ResultReceiver receiver = intent.getParcelableExtra(SCAN_RECEIVER);// 进度接口

		MyLog.d(TAG, "-onHandleIntent-url = " + url
				+ "  isPullRefresh = " + isPullRefresh + "   category = "
				+ category);
		try {
			onStart(receiver, category);
			FileCategory c = getCategory(category);
			if (c != null) {
				// CategoryFileFilter has no rule for Custom: its files match the saved extensions.
				SmbFileFilter filter = c != FileCategory.Custom ? new CategoryFileFilter(c) : new SmbFileFilter() {
					// Hidden entries are rejected. Directories pass so the recursion can reach
					// deeper matching files.
					public boolean accept(SmbFile f) throws SmbException {
						return !f.isHidden() && (f.isDirectory() || isCompile(c, f.getName()));
					}
				};
				// A separator is appended so the root is addressed as a directory.
				SmbFile smbFile = SmbBuilder.getSmbFile(url + File.separator);
				if (smbFile.isDirectory()) {
					loadFile(receiver, isPullRefresh, device, c, smbFile,
							filter);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			onFinish(receiver, isPullRefresh, category);
		}
	}

	/**
	 * Compares the string with each enum value's toString. A null or unrecognised string returns
	 * null.
	 */
	private FileCategory getCategory(String category) {
		if (FileCategory.Apk.toString().equals(category)) {
			return FileCategory.Apk;
		} else if (FileCategory.Doc.toString().equals(category)) {
			return FileCategory.Doc;
		} else if (FileCategory.Video.toString().equals(category)) {
			return FileCategory.Video;
		} else if (FileCategory.Picture.toString().equals(category)) {
			return FileCategory.Picture;
		} else if (FileCategory.Music.toString().equals(category)) {
			return FileCategory.Music;
		} else if (FileCategory.Custom.toString().equals(category)) {
			return FileCategory.Custom;
		}
		return null;
	}

	/**
	 * 方法说明:加载文件 符合查询条件 (类型，关键字)，一次加载到内存
	 * 
	 * @param receiver
	 *            receiver
	 * @param isPullRefresh
	 *            isPullRefresh
	 * @param device
	 *            device
	 * @param category
	 *            category
	 * @param file
	 *            file
	 * @param filter
	 *            filter
	 * @throws Exception
	 *             void
	 * @Title: loadFile
	 */
	private void loadFile(ResultReceiver receiver, boolean isPullRefresh, String device,
			FileCategory category, SmbFile file, SmbFileFilter filter)
			throws Exception {
		// Describes the directory itself; it travels with its matches in the PROGRESS bundle.
		FileInfo dir = FileInfo.getFileInfo(file);
		String path = file.getPath();
		ArrayList<FileInfo> files = new ArrayList<FileInfo>();
		String strFileName = path + File.separator + ".filelist";
		SmbFile smbFile = SmbBuilder.getCustomSmbFile(strFileName);
		if (smbFile.exists() && smbFile.isFile()) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(
						new SmbFileInputStream(smbFile), "UTF-8"));
			} catch (Exception e) {
				MyLog.d(TAG,
						"reader exception = " + e.getMessage());
			}
			if (reader != null) {
				String line = null;
				try {
					while ((line = reader.readLine()) != null) {
						FileInfo file_info = FileInfo.getFileInfo(path, line);
						// List entries are kept only if they are files whose names match the
						// category. For example, with Music, "song.flac" is kept and "cover.jpg"
						// is dropped.
						if (file_info != null && !file_info.isDir) {
							if (isCompile(category, file_info.fileName)) {
								files.add(file_info);
							}
						}
					}
				} finally {
					reader.close();
				}
			}
		} else {
			// With no list file, filelistUpdate is called and the scan goes on by listing the
			// share in this same run.
			filelistUpdate(path);
		}

		// 列表文件已给出匹配文件时只需遍历子目录
		boolean hasListedFiles = !files.isEmpty();
		// If the list gave matches, only subdirectories are listed. If it gave none (missing,
		// unreadable or no matching lines), the category filter also lists files, so an unhelpful
		// list falls back to the live listing.
		SmbFile[] lstFile = file.listFiles(hasListedFiles ? new DirFileFilter()
				: filter);
		for (SmbFile child : lstFile) {
			if (child.isDirectory()) {
				// Each level of the recursion receives the same filter.
				loadFile(receiver, isPullRefresh, device, category, child, filter);
			} else {
				if (!hasListedFiles) {
					FileInfo fileinfo = FileInfo.getFileInfo(child);
					if (fileinfo != null) {
						files.add(fileinfo);
					}
				}
			}
		}

		// Empty directories send no PROGRESS. Progress is sent before the save, and child
		// directories are reported before their parent because the recursion runs first.
		if (!files.isEmpty()) {
			updateProgress(receiver, isPullRefresh, dir, files, category.toString());
			saveFiles(device, category, path, files);
		}
	}

	/**
	 * 方法说明:保存文件-单个类型
	 * 
	 * @param device
	 * @param category
	 * @param strPath
	 * @param files
	 *            void
	 * @Title: saveFiles
	 */
	private void saveFiles(String device, FileCategory category, String strPath,
			ArrayList<FileInfo> files) {
		// Deleting before inserting makes a rescan replace this directory's category rows instead
		// of duplicating them.
		fileInfoDao.delete(device, category, strPath);
		fileInfoDao.addInfos(device, category, files);
	}

	/**
	 * 方法说明:更新进度
	 * 每查到到一个目录调用一次
	 * 
	 * @param receiver
	 *            receiver
	 * @param isPullRefresh
	 *            isPullRefresh
	 * @param dir
	 *            dir
	 * @param files
	 *            files
	 * @param category
	 *            category void
	 * @Title: updateProgress
	 */
	private void updateProgress(ResultReceiver receiver, boolean isPullRefresh, FileInfo dir,
			ArrayList<FileInfo> files, String category) {
		MyLog.v(TAG,
				"ScanService updateProgress >>> " + category);
		Bundle bundle = new Bundle();
		bundle.putString(SCAN_CATEGORY, category);
		bundle.putBoolean(SCAN_PULL_REFRESH, isPullRefresh);
		// The directory info and its match list are put into the bundle as Serializable under
		// SCAN_DIR and SCAN_LIST.
		bundle.putSerializable(SCAN_DIR, dir);
		bundle.putSerializable(SCAN_LIST, files);
		receiver.send(SCAN_PROGRESS, bundle);
	}

	/**
	 * 方法说明:结束
	 * 
	 * @param receiver
	 *            receiver
	 * @param isPullRefresh
	 *            isPullRefresh void
	 * @Title: onFinish
	 */
	private void onFinish(ResultReceiver receiver, boolean isPullRefresh, String category) {
		MyLog.v(TAG,
				"ScanService onFinish >>> " + category);
		// Clearing the cached pattern lets the next intent, which may ask for another category,
		// compile its own pattern; otherwise the first category's pattern would keep being used.
		pattern = null;
		Bundle bundle = new Bundle();
		bundle.putString(SCAN_CATEGORY, category);
		bundle.putBoolean(SCAN_PULL_REFRESH, isPullRefresh);
		receiver.send(SCAN_FINISH, bundle);
	}

	/**
	 * 方法说明:开始
	 * 
	 * @param receiver
	 *            receiver void
	 * @Title: onStart
	 */
	private void onStart(ResultReceiver receiver, String category) {
		MyLog.v(TAG,
				"ScanService onStart >>> " + category);
		Bundle bundle = new Bundle();
		bundle.putString(SCAN_CATEGORY, category);
		receiver.send(SCAN_START, bundle);
	}

	/**
	 * 方法说明:匹配文件类型
	 * 
	 * @param category
	 * @param fileName
	 * @return boolean
	 * @Title: isCompile
	 */
	@SuppressLint("DefaultLocale")
	private boolean isCompile(FileCategory category, String fileName) {
		// For Custom, pattern stays null, so every call asks info.isCompile, and a null info gives
		// false. For other categories the first call compiles and caches the pattern; for example,
		// Apk compiles APK_REGEX, and "App.APK" lowercased to "app.apk" matches.
		boolean result = false;
		if (pattern == null) {
			switch (category) {
			case Picture: {
				pattern = Pattern.compile(IMAGE_REGEX);
				break;
			}
			case Doc: {
				pattern = Pattern.compile(DOC_REGEX);
				break;
			}
			case Music: {
				pattern = Pattern.compile(AUDIO_REGEX);
				break;
			}
			case Video: {
				pattern = Pattern.compile(VIDEO_REGEX);
				break;
			}
			case Apk: {
				pattern = Pattern.compile(APK_REGEX);
				break;
			}
			case Custom: {
				if (info == null) {
					info = SharedPreferencesHelper
							.getCustomizeInfo(getApplicationContext());
				}
				if (info != null) {
					result = info.isCompile(fileName);
				}
				break;
			}
			}
		}
		return pattern != null ? pattern.matcher(fileName.toLowerCase()).find()
				: result;
	}

	/**
	 * Errors from building the path or sending the request are logged and swallowed, so the scan
	 * keeps going. The HTTP response is only logged.
	 */
	protected void filelistUpdate(String filePath) {
		try {
			// Drops one trailing slash before SmbBuilder.getAbsolutePath converts the path; for
			// example, "dir/sub/" becomes "dir/sub".
			if (filePath.endsWith("/")) {
				filePath = filePath.substring(0, filePath.length() - 1);
			}

			String path = SmbBuilder.getAbsolutePath(filePath);
			String tmp = "filelistUpdate path = " + path + " filePath = "
					+ filePath;
			MyLog.d(TAG, tmp);
			HttpConnection.filelistUpdate(this, path,
					new AsyncHttpResponseHandler() {
						@SuppressLint("UseValueOf")
						@Override
						public void onSuccess(int statusCode,
								Header[] headers, byte[] responseBody) {
							MyLog.d(TAG,
									"onSuccess, ");
						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers,
								byte[] errorResponse, Throwable e) {
							MyLog.d(TAG,
									"onFailure, statusCode:" + statusCode + " "
											+ e.getMessage());
						}

						@Override
						public void onFinish() {
							super.onFinish();
						}
					});
		} catch (Exception e) {
			MyLog.e(TAG,
					"filelistUpdate = " + e.getMessage());
		}
	}
}
