package com.velrelin.cloud.io;

import com.velrelin.cloud.dao.FileOperationInfoDao;
import com.velrelin.cloud.listener.OnFileListener;

/**
 * Every operation takes the source path first and the target second. Transfer and copy report
 * through the given listener, while move only returns a boolean.
 */
public interface FileService {
	
	/**
	 * 本地或者smb
	 * @param from  源文件
	 * @param url  目标文件
	 * @param onFileLoadListener 加载接口
	 */
	void transfer(boolean action, String from, String url,
                  OnFileListener onFileLoadListener);
	
	/**
	 * 本地到本地；smb copy到smb
	 * @param from   源文件
	 * @param url    目标文件
	 * @param onFileListener  加载接口
	 */
	void copy(String from, String url, OnFileListener onFileListener);
	/**
	 * 
	 * @param from 源文件
	 * @param url 目标文件
	 */
	boolean move(String from, String url);
	String createFolder(String dirName, String current);
	/**
	 * 设置数据库
	 * @param fileOperationInfoDao
	 */
	void setFileOperationInfoDao(FileOperationInfoDao fileOperationInfoDao);// 设置在文件操作过程中的数据库
	/**
	 * 关闭数据库
	 */
	void closeFileOperationInfoDao();// 关闭在文件操作过程中的数据库
}
