/*
 * Copies single files onto an SMB share, either from another share path or from local storage,
 * writing in fixed-size chunks that can resume partway through, and also creates folders and
 * renames share entries. copy and transfer set the inherited state field to 1, then one of three
 * general*AccessFile routines checks the source, asks createSmbFile for a target name, and hands
 * both to a write overload. The write overloads advance state to 2 on cancel, 3 on completion or
 * -1 on error, and the callers read that shared value afterwards. It decides the progress
 * callbacks, the deletion of the source or a partial target, and the final delete(source, target)
 * call, so the order of these steps matters.
 */
package com.velrelin.cloud.io;

import android.text.TextUtils;

import com.velrelin.cloud.activity.SmbBuilder;
import com.velrelin.cloud.listener.OnFileListener;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.model.FileInfo;
import com.velrelin.cloud.model.FileOperationInfo;
import com.velrelin.cloud.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

/**
 * Relies on state, isStop, fileOperationInfoDao, SMB_BUFFER_COUNT, update, delete, closeQueue and
 * createAccessFile, none of which are declared here, so they come from FileServiceImpl or its
 * ancestors.
 */
public class SmbFileServiceImpl extends FileServiceImpl {
    private static final String TAG = "SmbFileServiceImpl";

    @Override
    public String createFolder(String dirPlace, String dirName) {
        MyLog.v(TAG, "Create Folder >>> "+ dirName);
        // Tries dirName first, then "dirName 1" up to "dirName 50": the check i<=50 runs before
        // the post-increment, so when i reaches 51 the loop stops.
        int i = 1;
        try {
            SmbFile newFolder = SmbBuilder.getSmbFile(StringUtils.makePath(dirPlace ,dirName));
            while (newFolder.exists() && i<=50) {
                newFolder = SmbBuilder.getSmbFile(StringUtils.makePath(dirPlace ,dirName+" "+ i++));
            }
            // If "dirName 50" also exists, no folder is made and the method falls through to
            // return null.
            if (!newFolder.exists()) {
                newFolder.mkdir();
                return newFolder.getName();
            }
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.v(TAG, "Create Folder Error >>> "+e.getMessage());
        }
        // Null means every candidate name was taken or an SMB call threw.
        return null;
    }

    @Override
    public boolean move(String sourceFile, String targetFile) {
        try {
            MyLog.d(TAG, "move sourceFile = "+sourceFile+" targetFile = "+targetFile);
            SmbFile sourcePlace = SmbBuilder.getSmbFile(sourceFile);
            SmbFile targetFle = SmbBuilder.getSmbFile(targetFile);
            // renameTo returns nothing, so a failed rename is seen only as an exception, which
            // turns into false; otherwise the result is true.
            sourcePlace.renameTo(targetFle);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.e(TAG, "move fail : "+e.getMessage());
        }
        return false;
    }

    // state: 1 = started, 2 = cancelled, 3 = complete, -1 = failed

    @Override
    public void copy(String sourceFile, String destDir, OnFileListener listener) {
        // state is shared by every operation on this object, so it is reset to 1 here; otherwise a
        // value left from an earlier copy would steer the checks in the finally block.
        state = 1;
        generalCopyAccessFile(sourceFile, destDir, listener);
    }

    @Override
    public void transfer(boolean deleteOld, String sourceFile, String destDir, OnFileListener listener) {
        state = 1;
        // Sources on the share (smb:// paths) are copied SMB to SMB; every other source is read
        // as a local file.
        if (!TextUtils.isEmpty(sourceFile) && sourceFile.startsWith(SmbBuilder.SMB_PREFIX))
            generalCopyAccessFile(deleteOld, sourceFile, destDir, listener);
        else
            generalTransferAccessFile(deleteOld, sourceFile, destDir, listener);
    }

    /**
     * <pre>
     *     通用传输文件任务，追加断点续传功能。
     * </pre>
     * @param deleteOld 是否删除源文件
     * @param sourceFile 本地地址而非SMB的文件地址。
     * @param destDir SMB地址。
     * @param listener 传输监听器。
     */
    private void generalTransferAccessFile(boolean deleteOld, String sourceFile, String destDir, OnFileListener listener) {
        File originFile = null;
        SmbFile newFile = null;
        String target = "";
        try {
            originFile = new File(sourceFile);
            if (!originFile.exists() || originFile.isDirectory()) {
                MyLog.v(TAG, "transferFile: file not exist or is directory, "+sourceFile);
                return;
            }
            listener.onStart();
            newFile = createSmbFile(destDir, originFile.getName(), originFile.getPath(), listener);
            target = newFile.getPath();
            MyLog.d(TAG, "target = "+target);
            write(originFile, newFile, listener);
            if (state == 3)
                listener.onFileChanged(FileInfo.getFileInfo(newFile));
            // The local source is removed only after a full copy, never after a cancel or a
            // failure.
            if (state == 3 && deleteOld && originFile != null && originFile.exists()) {
                originFile.delete();//删除源文件
            }
        } catch (Exception e) {
            listener.onFail();
            e.printStackTrace();
        } finally {
            try {
                // A cancelled copy leaves no partial file on the share.
                if (state == 2 && newFile != null && newFile.exists()) {
                    newFile.delete();
                }
            } catch (SmbException e) {
                e.printStackTrace();
            }
            // A failed run leaves state at -1 and skips this step. So does an early return or an
            // early cancel inside write, which leave state at 1.
            if (state == 2 || state == 3) {
                MyLog.d(TAG, "delete sourceFile = "+sourceFile+"\ttarget = "+target);
                delete(sourceFile, target);
            }
        }
    }

    /**
     * <pre>
     *     通用复制文件任务，追加断点续传功能。
     * </pre>
     * @param sourceFile 源SMB文件路径。
     * @param destDir 目标SMB目录。
     * @param listener 传输监听器。
     */
    private void generalCopyAccessFile(String sourceFile, String destDir, OnFileListener listener) {
        SmbFile newFile = null;
        SmbFile source = null;
        String target = "";
        try {
            source = SmbBuilder.getSmbFile(sourceFile);
            if (!source.exists() || source.isDirectory()) {
                MyLog.v(TAG, "copyFile: file not exist or is directory, "+sourceFile);
                return;
            }
            // onStart fires only once the source is known to be a regular file; a missing source
            // returns silently, and the finally block then does nothing because state is still 1.
            listener.onStart();
            newFile = createSmbFile(destDir, source.getName(), source.getPath(), listener);

            target = newFile.getPath();
            write(source, newFile, listener);
            if (state == 3)
                listener.onFileChanged(FileInfo.getFileInfo(newFile));
        } catch (Exception e) {
            listener.onFail();
            e.printStackTrace();
        } finally {
            try {
                if (state == 2 && newFile != null && newFile.exists()) {
                    newFile.delete();
                }
            } catch (IOException e) {
            }
            // Like the transfer path, this runs only when write ended with a cancel or a
            // completion.
            if (state == 2 || state == 3) {
                delete(sourceFile, target);
            }
        }
    }

    /**
     * 在SMB路径之间复制文件，可选择在完成后删除源文件。
     * @param deleteOld 是否删除源文件
     * @param source 源文件地址为SMB地址。
     * @param destDir 目标SMB目录。
     * @param listener 传输监听器。
     */
    private void generalCopyAccessFile(boolean deleteOld, String source, String destDir, OnFileListener listener) {
        SmbFile old = null;
        SmbFile newFile = null;
        String target = "";
        try {
            old = SmbBuilder.getSmbFile(source);
            if (!old.exists() || old.isDirectory()) {
                MyLog.v(TAG, "copyFile: file not exist or is directory, "+source);
                return;
            }
            listener.onStart();
            newFile = createSmbFile(destDir, old.getName(), old.getPath(), listener);
            target = newFile.getPath();
            write(old, newFile, listener);
            if (state == 3)
                listener.onFileChanged(FileInfo.getFileInfo(newFile));
            // Same routine as the three-argument copy, plus an optional delete of the SMB source,
            // done only after state reaches 3.
            if (state == 3 && deleteOld && old != null && old.exists())
                old.delete();
        } catch (Exception e) {
            listener.onFail();
            e.printStackTrace();
        } finally {
            try {
                if (state == 2 && newFile != null && newFile.exists()) {
                    newFile.delete();
                }
            } catch (IOException e) {
            }
            if (state == 2 || state == 3) {
                delete(source, target);
            }
        }
    }

    /**
     * <pre>
     *     将源SMB文件内容转存到新建的SMB文件中。
     * </pre>
     * @param sourceFile 源SMB文件。
     * @param newFile 新建的SMB文件。
     * @param listener 传输监听器。
     * @throws Exception
     */
    private void write(SmbFile sourceFile, SmbFile newFile, OnFileListener listener) throws Exception {
        // Returning here keeps state at 1, so the caller reports no change and deletes nothing.
        if (listener.onCancel())
            return;
        String fromName = sourceFile.getPath();
        String toName = newFile.getPath();
        long compeleteSize = 0;
        long seek = 0;
        long fileSize = sourceFile.length();
        String fileName = sourceFile.getName();
        SmbRandomAccessFile from = null;
        SmbRandomAccessFile to = null;
        try {
            // A saved record for this exact source/target path pair means an earlier run stopped
            // partway. Resuming then starts at startPos plus the completed size: a record with
            // startPos 0 and 4096 bytes done makes both files seek to 4096, and counting goes on
            // from 4096.
            FileOperationInfo info = fileOperationInfoDao.getInfo(fromName, toName);
            state = 1;
            if (info == null) {
                info = new FileOperationInfo(0, (int)(fileSize-1), 0, fromName, toName);
                fileOperationInfoDao.saveInfo(info);
            } else {
                compeleteSize = info.getCompeleteSize();
                seek = info.getStartPos()+compeleteSize;
            }
            from = new SmbRandomAccessFile(sourceFile, "r");
            to = new SmbRandomAccessFile(newFile, "rw");
            // Both files seek to the same offset, so each byte lands at the same position in the
            // target as in the source.
            from.seek(seek);
            to.seek(seek);
            byte[] bt = new byte[SMB_BUFFER_COUNT];
            int count = 0;
            // An empty source reads -1 at once, so state becomes 3 and progress is reported as 0
            // of 0.
            while ((count = from.read(bt, 0 , SMB_BUFFER_COUNT)) != -1) {
                to.write(bt, 0, count);
                compeleteSize += count;
                // The running total is passed to update after every chunk, and only then is
                // progress reported.
                update(compeleteSize, fromName, toName);
                listener.execute(fileName, compeleteSize, fileSize);
                // Cancellation is checked only between chunks, so the chunk already written stays
                // in the target.
                if (listener.onCancel()) {
                    state = 2;
                    break;
                }
            }
            // The last progress report is repeated as the completion signal; a cancel skips it.
            if (state != 2) {
                state = 3;
                listener.execute(fileName, compeleteSize, fileSize);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Marking -1 before rethrowing is what keeps the caller's finally block from deleting
            // the target or calling delete.
            state = -1;
            throw e;
        } finally {
            if (from != null) {
                try {
                    from.close();
                } catch (IOException e) {
                }
            }
            if (to != null) {
                try {
                    to.close();
                } catch (IOException e2) {
                }
            }
        }
    }

    /**
     * 用于将本地文件内容写入到新建的SMB文件中，追加断点续传功能。
     * @param originFile 本地地址。
     * @param newFile 新创建的SMB地址。
     * @param listener 传输监听器。
     * @throws Exception
     */
    private void write(File originFile, SmbFile newFile, OnFileListener listener) throws Exception {
        if (listener.onCancel())
            return;
        // Clears the inherited stop flag before each local-to-SMB run.
        isStop = false;
        String fromName = originFile.getPath();
        String toName = newFile.getPath();
        long compeleteSize = 0;
        long seek = 0;
        long fileSize = originFile.length();
        String fileName = originFile.getName();
        RandomAccessFile from = null;
        SmbRandomAccessFile to = null;
        try {
            // Without a DAO no record is read or saved, so every run starts at offset 0.
            if (fileOperationInfoDao != null) {
                FileOperationInfo info = fileOperationInfoDao.getInfo(fromName, toName);
                MyLog.d(TAG, "info = "+info);
                if (info != null) {
                    compeleteSize = info.getCompeleteSize();
                    seek = info.getStartPos()+compeleteSize;
                } else {
                    info = new FileOperationInfo(0, (int)(fileSize-1), 0, fromName, toName);
                    fileOperationInfoDao.saveInfo(info);
                }
            }
            state = 1;
            MyLog.d(TAG, "compeleteSize = "+compeleteSize+"\tfileSize = "+fileSize+"\tseek = "+seek);
            from = new RandomAccessFile(originFile, "r");
            to = new SmbRandomAccessFile(newFile, "rw");
            from.seek(seek);
            to.seek(seek);
            byte[] bt = new byte[SMB_BUFFER_COUNT];
            int count = 0;
            while ((count = from.read(bt, 0 , SMB_BUFFER_COUNT)) != -1) {
                // The helper may close this handle and open another one, so the returned handle
                // must replace it; the finally block then closes the right one.
                to = write(to, toName, bt, count, compeleteSize);
                compeleteSize += count;
                update(compeleteSize, fromName, toName);
                listener.execute(fileName, compeleteSize, fileSize);
                MyLog.d(TAG, "fileName = "+fileName+"\tfileSize = "+fileSize+"\tcompeleteSize = "+compeleteSize);
                if (listener.onCancel()) {
                    state = 2;
                    break;
                }
            }
            if (state != 2) {
                state = 3;
                listener.execute(fileName, compeleteSize, fileSize);
            }
        } catch (Exception e) {
            e.printStackTrace();
            state = -1;
            throw e;
        } finally {
            if (from != null) {
                try {
                    from.close();
                } catch (IOException e) {
                }
            }
            if (to != null) {
                try {
                    to.close();
                } catch (IOException e2) {
                }
            }
            // closeQueue runs after both handles are closed, whether the write succeeded, was
            // cancelled or threw.
            closeQueue();
        }
    }

    /**
     * 将内容写入到目标文件中，如果写入过程中出现异常，则重新打开目标文件，重新定位文件指针并重新写入。
     * @param to 写入的目标SMB文件。
     * @param toName 写入的目标文件路径。
     * @param bt 要写入的内容。
     * @param count 要写入内容的长度。
     * @param seek 要写入目标文件的偏移量。
     * @return the handle to write the next chunk with: the reopened one after a failed write.
     * @throws Exception
     */
    private SmbRandomAccessFile write(SmbRandomAccessFile to, String toName, byte[] bt, int count, long seek) throws Exception {
        // One retry per chunk: a failed write closes the handle, reopens the target by path, seeks
        // to the chunk's offset and writes the same bytes again.
        try {
            to.write(bt, 0, count);
        } catch (Exception e) {
            e.printStackTrace();
            if (to != null) {
                try {
                    to.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            // If the target cannot be reopened, the first write's exception is thrown, not a null
            // pointer error.
            to = createAccessFile(toName, "rw");
            if (to == null) throw e;
            try {
                // A failed seek is only logged, and the retried write goes ahead at wherever the
                // new handle points.
                to.seek(seek);
            } catch (SmbException e1) {
                e1.printStackTrace();
            }
            try {
                to.write(bt, 0, count);
            } catch (Exception e1) {
                try {
                    to.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                // After the retry also fails, its handle is closed so the caller gets an exception
                // and no open handle; the caller's own handle was closed earlier.
                throw e1;
            }
        }
        return to;
    }

    /**
     * <pre>
     *     在指定的父目录下创建SMB文件，父目录不存在时先创建并通知监听器，重名时在文件名后追加序号。
     * </pre>
     * @param parentPath 父目录。
     * @param fileName 文件名。
     * @param source 源文件路径。
     * @param listener 监听器。
     * @return 新建的SMB文件。
     * @throws IOException
     */
    private SmbFile createSmbFile(String parentPath, String fileName, String source, OnFileListener listener) throws IOException {
        SmbFile destPlace = SmbBuilder.getSmbFile(parentPath);
        MyLog.d(TAG, "destPlace = "+destPlace+"\tPath == "+destPlace.getPath());
        // A new parent directory is reported through onFileChanged before any file is created in
        // it.
        if (!destPlace.exists()) {
            destPlace.mkdirs();
            //更新本地目录
            listener.onFileChanged(FileInfo.getFileInfo(destPlace));
        }
        SmbFile newFile = SmbBuilder.getSmbFile(StringUtils.makePath(parentPath, fileName));
        int i = 1;
        // Clashing names get a numbered suffix before the extension, so "a.txt" becomes "a 1.txt"
        // and then "a 2.txt", with no upper limit. A name that holds a partial copy of the source
        // with a progress record is taken again, so the transfer resumes there.
        String ext = StringUtils.getExtFromFilename(fileName);
        // With no DAO, any existing name counts as a clash. A file name without an extension gets
        // the suffix at the end, so "notes" becomes "notes 1".
        while (newFile.exists() && (fileOperationInfoDao == null || fileOperationInfoDao.getInfo(source, newFile.getPath()) == null)) {
            newFile = SmbBuilder.getSmbFile(StringUtils.makePath(parentPath, StringUtils.getNameFromFilename(fileName)+
                    " "+ i++ + (TextUtils.isEmpty(ext) ? "" : "."+ext)));
        }

        // A name reused for resuming already exists, so its partial content is kept; only a fresh
        // name is created empty here.
        if (!newFile.exists()) {
            newFile.createNewFile();
        }
        return newFile;
    }
}
