/*
 * Carries out file operations on local storage and on SMB shares reached through jcifs, with
 * LocalFileServiceImpl doing the per-file work. copy, move, transfer and delete snapshot the
 * selection, return true at once, and process entries on a background task; directory recursion
 * happens here, one file at a time going to fileService. copy and transfer also show a
 * FileProcessDialog and attach a FileOperationInfoDao to fileService for the batch. When a batch
 * ends the working list is cleared and progressListener.onFileChanged receives the external
 * storage root and the affected paths.
 */
package com.velrelin.cloud.service;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.velrelin.cloud.activity.SmbBuilder;
import com.velrelin.cloud.dao.FileOperationInfoDao;
import com.velrelin.cloud.io.LocalFileServiceImpl;
import com.velrelin.cloud.listener.IOperationProgressListener;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.model.FileInfo;
import com.velrelin.cloud.ui.FileProcessDialog;
import com.velrelin.cloud.util.FileUtils;
import com.velrelin.cloud.util.StringUtils;

import java.io.File;
import java.util.ArrayList;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFilenameFilter;

public class LocalFileOperationServiceImpl extends FileOperationServiceImpl {
	static final String TAG = "LocalFileOperationServiceImpl";
	public LocalFileOperationServiceImpl(Context context, IOperationProgressListener progressListener) {
		this.context = context;
		this.progressListener = progressListener;
		fileService = new LocalFileServiceImpl();
	}

	/**
	 * Renames by moving the path within its own parent, e.g. /sdcard/a/x.txt with newName y.txt
	 * moves to /sdcard/a/y.txt. On success a file reports its old path, a folder its new path.
	 */
	@Override
	public boolean rename( FileInfo fileInfo , String newName ) {
		if( fileInfo == null || newName == null ) {
			MyLog.e(TAG, "Rename: null parameter");
			return false;
		}
		else {
			MyLog.v( TAG , "Rename newName = " + newName);
			// Sampled before the move, because afterwards the old path no longer exists.
			boolean isFile = new File(fileInfo.filePath).isFile();
			String newFilePath = StringUtils.makePath(StringUtils
					.getPathFromFilepath(fileInfo.filePath), newName);
			boolean ret = fileService.move(fileInfo.filePath, newFilePath);
			if (ret) {
				if (isFile) {
					progressListener.onFileChanged(fileInfo.filePath , new String[]{fileInfo.filePath});
				} else {
					progressListener.onFileChanged(newFilePath, new String[]{newFilePath});
				}
			}
			return ret;
		}
	}
	/**
	 * Returns false only for an empty destination; otherwise true is returned before any copying,
	 * and per-file failures are only logged.
	 */
	@Override
	public boolean copy( final String destinationDir , ArrayList< FileInfo > savedCurrentFileInfos ) {
		if (TextUtils.isEmpty(destinationDir)) {
			return false;
		} else {
			copyFileInfos(savedCurrentFileInfos);
			// Created and shown on the calling thread before the task starts, because FileListener
			// callbacks use it from the background.
			processDialog=new FileProcessDialog(context);
			processDialog.show();
			asnycExecute(new Runnable() {
				@Override
				public void run() {
					// The DAO is attached inside the background run and closed after the loop, so
					// it spans this batch's copies.
					fileService.setFileOperationInfoDao(new FileOperationInfoDao(context));
					synchronized (currentFiles) {
						// Reset so a cancel left over from an earlier batch does not stop this
						// one.
						cancelStatus = false;
						for( FileInfo fileInfo : currentFiles ) {
							if( cancelStatus ) {
								break;
							}
							copyFile( destinationDir , fileInfo );
						}
					}
					fileService.closeFileOperationInfoDao();
					processDialog.onFinish();
					clear();
					progressListener.onFileChanged(Environment.getExternalStorageDirectory().getAbsolutePath() , new String[]{destinationDir});
				}
			});
			return true;
		}
	}

	/**
	 * Unlike copy and transfer, no dialog or DAO is set up, and moveFile skips SMB entries.
	 */
	@Override
	public boolean move( final String destinationDir , ArrayList< FileInfo > savedCurrentFileInfos ) {
		if (TextUtils.isEmpty(destinationDir)) {
			return false;
		} else {
			copyFileInfos(savedCurrentFileInfos);
			asnycExecute(new Runnable() {
				@Override
				public void run() {
					synchronized (currentFiles) {
						cancelStatus = false;
						for( FileInfo fileInfo : currentFiles ) {
							if( cancelStatus ) {
								break;
							}
							moveFile( destinationDir , fileInfo );
						}
					}
					clear();
					progressListener.onFileChanged(Environment.getExternalStorageDirectory().getAbsolutePath() , new String[]{destinationDir});
				}
			});
			return true;
		}
	}

	/**
	 * Same flow as copy, but transferFile passes true to fileService.transfer where copyFile
	 * passes false, and it removes remote folders it has emptied.
	 */
	@Override
	public boolean transfer(final String destinationDir, ArrayList<FileInfo> savedCurrentFileInfos) {
		if (TextUtils.isEmpty(destinationDir)) {
			return false;
		} else {
			copyFileInfos(savedCurrentFileInfos);
			processDialog=new FileProcessDialog(context);
			processDialog.show();
			asnycExecute(new Runnable() {
				@Override
				public void run() {
					fileService.setFileOperationInfoDao(new FileOperationInfoDao(context));
					synchronized (currentFiles) {
						cancelStatus = false;
						for( FileInfo fileInfo : currentFiles ) {
							if( cancelStatus ) {
								break;
							}
							transferFile( destinationDir , fileInfo );
						}
					}
					fileService.closeFileOperationInfoDao();
					processDialog.onFinish();
					clear();
					progressListener.onFileChanged(Environment.getExternalStorageDirectory().getAbsolutePath() , new String[]{destinationDir});
				}
			});
			return true;
		}
	}

	/**
	 * No destination check and no cancel check: every entry is deleted recursively and its path
	 * collected for the change notification.
	 */
	@Override
	public boolean delete( ArrayList< FileInfo > savedCurrentFileInfos ) {
		copyFileInfos(savedCurrentFileInfos);
		asnycExecute(new Runnable() {
			@Override
			public void run() {
				// asnycExecute already holds the currentFiles lock here, so this size matches the
				// loop below.
				String[] paths=new String[currentFiles.size()];
				synchronized (currentFiles) {
					for( int i=0 ; i<currentFiles.size() ; i++) {
						FileInfo fileInfo = currentFiles.get(i);
						deleteFile(fileInfo);
						paths[i]=fileInfo.filePath;
					}
				}
				clear();
				progressListener.onFileChanged(Environment.getExternalStorageDirectory().getAbsolutePath() , paths);
			}
		});
		return true;
	}

	/**
	 * Only local entries are moved, each into destDir under a name chosen by createNewPath; SMB
	 * entries are skipped, and exceptions are logged so the batch continues with the next entry.
	 */
	private void moveFile( String destDir , FileInfo fileInfo ) {
		if( cancelStatus || destDir == null || fileInfo == null ) {
			MyLog.d(TAG, "MoveFile: null parameter");
			return;
		}
		try {
			MyLog.d(TAG, "moveFile isSmb = " + fileInfo.isSmb);
			if( !fileInfo.isSmb ) {
				String dstFile = createNewPath( destDir , fileInfo.fileName );
				fileService.move( fileInfo.filePath , dstFile );
			}
		} catch( Exception e ) {
			e.printStackTrace();
			MyLog.e(TAG, "moveFile Error>>> " + e.toString());
		}

	}

	/**
	 * Handles only SMB entries. A remote folder is walked by recursing into each visible child
	 * that FileUtils.isNormalFile accepts, using the de-duplicated local folder path as
	 * destination; a remote file goes to fileService.transfer with true, and its listener reports
	 * changed files as deleted.
	 */
	private void transferFile(String destDir , FileInfo fileInfo) {
		if( cancelStatus || destDir == null || fileInfo == null ) {
			MyLog.d(TAG, "transferFile: null parameter");
			return;
		}try {
			if( fileInfo.isSmb) {
				SmbFile f = SmbBuilder.getSmbFile(fileInfo.filePath);
				MyLog.d(TAG, "transferFile file = " + f.getPath() + "   file.isDirectory() =  " + f.isDirectory());
				boolean flag = false;
				if (f.isDirectory()) {
					String filePath = createNewPath(destDir , fileInfo.fileName);

					int count = 0;

					// Names ending in filelist are excluded here and from the emptiness check
					// below.
					SmbFile[] files = f.listFiles(new SmbFilenameFilter() {

						@Override
						public boolean accept(SmbFile file, String name) throws SmbException {
							if (name.endsWith("filelist")) {
								return false;
							}
							return true;
						}
					});
					count = files.length;
					MyLog.d(TAG, "transferFile count = " + count + "   filePath =  " +filePath);
					for (int j = 0; j < count; j++) {
						SmbFile file = files[j];
						if ( !file.isHidden() && FileUtils.isNormalFile(file.getPath()) ) {
							MyLog.d(TAG, "transferFile moveFile = " +filePath);
							transferFile(filePath , FileInfo.getFileInfo(file,null) );
						}
					}
					// An empty remote folder yields no child transfers, so the local folder is
					// made directly, under the remote name rather than the de-duplicated filePath.
					if (count == 0) {
						File file = new File(StringUtils.makePath(destDir , f.getName()));
						if (!f.isHidden() && !file.exists()) {
							file.mkdirs();
						}
					}
					// remove the remote folder once it has been emptied
					if (f.listFiles(new SmbFilenameFilter() {

						@Override
						public boolean accept(SmbFile file, String name) throws SmbException {
							if (name.endsWith("filelist")) {
								return false;
							}
							return true;
						}
					}).length == 0) {
						// Reached only when the second listing, taken after the recursion, is
						// empty; hidden, rejected or untransferred children keep the folder.
						MyLog.d(TAG, "file.delete => " + f.getPath());
						f.delete();
						progressListener.onFileDeleted(fileInfo);
					}
				} else {
					flag = true;
				}
				// flag is set only for a remote file, so directories never reach
				// fileService.transfer.
				if(flag)
					fileService.transfer(true, fileInfo.filePath, destDir, new FileListener() {

						@Override
						public void onFileChanged( FileInfo fileInfo ) {
							progressListener.onFileDeleted(fileInfo);
						}
					});
			}
		} catch( Exception e ) {
			e.printStackTrace();
			MyLog.e(TAG, "transferFile Error>>> " + e.toString());
		}
	}

	/**
	 * Same directory walk as transferFile for SMB sources, plus a local branch over
	 * File.listFiles; files go one at a time to fileService.transfer(false, ...) or
	 * fileService.copy with an empty onFileChanged. Example: copying folder A into B where B/A
	 * exists sends A's children to B/A 1.
	 */
	private void copyFile( String destDir , FileInfo fileInfo ) {
		if( cancelStatus || destDir == null || fileInfo == null ) {
			MyLog.e(TAG, "CopyFile: null parameter");
			return;
		}
		try {
			if( fileInfo.isSmb) {
				SmbFile file = SmbBuilder.getSmbFile(fileInfo.filePath);
				MyLog.d(TAG, "file == " + file.getPath() + " fileInfo.filePath = " + fileInfo.filePath);
				boolean flag = false;
				if (file.isDirectory()) {
					String filePath = createNewPath( destDir , fileInfo.fileName );
					int count = 0;

					SmbFile[] files = file.listFiles(new SmbFilenameFilter() {

						@Override
						public boolean accept(SmbFile file, String name) throws SmbException {
							if (name.endsWith("filelist")) {
								return false;
							}
							return true;
						}
					});
					count = files.length;
					for (int j = 0; j < count; j++) {
						SmbFile dirFile = files[j];
						if (!dirFile.isHidden() && FileUtils.isNormalFile(dirFile.getPath())) {
							copyFile(filePath , FileInfo.getFileInfo(dirFile,null));
						}
					}
					MyLog.d(TAG, "dirFile count => " + count);
					// The empty-folder fallback uses the plain remote name, so if that local
					// folder already exists nothing is created.
					if (count == 0) {
						File dirFile = new File(StringUtils.makePath(destDir,file.getName()));
						if (!file.isHidden() && !dirFile.exists()) {
							dirFile.mkdirs();
						}
					}
				}else{
					flag = true;
				}
				if(flag){
					// copying from SMB keeps the source (no delete)
					fileService.transfer(false, fileInfo.filePath , destDir , new FileListener() {

						@Override
						public void onFileChanged( FileInfo fileInfo ) {
						}
					});
				}
			}else{
				File srcFile = new File(fileInfo.filePath);
				if (srcFile.isDirectory()) {
					String filePath = createNewPath( destDir , fileInfo.fileName );
					int count = 0;
					File files[] = srcFile.listFiles();
					count = files.length;
					for (int j = 0; j < count; j++) {
						File dirFile = files[j];
						if (!dirFile.isHidden() && FileUtils.isNormalFile(dirFile.getAbsolutePath())) {
							copyFile( filePath , FileInfo.getFileInfo(dirFile,null) );
						}
					}
					MyLog.d(TAG, "dirFile count = " + count);
					// Example: an empty local folder A copied into B where B/A already exists
					// creates nothing, since the plain name is used here.
					if (count == 0) {// is empty folder
						File dirFile = new File(StringUtils.makePath(destDir,srcFile.getName()));
						if (!srcFile.isHidden() && !dirFile.exists()) {
							dirFile.mkdirs();
						}
					}
				}else{
					fileService.copy(fileInfo.filePath, destDir, new FileListener() {

						@Override
						public void onFileChanged( FileInfo fileInfo ) {
						}
					});
				}
			}
		} catch( Exception e ) {
			e.printStackTrace();
			MyLog.e(TAG, "CopyFile Error>>> " + e.toString());
		}
		// Logged on every path past the guard, including after a caught exception.
		MyLog.v(TAG, "CopyFile >>> " + fileInfo.filePath + "," + destDir);
	}

	/**
	 * Deletes depth-first: children accepted by FileUtils.isNormalFile are removed first so the
	 * folder is empty when f.delete() runs; any rejected child keeps the folder, and the ignored
	 * return value means that goes unreported.
	 */
	private void deleteFile( FileInfo srcFileInfo ) {
		if( srcFileInfo == null ) {
			MyLog.e(TAG, "DeleteFile: null parameter");
			return;
		}
		File f = new File( srcFileInfo.filePath );
		if( f.isDirectory() ) {
			File files[] = f.listFiles();
			// An unreadable listing returns without trying to delete the folder itself.
			if (files == null) {
				return;
			}
			for (File ff : files) {
				if (FileUtils.isNormalFile(ff.getAbsolutePath())) {
					deleteFile( FileInfo.getFileInfo(ff,null) );
				}
			}
		}

		f.delete();
	}
	// appends " 1", " 2", ... to the name until it is unused, giving up after 50 tries
	private String createNewPath( String path, String fileName ) {
		// Example: with a.txt and a.txt 1 present, the loop tries a.txt 1, then a.txt 2, and
		// returns a.txt 2; the suffix goes after any extension. After suffix 50 that candidate is
		// returned even if it exists.
		String ret = StringUtils.makePath( path , fileName);
		File f = new File(ret);
		int index = 1;
		while(f.exists()) {
			ret = StringUtils.makePath( path , fileName+" "+ index++);
			f = new File(ret);
			if(index > 50)
				break;
		}
		return ret;
	}
}
