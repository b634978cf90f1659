/*
 * Interface declaring notices for an operation's start and finish and for files changed, deleted,
 * appended or updated. onFileUpdated receives the old and new name, parent and path as six
 * separate strings.
 */
package com.velrelin.cloud.listener;

import com.velrelin.cloud.model.FileInfo;

public interface IOperationProgressListener {
    public void onProgressStart();
    public void onProgressFinish();
    public void onFileChanged(String parentPath, String[] filePaths);
    public void onFileDeleted(FileInfo info);
    public void onFileAppended(FileInfo info);
    public void onFileUpdated(String oldFileName, String oldParentPath, String oldFilePath,
                                String newFileName, String newParentPath, String newFilePath);
}
