/*
 * Walks an SMB directory tree from a given URL and rewrites the stored file index for one device,
 * reporting start, error and finish codes through a ResultReceiver. Each intent runs
 * onHandleIntent on the IntentService worker thread, which resolves the root and calls loadFile
 * recursively. Every directory that yields entries is passed to saveFiles, which replaces that
 * directory's rows and then its per-category rows through saveFilesWithCategory. The FileInfoDao
 * field is opened in onCreate and closed in onDestroy, so saves are only valid between those two
 * calls.
 */
package com.velrelin.cloud.activity.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.util.ArrayMap;

import com.velrelin.cloud.activity.FileCategoryHelper.FileCategory;
import com.velrelin.cloud.activity.SmbBuilder;
import com.velrelin.cloud.dao.FileInfoDao;
import com.velrelin.cloud.filter.DirFileFilter;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.model.FileInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

/**
 * 需要独立的<br>
 * 服务，走耗时函数不被中断.<br>
 * 根据 url 保存数据库文件信息，并实现进度接口
 */
public class ScanAllFileService extends IntentService {
	
	/**进度接口返回-开始*/
	public static final int SCAN_START = 18000;
	/**进度接口返回-异常*/
	public static final int SCAN_ERROR = 18001;
	/**进度接口返回-结束*/
	public static final int SCAN_FINISH = 18002;
	
	/**扫描路径*/
	public static final String SCAN_URL = "url";
	/**设备*/
	public static final String SCAN_DEVICE = "device";
	/**接口*/
	public static final String SCAN_RECEIVER = "receiver_all";
	
	static final String TAG_LOG = "ScanAllFileService";
	
	/**
	 * Created in onCreate and set to null in onDestroy; every save in this service goes through
	 * it.
	 */
	private FileInfoDao fileInfoDao;
	
	/**
	 * Each extension pattern needs a dot and one listed extension at the very end of the name, so
	 * "a.mp3.txt" counts as a document, not audio. The (?i) flag already makes matching
	 * case-insensitive.
	 */
	private String IMAGE_REGEX = "(?i).+?\\."
			+ "(JPEG|jpeg"
			+ "|JPG|jpg"
			+ "|GIF|gif"
			+ "|BMP|bmp"
			+ "|PNG|png"
			+ ")$";
	
	private String DOC_REGEX = "(?i).+?\\."
			+ "(TXT|txt"
			+ "|RTF|rtf"
			+ "|EPUB|epub"
			+ "|MOBI|mobi"
			+ "|PDF|pdf"
			+ "|DOC|doc"
			+ "|DOCX|docx"
			+ "|DOT|dot"
			+ "|XLS|xls"
			+ "|XLSX|xlsx"
			+ "|XLT|xlt"
			+ "|PPT|ppt"
			+ "|PPTX|pptx"
			+ "|POT|pot"
			+ "|PPS|pps"
			+ ")$";
	
	private String AUDIO_REGEX = "(?i).+?\\."
			+ "(FLAC|flac"
			+ "|APE|ape"
			+ "|mp3|MP3"
			+ ")$";
	
	private String VIDEO_REGEX = "(?i).+?\\."
			+ "(mp4|MP4"
			+ "|rmvb|RMVB"
			+ "|mkv|MKV"
			+ "|avi|AVI"
			+ "|mov|MOV"
			+ "|divx|DIVX"
			+ "|mpeg|MPEG"
			+ "|mov|MOV"
			+ "|flv|FLV"
			+ "|wmv|WMV"
			+ ")$";


	/**
	 * 拉起服务
	 * 
	 * @param context
	 * @param device
	 *            设备码
	 * @param url
	 *            扫描路径
	 * @param receiver
	 *            返回进度信息
	 */
	public static void startService(Context context, String device, String url,
			ResultReceiver receiver) {
		// The receiver travels as a parcelable extra; onHandleIntent sends each progress code to
		// it, so callers are expected to pass one.
		Intent intent = new Intent(context, ScanAllFileService.class);
		intent.putExtra(SCAN_URL, url);
		intent.putExtra(SCAN_DEVICE, device);
		intent.putExtra(SCAN_RECEIVER, receiver);
		context.startService(intent);
	}

	public static void stopService(Context context) {
		Intent intent = new Intent(context, ScanAllFileService.class);
		context.stopService(intent);
	}

	public ScanAllFileService() {
		super(TAG_LOG);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		MyLog.v(TAG_LOG,
				TAG_LOG + " onCreate >>> ");
		fileInfoDao = new FileInfoDao(getApplicationContext());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		MyLog.v(TAG_LOG,
				TAG_LOG + " onDestroy >>> ");
		if (fileInfoDao != null) {
			fileInfoDao.closeDb();
			fileInfoDao = null;
		}
	}

	/**
	 * SCAN_START is sent first and SCAN_FINISH last. A thrown exception sends SCAN_ERROR in
	 * between, so a failed scan reports ERROR followed by FINISH. A root that is not a directory
	 * is skipped silently and still reports START and FINISH.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String url = intent.getStringExtra(SCAN_URL);// 扫描路径
		String device = intent.getStringExtra(SCAN_DEVICE);// 设备码
		ResultReceiver receiver = intent.getParcelableExtra(SCAN_RECEIVER);// 进度接口
		try {
			onStart(receiver);
			// A separator is appended so the root is addressed as a directory.
			SmbFile smbFile = SmbBuilder.getSmbFile(url + File.separator);
			if (smbFile.isDirectory()) {
				loadFile(receiver, device, smbFile);
			}
		} catch (Exception e) {
			e.printStackTrace();
			onError(receiver);
		} finally {
			onFinish(receiver);
		}
	}
	
	/**
	 * 方法说明:加载文件
	 * 符合查询条件 (类型，关键字)，一次加载到内存
	 * 
	 * @param receiver
	 * @param device
	 * @param file
	 * @throws Exception
	 *             void
	 * @Title: loadFile
	 */
	private void loadFile(ResultReceiver receiver, String device, SmbFile file)
			throws Exception {
		String path = file.getPath();
		boolean isFileListExist = false;
		ArrayList<FileInfo> files = new ArrayList<FileInfo>();
		// A readable .filelist inside the directory replaces the share listing as the source of
		// this directory's file entries.
		String strFileName = path + File.separator + ".filelist";
		SmbFile smbFile = SmbBuilder.getCustomSmbFile(strFileName);
		if (smbFile.exists() && smbFile.isFile()) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(
						new SmbFileInputStream(smbFile), "UTF-8"));
			} catch (Exception e) {
				MyLog.d(TAG_LOG,
						"reader exception = " + e.getMessage());
			}
			// If opening the stream failed, reader stays null and isFileListExist stays false, so
			// this directory's files are collected from the live listing instead.
			if (reader != null) {
				String line = null;
				try {
					while ((line = reader.readLine()) != null) {
						// Lines that getFileInfo turns into null are skipped.
						FileInfo file_info = FileInfo.getFileInfo(path, line);
						if (file_info != null) {
							files.add(file_info);
						}
					}
				} finally {
					reader.close();
				}
				isFileListExist = true;
			}
		}

		// Subdirectories are always recursed, even when a list file exists; the list only replaces
		// this directory's direct file entries.
		SmbFile[] lstFile = file.listFiles(new DirFileFilter());
		for (SmbFile child : lstFile) {
			if (child.isDirectory()) {
				loadFile(receiver, device, child);
			} else {
				if (!isFileListExist) {
					FileInfo fileinfo = FileInfo.getFileInfo(child);
					if (fileinfo != null) {
						files.add(fileinfo);
					}
				}
			}
		}

		// Saving happens after recursion returns, so subdirectories are stored before their
		// parent. A directory with no collected entries leaves its existing rows untouched.
		if (!files.isEmpty()) {
			saveFiles(device, path, files);
		}
	}
	
	/**
	 * 方法说明:保存文件-全部
	 * 
	 * @param device
	 *            device
	 * @param strPath
	 *            strPath
	 * @param files
	 *            files void
	 * @Title: saveFiles
	 */
	private void saveFiles(String device, String strPath,
			ArrayList<FileInfo> files) {
		MyLog.v(TAG_LOG,
				TAG_LOG + " saveFiles >>> ");
		// Deleting before inserting makes each save replace this device's rows for the directory
		// instead of adding duplicates on a rescan.
		fileInfoDao.delete(device, strPath);
		fileInfoDao.addInfos(device, strPath, files);
		saveFilesWithCategory(device, strPath, files);
	}
	
	/**
	 * 方法说明:保存文件-分类型
	 * 
	 * @param device
	 * @param strPath
	 * @param files
	 *            void
	 * @Title: saveFilesWithCategory
	 */
	private void saveFilesWithCategory(String device, String strPath, ArrayList<FileInfo> files) {
		// Groups non-directory entries by category; names that match no pattern are left out of
		// the category tables. The order in which categories are saved follows ArrayMap iteration.
		ArrayMap<FileCategory, List<FileInfo>> map = new ArrayMap<FileCategory, List<FileInfo>>();
		for (FileInfo item : files) {
			if (item.isDir) {
				continue;
			}
			FileCategory category = getCategory(item.fileName);
			if (category != null) {
				List<FileInfo> list = map.get(category);
				if (list == null) {
					list = new ArrayList<FileInfo>();
					map.put(category, list);
				}
				list.add(item);
			}
		}
		
		if (!map.isEmpty()) {
			Set<Entry<FileCategory, List<FileInfo>>> set = map.entrySet();
			for (Entry<FileCategory, List<FileInfo>> entry : set) {
				FileCategory category = entry.getKey();
				List<FileInfo> list = entry.getValue();
				saveFiles(device, category, strPath, list);
			}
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
	private void saveFiles(String device, FileCategory category, String strPath, List<FileInfo> files) {
		// Replaces this device's rows for the category under this path.
		fileInfoDao.delete(device, category, strPath);
		fileInfoDao.addInfos(device, category, files);
	}
	
	/**
	 * 方法说明:结束
	 * 
	 * @param receiver
	 *            receiver void
	 * @Title: onFinish
	 */
	private void onFinish(ResultReceiver receiver) {
		MyLog.v(TAG_LOG,
				TAG_LOG + " onFinish >>> ");
		Bundle bundle = new Bundle();
		receiver.send(SCAN_FINISH, bundle);
	}
	
	/**
	 * 方法说明:异常
	 * 
	 * @param receiver
	 *            receiver void
	 * @Title: onError
	 */
	private void onError(ResultReceiver receiver) {
		MyLog.v(TAG_LOG,
				TAG_LOG + " onError >>> ");
		Bundle bundle = new Bundle();
		receiver.send(SCAN_ERROR, bundle);
	}
	
	/**
	 * 方法说明:开始
	 * 
	 * @param receiver
	 *            receiver void
	 * @Title: onStart
	 */
	private void onStart(ResultReceiver receiver) {
		MyLog.v(TAG_LOG,
				TAG_LOG + " onStart >>> ");
		Bundle bundle = new Bundle();
		receiver.send(SCAN_START, bundle);
	}
	
	/**
	 * Checks run in the order Picture, Doc, Music, Video, and the first match wins. Any other
	 * name, for example "setup.apk", returns null and is not categorised.
	 */
	private FileCategory getCategory(String fileName) {
		if (isCompile(IMAGE_REGEX, fileName)) {
			return FileCategory.Picture;
		}
		if (isCompile(DOC_REGEX, fileName)) {
			return FileCategory.Doc;
		}
		if (isCompile(AUDIO_REGEX, fileName)) {
			return FileCategory.Music;
		}
		if (isCompile(VIDEO_REGEX, fileName)) {
			return FileCategory.Video;
		}
		return null;
	}
	
	/**
	 * The regex is compiled on every call. For example, "Photo.JPG" is lowercased to "photo.jpg",
	 * and find() reports a match against IMAGE_REGEX.
	 */
	private boolean isCompile(String regex, String fileName) {
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(fileName.toLowerCase());
		return matcher.find();
	}
}
