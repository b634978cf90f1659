/*
 * Performs file operations on local storage: folders are created under a numbered fallback name, a
 * move is a rename, and a local file is copied through buffered streams. An SMB file can also be
 * pulled into a local file, and that transfer can resume. For a transfer, createFile reuses a
 * destination name that already has a progress record, write seeks both files to the recorded
 * offset, and read retries a failed chunk on a fresh handle. The inherited field state carries the
 * outcome from write back to transfer: 1 means running and -1 means error. Listeners get onStart,
 * then execute after each chunk, with onCancel polled after each chunk and onFail called on
 * exceptions.
 */
package com.velrelin.cloud.io;

import com.velrelin.cloud.activity.SmbBuilder;
import com.velrelin.cloud.listener.OnFileListener;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.model.FileInfo;
import com.velrelin.cloud.model.FileOperationInfo;
import com.velrelin.cloud.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

public class LocalFileServiceImpl extends FileServiceImpl {
	static final String TAG = "LocalFileServiceImpl";
	
	@Override
	public String createFolder(final String parentPath, final String folderName) {
		MyLog.v(TAG, "Create Folder >>> " + folderName);
		
		File folder = null;
		String path = StringUtils.makePath(parentPath, folderName);
		folder = new File(path);
		// If "Docs" is taken, the names "Docs 1", "Docs 2" and so on are tried; after "Docs 50"
		// num is 51 and the loop stops, so a still-taken name makes the method return null.
		int num = 1;
		while (folder.exists()) {
			String name = folderName + " " + (num++);
			path = StringUtils.makePath(parentPath, name);
			folder = new File(path);
			if (num > 50) break;
		}
		if (!folder.exists() && folder.mkdir()) {
			return folder.getName();
		}
		return null;
	}
	
	@Override
	public boolean move(final String fromPath, final String toPath) {
		File fromFile = new File(fromPath);
		File toFile = new File(toPath);
		// The result of renameTo is returned as is; a failed rename gives false and nothing is
		// copied instead.
		return fromFile.renameTo(toFile);
	}
	
	@Override
	public void copy(final String fromPath, final String toPath, OnFileListener onFileListener) {
		InputStream source = null;
		OutputStream dest = null;
		File df = null;
		boolean isCancel = false;
		try {
			File sf = new File(fromPath);
			if (!sf.exists()) {
				MyLog.d(TAG, "copyFile: file not exist, " + fromPath);
				return;
			}
			// A directory is not copied recursively: only an empty folder of the same name is made
			// under toPath, and the listener is never called.
			if (sf.isDirectory()) {
				MyLog.d(TAG, "copyFile: file is dir, " + fromPath);
				File newPath = new File(StringUtils.makePath(toPath, sf.getName()));
				if (!newPath.exists()) {
					newPath.mkdirs();
				}
				return;
			}
			
			MyLog.d(TAG, "copyFile: from = " + sf.getPath());
			onFileListener.onStart();
			// 파일 생성
			df = createFile(toPath, sf.getName(), null);
			// 읽기
			source = new BufferedInputStream(new FileInputStream(sf));
			// 쓰기
			dest = new BufferedOutputStream(new FileOutputStream(df));
			isCancel = write(sf.length(), sf.getName(), source, dest, onFileListener);
			dest.flush();
		}
		catch(Exception e) {
			// Marking the copy as cancelled makes the finally block remove the partial
			// destination.
			onFileListener.onFail();
			e.printStackTrace();
			isCancel = true;
		}
		finally {
			if(source != null) {
				try { source.close(); } catch(IOException ex) { }
			}
			if(dest != null) {
				try { dest.flush(); dest.close(); } catch(IOException ex) { }
			}
			// A cancelled or failed copy deletes the partial file only after both streams are closed.
			if (isCancel) {
				if (df != null && df.exists()) {
					df.delete();
				}
			}
		}
	}

	@Override
	public void transfer(boolean isDelete, final String smbFilePath, final String toPath, OnFileListener onFileListener) {
		// An early return leaves state at 1, so the finally block deletes nothing.
		state = 1;
		String targetFilePath = "";
		File df = null;
		SmbFile smbFile = null;
		try {
			smbFile = SmbBuilder.getSmbFile(smbFilePath);
			if (!smbFile.exists() || smbFile.isDirectory()) {
				MyLog.v(TAG, "transferFile: file not exist or is directory, " + smbFilePath);
				return;
			}
			onFileListener.onStart();
			// 파일 생성
			df = createFile(toPath, smbFile.getName(), smbFile.getPath());
			targetFilePath = df.getPath();
			// 쓰기
			write(smbFile, df, onFileListener);

			try {
				// The source is removed only after a completed transfer with isDelete set, and the
				// listener hears of it first. Errors here are swallowed so they don't trigger
				// onFail.
				if (state == 3 && isDelete && smbFile != null && smbFile.exists()) {
					FileInfo fileInfo = FileInfo.getFileInfo(smbFile);
					onFileListener.onFileChanged(fileInfo);
					smbFile.delete();
				}
			}
			catch (Exception e) { }
		}
		catch (Exception ex) {
			// An exception from write has already set state to -1, and earlier failures leave it
			// at 1, so neither cleanup below runs and any partial file stays.
			onFileListener.onFail();
			ex.printStackTrace();
		}
		finally {
			// 2: 중지, 3: 완료
			if (state == 2 && df != null && df.exists()) {
				df.delete();
			}
			if (state == 2 || state == 3) {
				delete(smbFilePath, targetFilePath);
			}
		}
	}
	
	/**
	 * 빈 파일을 생성한다.
	 * A name that holds a partial copy of `from` with a progress record is taken again, so the
	 * transfer resumes there.
	 */
	private File createFile(final String path, final String name, final String from) {
		File f = new File(path);
		if (!f.exists()) {
			f.mkdirs();
		}
		File df = null;

		try {
			String filePath = StringUtils.makePath(path, name);
			df = new File(filePath);
			int num = 1;
			// Example: if "a.txt" exists and has a record for this source, it is reused; otherwise
			// "a 1.txt", "a 2.txt" and so on are tried, up to 50.
			while (df.exists() && (from == null || fileOperationInfoDao.getInfo(from, df.getPath()) == null)) {
				String fileName = StringUtils.getNameFromFilename(name);
				String ext = StringUtils.getExtFromFilename(name);
				String fName = fileName + " " + (num++) + (ext.isEmpty() ? "" : "." + ext);
				filePath = StringUtils.makePath(path, fName);
				df = new File(filePath);
				if (num > 50) break;
			}
			// This is a no-op when a reused file already exists. On an IOException the File is
			// still returned.
			df.createNewFile();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return df;
	}
	
	private void write(final SmbFile smbFile, final File destFile, OnFileListener onFileListener) throws Exception {
		// A cancel before any bytes move returns with state unchanged, so transfer does no
		// cleanup.
		if (onFileListener.onCancel()) {
			return;
		}
		isStop = false;
		
		String from = smbFile.getPath();
		String to = destFile.getPath();
		long totalSize = smbFile.length();
		long completeSize = 0;
		String name = smbFile.getName();
		
		RandomAccessFile dest = null;
		SmbRandomAccessFile source = null;
		try {
			FileOperationInfo info = fileOperationInfoDao.getInfo(from, to);
			state = 1;
			long startPos = 0;
			if (info == null) {
				info = new FileOperationInfo(0L, (int)(totalSize-1), 0L, from, to);
				fileOperationInfoDao.saveInfo(info);
			}
			else {
				completeSize = info.getCompeleteSize();
				// Example: with startPos 0 and 4096 bytes recorded, both files are positioned at
				// 4096.
				startPos = info.getStartPos() + completeSize;
			}
			source = new SmbRandomAccessFile(smbFile, "r");
			// Mode "rw" keeps the existing bytes, so resumed data is written after what a prior
			// run stored.
			dest = new RandomAccessFile(destFile, "rw");
			source.seek(startPos);
			dest.seek(startPos);
			byte[] buffer = new byte[SMB_BUFFER_COUNT];
			int n;
			// completeSize is the offset the retry in read reopens at.
			while((n = read(source, from, buffer, SMB_BUFFER_COUNT, completeSize)) != -1) {
				dest.write(buffer, 0, n);
				completeSize += n;
				// Progress is saved after every chunk so an interrupted run resumes after the last
				// written byte.
				update(completeSize, from, to);
				
				onFileListener.execute(name, completeSize, totalSize);
				if (onFileListener.onCancel()) {
					state = 2;
					break;
				}
			}
			if (state != 2) {
				state = 3;
				onFileListener.execute(name, completeSize, totalSize);
			}
		} 
		catch (Exception ex) {
			ex.printStackTrace();
			// Setting -1 keeps transfer from deleting either file.
			state = -1;
			throw ex;
		}
		finally {
			if(source != null) {
				try { source.close(); } catch(IOException ex) { }
			}
			if(dest != null) {
				try { dest.close(); } catch(IOException ex) { }
			}
			closeQueue();
		}
	}

	/**
	 * A failed read closes the stream, reopens the SMB file at `seek` and reads once more from the
	 * new handle, which is then closed. It rethrows when reopening returns null.
	 */
	private int read(final SmbRandomAccessFile source, final String smbFile, byte[] b, int size, final long seek) throws Exception {
		int n = -1;
		try {
			n = source.read(b, 0, size);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			if (source != null) {
				try {
					source.close();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			SmbRandomAccessFile newSS = createAccessFile(smbFile, "r");
			if (newSS != null) {
				try {
					// A failed seek is only logged, and the read still goes ahead.
					newSS.seek(seek);
				} catch (SmbException e) {
					e.printStackTrace();
				}
				
				try {
					return newSS.read(b, 0, size);
				}
				finally {
					try { newSS.close(); } catch (Exception e) { }
				}
			}
			throw ex;
		}
		return n;
	}

	/**
	 * 파일을 스트림을 이용해 복사한다.
	 * @param size              파일의 크기
	 * @param fileName          파일명
	 * @param is                읽기 스트림
	 * @param os                쓰기 스트림
	 * @param onFileListener    리스너
	 * @return                  취소 여부
	 * @throws IOException
	 */
	private boolean write(long size, String fileName, InputStream is, OutputStream os, OnFileListener onFileListener) throws IOException {
		byte[] buffer = new byte[LOCAL_BUFFER_COUNT];
		int n;
		long completeSize = 0;
		boolean isCancel = false;
		// Cancel is checked after the chunk is written; the caller then deletes the partial file.
		while((n = is.read(buffer, 0, LOCAL_BUFFER_COUNT)) != -1) {
			os.write(buffer, 0, n);
			completeSize += n;
			onFileListener.execute(fileName, completeSize, size);
			isCancel = onFileListener.onCancel();
			if(isCancel) break;
		}
		return isCancel;
	}
}
