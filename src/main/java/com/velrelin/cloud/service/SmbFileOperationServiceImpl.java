/*
 * Runs rename, copy, move, transfer and delete on SMB shares, with local device files as a
 * possible source for copy and transfer. Copy, move and transfer load the selected items into the
 * shared currentFiles list and hand a runnable to asnycExecute; that runnable walks the list while
 * holding its lock, resets cancelStatus, and stops at the next item once it is set. Directories
 * are handled by recursion: each child goes back through the same per-item method with a
 * de-duplicated target folder from createNewPath. Batch results reach the caller only through
 * progressListener callbacks and the progress dialog, because the batch methods return true as
 * soon as work is queued.
 */
package com.velrelin.cloud.service;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.velrelin.cloud.activity.SmbBuilder;
import com.velrelin.cloud.dao.FileOperationInfoDao;
import com.velrelin.cloud.io.SmbFileServiceImpl;
import com.velrelin.cloud.listener.IOperationProgressListener;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.model.FileInfo;
import com.velrelin.cloud.ui.FileProcessDialog;
import com.velrelin.cloud.util.FileUtils;
import com.velrelin.cloud.util.StringUtils;
import com.velrelin.cloud.util.ThumbnailUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFilenameFilter;

public class SmbFileOperationServiceImpl extends FileOperationServiceImpl {

	private static final String TAG = SmbFileOperationServiceImpl.class
			.getSimpleName();

	/**
	 * Takes the context used for the dialogs and per-batch DAOs, and the listener that receives
	 * every file event; all storage calls go through an SmbFileServiceImpl.
	 */
	public SmbFileOperationServiceImpl(Context context,
			IOperationProgressListener progressListener) {
		this.context = context;
		this.progressListener = progressListener;
		fileService = new SmbFileServiceImpl();
	}

	@Override
	public boolean rename(FileInfo fileInfo, String newName) {
		MyLog.v(TAG, "Rename newName = " + newName + " fileInfo = " + fileInfo);
		if (fileInfo == null || newName == null) {
			MyLog.e(TAG, "Rename: null parameter");
			return false;
		}

		String path = StringUtils.getPathFromFilepath(fileInfo.filePath);
		String newPath = StringUtils.makePath(path, newName);
		return fileService.move(fileInfo.filePath, newPath);
	}

	@Override
	public boolean copy(final String path, ArrayList<FileInfo> fileInfos) {
		if (TextUtils.isEmpty(path))
			return false;
		MyLog.d(TAG, "copy = " + path + "    fileInfos.size() = "
				+ fileInfos.size());
		copyFileInfos(fileInfos);
		processDialog = new FileProcessDialog(context);
		processDialog.show();
		asnycExecute(new Runnable() {
			@Override
			public void run() {
				// A fresh FileOperationInfoDao is attached for the duration of the batch and
				// closed after the loop.
				fileService
						.setFileOperationInfoDao(new FileOperationInfoDao(
								context));
				synchronized (currentFiles) {
					// Cleared inside the lock so a cancel from an earlier batch does not stop this
					// one; it is checked before each item and again at the top of each recursive
					// copyFile call.
					cancelStatus = false;
					for (final FileInfo fileInfo : currentFiles) {
						if (cancelStatus)
							break;
						copyFile(path, fileInfo);
					}
				}
				fileService.closeFileOperationInfoDao();
				processDialog.onFinish();
				clear();
			}
		});
		return true;
	}

	@Override
	public boolean move(final String path, ArrayList<FileInfo> fileInfos) {
		if (TextUtils.isEmpty(path))
			return false;
		copyFileInfos(fileInfos);
		asnycExecute(new Runnable() {
			@Override
			public void run() {
				synchronized (currentFiles) {
					cancelStatus = false;
					for (final FileInfo fileInfo : currentFiles) {
						if (cancelStatus)
							break;
						moveFile(path, fileInfo);
					}
				}
				clear();
			}
		});
		return true;
	}

	@Override
	public boolean transfer(final String path, ArrayList<FileInfo> fileInfos) {
		if (TextUtils.isEmpty(path))
			return false;
		copyFileInfos(fileInfos);
		processDialog = new FileProcessDialog(context);
		processDialog.show();
		asnycExecute(new Runnable() {
			@Override
			public void run() {
				fileService
						.setFileOperationInfoDao(new FileOperationInfoDao(
								context));
				synchronized (currentFiles) {
					cancelStatus = false;
					for (final FileInfo fileInfo : currentFiles) {
						if (cancelStatus)
							break;
						transferFile(path, fileInfo);
					}
				}
				fileService.closeFileOperationInfoDao();
				processDialog.onFinish();
				clear();
				// After the batch, the listener is told that the external storage root changed,
				// because local directories emptied by the transfer are deleted.
				progressListener.onFileChanged(Environment
						.getExternalStorageDirectory().getAbsolutePath(), null);
			}
		});
		return true;
	}

	@Override
	public boolean delete(ArrayList<FileInfo> fileInfos) {
		copyFileInfos(fileInfos);
		asnycExecute(new Runnable() {
			@Override
			public void run() {
				synchronized (currentFiles) {
					for (final FileInfo fileInfo : currentFiles) {
						MyLog.d(TAG, "fileInfo delete = " + fileInfo.filePath);
						deleteFile(fileInfo);
					}
				}
				clear();
			}
		});
		return true;
	}

	/**
	 * Moves one item, local or SMB, into path. Directories recurse into a de-duplicated subfolder
	 * and are removed once empty; files go through fileService.transfer with true as the first
	 * argument.
	 */
	private void transferFile(final String path, final FileInfo fileInfo) {
		MyLog.v(TAG, "transferFile MoveFile == " + fileInfo.filePath + "  path = " + path);
		if (cancelStatus || fileInfo == null || path == null) {
			MyLog.e(TAG, "transferFile MoveFile: null parameter");
			return;
		}
		try {
			if (!fileInfo.isSmb) {
				File dirFile = new File(fileInfo.filePath);
				boolean isFile = true;
				if (dirFile.isDirectory()) {
					isFile = false;
					String newPath = createNewPath(path, fileInfo.fileName);
					// listFiles is called again on the next line and once more after the loop;
					// that later call sees whatever the recursion left behind.
					int count = dirFile.listFiles().length;
					File[] sons = dirFile.listFiles();
					for (int i = 0; i < count; i++) {
						File son = sons[i];
						if (son.isHidden()
								|| !FileUtils.isNormalFile(son.getAbsolutePath()))
							continue;
						transferFile(newPath, FileInfo.getFileInfo(son, null));
					}
					// An empty source directory is recreated at path/name, not at newPath, and
					// only if that target is absent.
					if (count == 0) {
						SmbFile targetFile = SmbBuilder.getSmbFile(path + "/" + dirFile.getName());
					 	if(!dirFile.isHidden() && !targetFile.exists()){
							targetFile.mkdirs();
							progressListener
							.onFileAppended(FileInfo.getFileInfo(targetFile, null));
					   }					
					}
					// Deletes the local directory only when nothing is left in it; for example,
					// hidden or non-normal children skipped above keep it in place.
					if(dirFile.listFiles().length==0){
						dirFile.delete();
					}
				}
				if (isFile) {
					fileService.transfer(true, fileInfo.filePath, path,
							new FileListener() {
								@Override
								public void onFileChanged(FileInfo fileInfo) {
									progressListener.onFileAppended(fileInfo);
								}
							});
					progressListener.onFileChanged(fileInfo.filePath, null);
				}
			} else {
				SmbFile dirFile = SmbBuilder.getSmbFile(fileInfo.filePath);
				boolean isFile = true;
				MyLog.d(TAG, "dirFile file =1 " + dirFile.isDirectory()
						+ " file = " + dirFile.getPath());
				if (dirFile.isDirectory()) {
					isFile = false;
					String newPath = createNewPath(path, fileInfo.fileName);
					// Names ending in filelist are excluded here and in the emptiness check below,
					// so such entries alone do not stop a directory from counting as empty.
					SmbFile[] files = dirFile
							.listFiles(new SmbFilenameFilter() {
								@Override
								public boolean accept(SmbFile dir,
										String name)
										throws SmbException {
									if (name.endsWith("filelist")) {
										return false;
									}
									return true;
								}
							});
					int count = files.length;
					for (int i = 0; i < count; i++) {
						SmbFile son = files[i];
						if (son.isHidden()
								|| !FileUtils.isNormalFile(son.getPath()))
							continue;
						transferFile(newPath, FileInfo.getFileInfo(son, null));
					}
					MyLog.d(TAG, "dirFile count smb = > " + count + " path = "
							+ path);

					if (dirFile.listFiles(new SmbFilenameFilter() {
						@Override
						public boolean accept(SmbFile dir,
								String name) throws SmbException {
							if (name.endsWith("filelist")) {
								return false;
							}
							return true;
						}
					}).length == 0) {
						SmbFile targetFile = SmbBuilder.getSmbFile(path + "/"
								+ dirFile.getName());
						// The source directory is deleted and reported gone even if the target
						// already existed.
						if (!dirFile.isHidden()) {
							if(!targetFile.exists()){
							    targetFile.mkdirs();
							    progressListener.onFileAppended(FileInfo.getFileInfo(
										targetFile, null));
							}
							dirFile.delete();
							progressListener.onFileDeleted(fileInfo);
						}
					}
				}

				if (isFile) {
					MyLog.v(TAG, "transferFile copy isFile : " + isFile
							+ "  fileInfo.isSmb = " + fileInfo.isSmb);
					// Kept in a local so the callback, whose parameter shadows fileInfo, can
					// report the original SMB source as deleted.
					final String cutFilePath = fileInfo.filePath;
					fileService.transfer(true, fileInfo.filePath, path,
							new FileListener() {
								@Override
								public void onFileChanged(FileInfo fileInfo) {
									MyLog.v(TAG,
											"transferFile onFileChanged : "
													+ fileInfo.filePath);
									progressListener.onFileAppended(fileInfo);
										try {
											// A failure while building the deleted-file info is
											// only printed, so the append notification above still
											// stands.
											SmbFile file = SmbBuilder.getSmbFile(cutFilePath);
											progressListener.onFileDeleted(FileInfo.getFileInfo(file, null));
										} catch (Exception e) {
											e.printStackTrace();
										}
								}
							});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			MyLog.v(TAG, "moveFile Error>>> " + e.toString());
		}
	}

	/**
	 * Only SMB items are handled; a local item passes through the try without effect. The listener
	 * receives the old and new name, path and parent, with the name unchanged.
	 */
	private void moveFile(final String path, final FileInfo fileInfo) {
		MyLog.v(TAG, "MoveFile >>> " + fileInfo.filePath + "   path = " + path);
		if (cancelStatus || fileInfo == null || path == null) {
			MyLog.e(TAG, "MoveFile: null parameter");
			return;
		}
		try {
			if (fileInfo.isSmb) {
				String newPath = StringUtils.makePath(path, fileInfo.fileName);
				if (fileService.move(fileInfo.filePath, newPath)) {
					progressListener.onFileUpdated(fileInfo.fileName,
							fileInfo.filePath, fileInfo.parentPath,
							fileInfo.fileName, newPath, path);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			MyLog.v(TAG, "moveFile Error>>> " + e.toString());
		}
	}

	/**
	 * Copies one item into path. Directories recurse into a de-duplicated subfolder from
	 * createNewPath; SMB files go through fileService.copy, and local files go through
	 * fileService.transfer with false as the first argument.
	 */
	private void copyFile(final String path, final FileInfo fileInfo) {
		if (cancelStatus || fileInfo == null || path == null) {
			MyLog.e(TAG, "CopyFile: null parameter");
			return;
		}
		try {
			boolean isFile = true;

			if (fileInfo.isSmb) {
				SmbFile dirFile = SmbBuilder.getSmbFile(fileInfo.filePath);
				MyLog.d(TAG, "dirFile file =1 " + dirFile.isDirectory()
						+ " file = " + dirFile.getPath());
				if (dirFile.isDirectory()) {
				    isFile = false;
					String newPath = createNewPath(path, fileInfo.fileName);
					SmbFile[] files = dirFile
							.listFiles(new SmbFilenameFilter() {
								@Override
								public boolean accept(SmbFile dir,
										String name)
										throws SmbException {
									if (name.endsWith("filelist")) {	
										return false;
									}
									return true;
								}
							});
					int count = files.length;
					for (int i = 0; i < count; i++) {
						SmbFile son = files[i];
						if (son.isHidden()
								|| !FileUtils.isNormalFile(son.getPath()))
							continue;
						copyFile(newPath, FileInfo.getFileInfo(son, null));
					}
					MyLog.d(TAG, "dirFile count smb = > " + count + " path = "
							+ path);
					// count is the size of the filtered listing, so a directory holding only
					// filelist entries is handled as empty.
					if (count == 0) {
						SmbFile targetFile = SmbBuilder.getSmbFile(path + "/" + dirFile.getName());
					 	if(!dirFile.isHidden() && !targetFile.exists()){
							targetFile.mkdirs();
							progressListener
							.onFileAppended(FileInfo.getFileInfo(targetFile, null));
					   }
					}
				}

			} else {
				File dirFile = new File(fileInfo.filePath);
				if (dirFile.isDirectory()) {
				    isFile = false;
					String newPath = createNewPath(path, fileInfo.fileName);
					File[] sons = dirFile.listFiles();
					int count = sons.length;
					for (int i = 0; i < count; i++) {
						File son = sons[i];
						if (son.isHidden()
								|| !FileUtils.isNormalFile(son.getAbsolutePath()))
							continue;
						copyFile(newPath, FileInfo.getFileInfo(son, null));
					}
					MyLog.d(TAG, "dirFile count => " + count + " path = "
							+ path);
					if (count == 0) {
							// Even for a local source, the empty-folder target is created on the
							// SMB side.
							SmbFile targetFile = SmbBuilder.getSmbFile(path + "/" + dirFile.getName());
						if(!dirFile.isHidden() && !targetFile.exists()){
							targetFile.mkdirs();
							progressListener
							.onFileAppended(FileInfo.getFileInfo(targetFile, null));
						}
					}
				}

			}
			if (isFile) {
    			MyLog.v(TAG, "CopyFile isFile : " + isFile
    					+ "  fileInfo.isSmb = " + fileInfo.isSmb);
    			if (fileInfo.isSmb) {
    				fileService.copy(fileInfo.filePath, path, new FileListener() {
    					@Override
    					public void onFileChanged(FileInfo fileInfo) {
    						MyLog.v(TAG,
    								"CopyFile onFileChanged : " + fileInfo.filePath);
    						progressListener.onFileAppended(fileInfo);
    					}
    				});
    			} else {
    				fileService.transfer(false, fileInfo.filePath, path,
    						new FileListener() {
    							@Override
    							public void onFileChanged(FileInfo fileInfo) {
    								MyLog.v(TAG, "CopyFile onFileChanged :: " +fileInfo.filePath);
    								progressListener.onFileAppended(fileInfo);
    							}
    						});
    			}
			}
		} catch (Exception e) {
			e.printStackTrace();
			MyLog.v(TAG, "CopyFile Error>>> " + e.toString());
		}
		// Logged after the try, so it runs whether the copy succeeded or failed.
		MyLog.v(TAG, "CopyFile >>> " + fileInfo.filePath + "," + path);
	}

	/**
	 * Works depth-first: children are deleted before their directory, and every path, local or
	 * not, is opened through SmbBuilder.
	 */
	private boolean deleteFile(final FileInfo fileInfo) {
		if (fileInfo == null) {
			MyLog.e(TAG, "DeleteFile: null parameter");
			return false;
		}
		try {
			SmbFile file = SmbBuilder.getSmbFile(fileInfo.filePath);
			if (file.isDirectory()) {
				SmbFile[] files = file.listFiles();
				for (SmbFile fs : files) {
					// Child infos are built with true as the first argument, from the child's SMB
					// path.
					FileInfo info = FileInfo.getFileInfo(true, fs.getPath());
					deleteFile(info);
				}
			}
			MyLog.d(TAG, "file =>>> " + file.getPath() + "  filePath = "
					+ fileInfo.filePath + "    file.isDirectory() = "
					+ file.isDirectory());
			file.delete();
			progressListener.onFileDeleted(fileInfo);
			
			// 删除缩略图 如果有
			SmbFile cache = SmbBuilder.getSmbFile(file.getParent()+ThumbnailUtils.CACHE_DIR+file.getName());
			// The thumbnail path is the parent path followed by ThumbnailUtils.CACHE_DIR and then
			// the file name.
			if(cache.exists()){
				cache.delete();
			}
			MyLog.v(TAG, "DeleteFile >>> " + fileInfo.filePath);
		    return true;
		} catch (IOException e) {
			e.printStackTrace();
			 MyLog.e(TAG, "DeleteFile Error :: " + e.getMessage());
			 // The item is still reported deleted to the listener even though false is returned.
			 progressListener.onFileDeleted(fileInfo);
			return false;
		}
		
	}
	
	/**
	 * Returns destDir/fileName if that path is free; otherwise it tries "fileName 1", "fileName 2"
	 * and so on. Example: with fileName and "fileName 1" taken, suffix 1 exists (i becomes 2),
	 * then suffix 2 is free and returned. After suffix 50 is tried, i reaches 51 and that path is
	 * returned whether it exists or not.
	 */
	private String createNewPath(String destDir,String fileName) throws Exception{
		String newPath = StringUtils.makePath(destDir, fileName);
		int i=1;
		SmbFile targetFile = SmbBuilder.getSmbFile(newPath);
		while(targetFile.exists()){
			newPath = StringUtils.makePath(destDir, fileName+" "+i);
			targetFile = SmbBuilder.getSmbFile(newPath);
			i++;
			if(i>50)
				break;
		}
		return newPath;
	}
}
