/*
 * Declares the file operations the UI can request: renaming one FileInfo, creating a folder
 * (returning its path), and batch copy, move, transfer or delete of a list of FileInfo entries,
 * each reporting success as a boolean.
 */
package com.velrelin.cloud.service;

import com.velrelin.cloud.model.FileInfo;

import java.util.ArrayList;

public interface FileOperationService {
	/**
	 * rename
	 */
	public boolean rename( FileInfo fileInfo , String newName );
	/**
	 * CreateFolder
	 * 
	 * @return the new folder path
	 */
	public String createFolder( String path , String name );
	/**
	 * copy
	 */
	public boolean copy( String destinationDir , ArrayList< FileInfo > savedCurrentFileInfos );
	/**
	 * move
	 */
	public boolean move( String destinationDir , ArrayList< FileInfo > savedCurrentFileInfos );
	/**
	 * transfer
	 */
	public boolean transfer(String destinationDir, ArrayList<FileInfo> savedCurrentFileInfos);
	/**
	 * delete
	 */
	public boolean delete( ArrayList< FileInfo > savedCurrentFileInfos );
}
