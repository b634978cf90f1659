/*
 * Callback contract for a download request: it reports the file length, progress, finish and stop,
 * each tagged with the request id.
 */
package com.velrelin.cloud.update;

public interface FileDownloadListener {
	public enum State {
		busy,
		success,
		fail,
		connect_fail
	}
	public void onGetFileLenth(long requsetId, double size);
	public void onReportProgress(long requsetId, double size);
	public void onDownLoadFileFinish(long requsetId, State e);
	public void onStopDownloadFile(long requsetId, State e);
}
