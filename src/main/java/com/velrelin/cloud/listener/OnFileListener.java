/*
 * Interface for a file operation's lifecycle: start, success or failure with string arguments, a
 * cancel query, finish, progress counts and file changes.
 */
package com.velrelin.cloud.listener;

import com.velrelin.cloud.model.FileInfo;

public interface OnFileListener {
    public void onStart();
    public void onSuccess(String... args);
    public void onFail(String... args);
    public boolean onCancel();
    public void onFinish();
    public void execute(String filePath, long total, long progress);
    public void onFileChanged(FileInfo newFile);
}
