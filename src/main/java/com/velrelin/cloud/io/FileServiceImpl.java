/*
 * Abstract base for file transfer services, holding shared buffer sizes, status codes, a stop flag
 * and an optional operation-record DAO. Subclasses record progress through update and delete,
 * which do nothing while no DAO is set. closeQueue sets the stop flag that ends the retry loop in
 * createAccessFile, which opens an SMB random-access file.
 */
package com.velrelin.cloud.io;

import com.velrelin.cloud.activity.SmbBuilder;
import com.velrelin.cloud.dao.FileOperationInfoDao;
import com.velrelin.cloud.log.MyLog;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

/**
 * 
 * 操作流程 
 */
public abstract class FileServiceImpl implements FileService {

	/**
	 * Buffer sizes in bytes: 2 MiB for local copies, 512 KiB and 256 KiB for SMB. SMB_BUFFER_COUNT
	 * takes the 512 KiB value once, when the class loads.
	 */
	public static int LOCAL_BUFFER_COUNT = 1024 * 1024 * 2;
	public static int SMB_LOCAL_BUFFER_COUNT = 1024 * 512;
	public static int SMB_REMOTE_BUFFER_COUNT = 1024 * 256;
	public static int SMB_BUFFER_COUNT = SMB_LOCAL_BUFFER_COUNT;

	protected static final int ERROR = -1;
	protected static final int LOADING = 1;
	protected static final int CANCEL = 2;
	protected static final int FINISH = 3;
	private static final int TIME_OUT = 5000;
	protected int state;
	protected FileOperationInfoDao fileOperationInfoDao;
	protected boolean isStop;
	static final String TAG="FileServiceImpl";
	protected void closeQueue(){
		isStop=true;
	}
	
	@Override
	public void setFileOperationInfoDao(FileOperationInfoDao fileOperationInfoDao) {
		this.fileOperationInfoDao = fileOperationInfoDao;
	}


	@Override
	public void closeFileOperationInfoDao() {
		if (fileOperationInfoDao != null) {
			fileOperationInfoDao.closeDb();
		}
	}

	/**
	 * 删除数据
	 */
	public void delete(String folder,String name) {
		if (fileOperationInfoDao != null) {
			fileOperationInfoDao.delete(folder,name);
		}
	}

	/**
	 * 更新数据库数据
	 * @param progress 进度
	 * @param folder 文件路径
	 * @param name 文件名字
	 */
	public void update(long progress,String folder,String name) {
		if (fileOperationInfoDao != null) {
			fileOperationInfoDao.update(progress,folder,name);
		}
	}
	
	/**
	 * 创建文件 传输文件之前执行
	 * @param target 目标文件
	 * @param fileMode 创建文件的模式
	 */
	protected SmbRandomAccessFile createAccessFile(String target,String fileMode){
		SmbRandomAccessFile accessFileTg=null;
		int i=0;
		// Sleeps 5 seconds after each attempt that opens nothing, then retries. i counts attempts,
		// so at most 31 run, and null comes back if the target is missing, every attempt fails or
		// isStop is set.
		while (!isStop && accessFileTg==null) {
			try {
			    SmbFile file = SmbBuilder.getSmbFile(target);
			    if (file.exists()) {
			    	accessFileTg=new SmbRandomAccessFile(file, fileMode);
				} else {
					// 文件不存在时不再重试
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (accessFileTg!=null) {
					try {
						accessFileTg.close();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			}finally{
				// This also runs on the missing-file break, so that case still sleeps once before
				// the loop ends.
				i++;
				if (i>30) {
					break;
				}
				if (accessFileTg==null) {
					try {
						Thread.sleep(TIME_OUT);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				MyLog.i(TAG, "========new connect========="+accessFileTg);
			}
		}
		return accessFileTg;
	}
}
