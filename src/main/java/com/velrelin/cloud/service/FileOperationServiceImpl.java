/*
 * Shared base for file operation services. It keeps the batch being worked on in currentFiles,
 * runs batch work off the UI thread, and routes per-file progress to a FileProcessDialog.
 * Subclasses set context, fileService and progressListener, snapshot the caller's list with
 * copyFileInfos, then hand a Runnable to asnycExecute, which brackets it with progress start and
 * finish callbacks. The inner FileListener forwards fileService callbacks to processDialog and
 * records cancellation in cancelStatus, which the batch loops check.
 */
package com.velrelin.cloud.service;

import android.content.Context;
import android.os.AsyncTask;

import com.velrelin.cloud.io.FileService;
import com.velrelin.cloud.listener.IOperationProgressListener;
import com.velrelin.cloud.listener.OnFileListener;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.model.FileInfo;
import com.velrelin.cloud.ui.FileProcessDialog;

import java.util.ArrayList;

/**
 * File services
 * 
 */
public abstract class FileOperationServiceImpl implements FileOperationService {
	/**
	 * Every access locks on this list, so copyFileInfos on the caller's thread blocks until a
	 * running batch releases it.
	 */
	protected ArrayList<FileInfo> currentFiles = new ArrayList<FileInfo>();
	protected Context context;
	protected FileService fileService;
	protected IOperationProgressListener progressListener;
	protected FileProcessDialog processDialog;
	/**
	 * Written by FileListener.onCancel from the dialog's answer and reset to false when a batch
	 * starts; loops and per-file helpers stop once it is true.
	 */
	protected boolean cancelStatus;
	static final String TAG = "FileOperationServiceImpl";


	@Override
	public String createFolder(String path, String name) {
		return fileService.createFolder(path, name);
	}
	public void clear(){
		synchronized (currentFiles) {
			currentFiles.clear();
		}
	}
	protected void copyFileInfos(ArrayList< FileInfo > fileInfos){
		synchronized (currentFiles) {
			currentFiles.clear();
			for( FileInfo fileInfo : fileInfos ) {
				currentFiles.add(fileInfo);
			}
		}
	}
	/**
	 * The runnable runs on an AsyncTask background thread while holding the currentFiles lock, so
	 * it sees a stable list; onProgressStart and onProgressFinish also run on that thread, and
	 * onProgressFinish is skipped if the runnable throws.
	 */
	protected void asnycExecute(final Runnable runnable){
		new AsyncTask() {			
			@Override
			protected Object doInBackground(Object... params) {
				progressListener.onProgressStart();
				synchronized (currentFiles) {
					runnable.run();
				}
				progressListener.onProgressFinish();
				return null;
			}
		}.execute();
	}
	/**
	 * Base callback handed to fileService operations; processDialog must already exist, and
	 * anonymous subclasses supply onFileChanged.
	 */
	abstract class FileListener implements OnFileListener{

		@Override
		public void onStart() {
			MyLog.d(TAG, "onStart ");
			processDialog.onProcessStart();
		}

		@Override
		public void execute(String progress,long count, long total) {
			MyLog.d(TAG, "onUpdate count : " + count + "\t\ttotal : " + total);
			processDialog.onUpdate(progress,count, total);
		}

		@Override
		public void onFinish() {
			MyLog.d(TAG, "onFinish " + currentFiles.size());
			processDialog.onFinish();
		}

		@Override
		public void onFail(String... filePath) {
			MyLog.d(TAG, "onFail ");
			processDialog.showError();
		}

		@Override
		public void onSuccess(String... filePath) {
			MyLog.d(TAG, "onSuccess ");
		}

		@Override
		public boolean onCancel() {
			// Asking the dialog also latches the answer, so the batch loop stops before its next
			// entry.
			cancelStatus = processDialog.onCancel();
			return cancelStatus;
		}

	}
}
