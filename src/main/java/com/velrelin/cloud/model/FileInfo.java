/*
 * Describes one local or SMB file or directory, and TABLE_SQL defines a file_info table for
 * storing such entries. The static getFileInfo factories build instances in several ways: from a
 * "name::isDir::size::seconds" listing string, from a path resolved through SmbBuilder or
 * java.io.File, or from an existing File or SmbFile. A factory returns null when the target is
 * missing or a parse or SMB attribute read fails. Two of them also return null for recycle-bin or
 * System Volume Information paths. equals and hashCode both key on filePath, isDir and isSmb.
 */
package com.velrelin.cloud.model;

import android.text.TextUtils;

import com.velrelin.cloud.activity.SmbBuilder;
import com.velrelin.cloud.filter.CustomFileFilter;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.util.StringUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

import jcifs.smb.SmbFile;

public class FileInfo implements Serializable {
    public static final String TABLE_NAME = "file_info";
    public static final String TABLE_SQL = "CREATE TABLE " + TABLE_NAME + "("
            + "sign char, "
            + "category char, "
            + "fileName char, "
            + "filePath char, "
            + "parentPath char, "
            + "fileSize long, "
            + "isDir int, "
            + "modifiedDate long, "
            + "canRead int, "
            + "canWrite int" + ")";

    /**
     * Changing this id makes previously serialized FileInfo objects fail to deserialize.
     */
    private static final long serialVersionUID = -8102062480396860532L;
    private static final String TAG = "FileInfo";
    public String fileName;
    public String filePath;
    public String parentPath;
    public long fileSize;
    public boolean isDir;
    public long modifiedDate;
    public boolean canRead;
    public boolean canWrite;
    public boolean isHidden;
    /**
     * True when the entry was read through jcifs SmbFile rather than java.io.File.
     */
    public boolean isSmb;
    public boolean isAlbum;
    /**
     * No factory in this class sets isAlbum, selected, childrens, count or dbId, so they keep
     * their default values.
     */
    public boolean selected;
    public List<FileInfo> childrens;
    public int count;
    public long dbId;

    public FileInfo() {

    }

    public FileInfo(String fileName, String filePath, String parentPath, long fileSize, boolean isDir, long modifiedDate, boolean canRead, boolean canWrite, boolean isHidden, boolean isSmb) {
        this.fileName = fileName;
        this.filePath = filePath;
        this.parentPath = parentPath;
        this.fileSize = fileSize;
        this.isDir = isDir;
        this.modifiedDate = modifiedDate;
        this.canRead = canRead;
        this.canWrite = canWrite;
        this.isHidden = isHidden;
        this.isSmb = isSmb;
    }

    /**
     * Parses an entry of the form "name::isDir::size::seconds", optionally ending with "|".
     */
    public static FileInfo getFileInfo(String curPath, String info) {

        // The trailing pipe is stripped first so the last field parses as a number. For
        // "a.txt::0::12::5|" this gives name a.txt, a file, size 12 and modifiedDate 5000.
        if (info.endsWith("|")) {
            info = info.substring(0, info.length() - 1);
        }
        FileInfo fileInfo = new FileInfo();
        try {
            String[] arrays = info.split("::");
            // Any other field count skips parsing, leaving name, size and date at their defaults,
            // and the method still goes on to build the paths.
            if (arrays != null && arrays.length == 4) {
                for (int i = 0; i < arrays.length; i++) {
                    String value = arrays[i];
                    if (i == 0) {
                        fileInfo.fileName = value;
                    } else if (i == 1) {
                        // Only the exact string "1" marks a directory, and any other value means a
                        // file.
                        fileInfo.isDir = value.equals("1") ? true : false;
                    } else if (i == 2) {
                        // A non-numeric size or time throws NumberFormatException, which the catch
                        // turns into a null result.
                        fileInfo.fileSize = Long.valueOf(value);
                    } else if (i == 3) {
                        // Converts seconds to milliseconds, so 5 becomes 5000.
                        fileInfo.modifiedDate = Long.valueOf(value) * 1000;
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }

        if (!curPath.startsWith("smb://")) {
            curPath = "smb://" + curPath;
        }

        fileInfo.filePath = StringUtils.makePath(curPath, fileInfo.fileName);

        // A path containing either Windows system folder name is dropped by returning null, and so
        // is anything beneath such a folder.
        if (!TextUtils.isEmpty(fileInfo.filePath)
                && (fileInfo.filePath.contains("$RECYCLE.BIN") || fileInfo.filePath.contains("System Volume Information"))) {
            return null;
        }

        fileInfo.parentPath = curPath;
        // Listing strings carry no permission or hidden flags, so the entry is assumed readable,
        // writable and visible.
        fileInfo.canRead = true;
        fileInfo.canWrite = true;
        fileInfo.isHidden = false;
        fileInfo.isSmb = true;

        return fileInfo;
    }

    /**
     * Takes the name from the last part of filePath and delegates to createFileInfo, so it returns
     * null when the file does not exist.
     */
    public static FileInfo getFileInfo(boolean isSmb, String filePath) {
        FileInfo fileInfo = null;
        String fileName = StringUtils.getNameFromFilepath(filePath);
        fileInfo = createFileInfo(isSmb, filePath, fileName);

        return fileInfo;
    }

    /**
     * Joins the parent path and name into a path, then builds the entry the same way as the
     * path-only overload.
     */
    public static FileInfo getFileInfo(boolean isSmb, String parentPath, String fileName) {
        FileInfo fileInfo = null;
        String filePath = StringUtils.makePath(parentPath, fileName);
        fileInfo = createFileInfo(isSmb, filePath, fileName);

        return fileInfo;

    }

    /**
     * On the SMB branch, exceptions are logged and swallowed, which leaves the result null. The
     * local branch checks existence through java.io.File and has no try block.
     */
    private static FileInfo createFileInfo(boolean isSmb, String filePath, String fileName) {
        FileInfo fileInfo = null;

        if (isSmb) {
            try {
                SmbFile smbFile = SmbBuilder.getSmbFile(filePath);
                if (!smbFile.exists()) {
                    return null;
                }
                String path = smbFile.getPath();
                boolean isDir = smbFile.isDirectory();
                // Directories always get a trailing slash in filePath, so the same folder compares
                // equal whether or not the input path ended with one.
                if(isDir) {
                    if(!path.endsWith("/")) {
                        path += "/";
                    }
                }
                // fileName is the value the caller passed, not smbFile.getName().
                fileInfo = new FileInfo(fileName, path, smbFile.getParent(), smbFile.length(),
                        isDir,
                        smbFile.lastModified(), smbFile.canRead(), smbFile.canWrite(),
                        smbFile.isHidden(), isSmb);

            } catch (Exception e) {
                e.printStackTrace();
                MyLog.e(TAG, e.toString());
            }
        } else {
            File file = new File(filePath);
            if (!file.exists()) {
                return null;
            }

            fileInfo = new FileInfo(fileName, filePath, file.getParent(), file.length(),
                    file.isDirectory(),
                    file.lastModified(), file.canRead(), file.canWrite(), file.isHidden(), isSmb);
        }
        return fileInfo;
    }

    /**
     * Copies the attributes of a File at the same path into a new entry, with isSmb left false.
     * Unlike the other factories it never returns null.
     */
    public static FileInfo getFileInfo(File file, FilenameFilter filter) {
        String curPath = file.getPath();
        File localFile = new File(curPath);
        FileInfo fileInfo = new FileInfo();
        fileInfo.canRead = localFile.canRead();
        fileInfo.canWrite = localFile.canWrite();
        fileInfo.isHidden = localFile.isHidden();
        fileInfo.fileName = file.getName();
        fileInfo.modifiedDate = localFile.lastModified();
        fileInfo.isDir = localFile.isDirectory();
        fileInfo.filePath = curPath;
        fileInfo.parentPath = localFile.getParent();
        // Directories keep fileSize 0, because File.length is unspecified for directories.
        if (!fileInfo.isDir) {
            fileInfo.fileSize = localFile.length();
        }

        return fileInfo;
    }

    public static FileInfo getFileInfo(SmbFile file, CustomFileFilter filter) {
        FileInfo fileInfo = new FileInfo();
        try {
            fileInfo.canRead = file.canRead();
            fileInfo.canWrite = file.canWrite();
            fileInfo.isHidden = file.isHidden();
            fileInfo.isSmb = true;
            String name = file.getName();
            // jcifs reports directory names with a trailing slash, and it is removed so fileName
            // holds the bare name: "docs/" becomes "docs".
            if (name.endsWith("/")) {
                name = name.substring(0, name.length() - 1);
            }
            fileInfo.fileName = name;
            fileInfo.modifiedDate = file.lastModified();
            fileInfo.isDir = file.isDirectory();
            fileInfo.filePath = file.getPath();
            fileInfo.parentPath = file.getParent();
            if (!fileInfo.isDir) {
                fileInfo.fileSize = file.length();
            }
            // The system-folder check runs only after every attribute read has succeeded.
            if (fileInfo.filePath.contains("$RECYCLE.BIN") || fileInfo.filePath.contains("System Volume Information")) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }

        return fileInfo;
    }

    /**
     * Same as the filtered SmbFile variant, except that system-folder paths are kept and a missing
     * modification time is replaced.
     */
    public static FileInfo getFileInfo(SmbFile file) {
        FileInfo fileInfo = new FileInfo();

        try {
            fileInfo.canRead = file.canRead();
            fileInfo.canWrite = file.canWrite();
            fileInfo.isHidden = file.isHidden();
            fileInfo.isSmb = true;
            String name = file.getName();
            if (name.endsWith("/")) {
                name = name.substring(0, name.length() - 1);
            }
            fileInfo.fileName = name;
            long lastModified = file.lastModified();
            // A lastModified of 0 or less becomes the current clock time in milliseconds.
            fileInfo.modifiedDate = lastModified > 0 ? lastModified : new Date().getTime();
            fileInfo.isDir = file.isDirectory();
            fileInfo.filePath = file.getPath();
            fileInfo.parentPath = file.getParent();
            if (!fileInfo.isDir) {
                fileInfo.fileSize = file.length();
            }
        } catch (Exception e) {
            return null;
        }

        return fileInfo;
    }

    @Override
    public boolean equals(Object object) {
        // Entries match on filePath, isDir and isSmb, and otherwise equality falls back to object
        // identity. A null filePath on this object throws NullPointerException here.
        if(object instanceof FileInfo) {
            FileInfo info = (FileInfo) object;
            if(filePath.equals(info.filePath) && isDir == info.isDir && isSmb == info.isSmb) {
                return true;
            }
        }

        return super.equals(object);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal entries share a hash. A null
        // filePath contributes 0.
        int result = filePath == null ? 0 : filePath.hashCode();
        result = 31 * result + (isDir ? 1 : 0);
        return 31 * result + (isSmb ? 1 : 0);
    }
}
