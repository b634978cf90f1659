/*
 * Holds a set of files chosen for a later paste, plus a flag saying whether that paste moves or
 * copies them. copy and move replace the whole set and set the flag, and clear empties both. The
 * remaining methods report total size, path membership and whether anything is selected. List
 * access is synchronized on the list object itself.
 */
package com.velrelin.cloud.value;

import com.velrelin.cloud.model.FileInfo;

import java.util.ArrayList;

public class FileInteraction {

    private boolean moving = false;

    private ArrayList<FileInfo> selectedFiles = new ArrayList<FileInfo>();

    public boolean isMoving() {
        return this.moving;
    }


    public ArrayList<FileInfo> getSelectedFiles() {
        return this.selectedFiles;
    }

    public void copy(ArrayList<FileInfo> selectedFiles) {
        this.moving = false;
        copyFileInfos(selectedFiles);
    }

    public void move(ArrayList<FileInfo> selectedFiles) {
        this.moving = true;
        copyFileInfos(selectedFiles);
    }

    public void clear() {
        synchronized (this.selectedFiles) {
            this.selectedFiles.clear();
        }
        this.moving = false;
    }

    public boolean isMoveState() {
        return this.moving;
    }

    public boolean canPaste() {
        return !this.selectedFiles.isEmpty();
    }

    public long getFileSize() {
        long size = 0L;
        synchronized (this.selectedFiles) {
            if (this.selectedFiles != null && selectedFiles.size() > 0) {
                for (FileInfo info: selectedFiles) {
                    // Sums fileSize over every entry; an empty selection gives 0.
                    size += info.fileSize;
                }
            }
        }
        return size;
    }

    public boolean isFileSelected(String path) {
        synchronized (this.selectedFiles) {
            for (FileInfo f : this.selectedFiles) {
                // The path comparison ignores case, so "/A/b.txt" matches "/a/B.TXT".
                if (f.filePath.equalsIgnoreCase(path)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void copyFileInfos(ArrayList<FileInfo> selectedFiles) {
        synchronized (this.selectedFiles) {
            // Clearing first makes each call replace the selection rather than extend it. The same
            // list object is reused, so a list returned by getSelectedFiles sees the change.
            this.selectedFiles.clear();
            for (FileInfo f : selectedFiles)
                this.selectedFiles.add(f);
        }
    }

}
