/*
 * Keeps a current sort key (name, size, date or type) and a direction, and hands out the matching
 * Comparator for FileInfo. The four comparators are built once and stored in a map keyed by
 * SortMethod. Each one goes through FileComparator, which reads the outer asc flag on every call,
 * so flipping direction takes effect without fetching a new comparator. getSelectedItem maps the
 * key to an index from 0 to 3 in enum order, and the match methods test the current state.
 */
package com.velrelin.cloud.value;

import android.text.TextUtils;

import com.velrelin.cloud.model.FileInfo;
import com.velrelin.cloud.util.StringUtils;

import java.util.Comparator;
import java.util.HashMap;

public class FileSort {
    public enum SortMethod {
        name, size, date, type
    }

    private abstract class FileComparator implements Comparator<FileInfo> {
        @Override
        public int compare(FileInfo object1, FileInfo object2) {
            if (asc) {
                return doCompare(object1, object2);
            }
            else {
                return -doCompare(object1, object2);
            }
        }

        protected abstract int doCompare(FileInfo object1, FileInfo object2);
    }

    // 文件名比较
    private Comparator nameComparator = new FileComparator(){
        @Override
        protected int doCompare(FileInfo object1, FileInfo object2) {
            // Directories sort before files. An entry with an empty name sorts before
            // other entries of the same kind.
            if (object1.isDir != object2.isDir) {
                return object1.isDir ? -1:1;
            }
            else {
                String name1 = TextUtils.isEmpty(object1.fileName) ? "" : object1.fileName;
                String name2 = TextUtils.isEmpty(object2.fileName) ? "" : object2.fileName;
                return name1.compareToIgnoreCase(name2);
            }
        }
    };


    // 文件大小比较
    private Comparator sizeComparator = new FileComparator(){
        @Override
        protected int doCompare(FileInfo object1, FileInfo object2) {
            // Reducing the long difference to -1, 0 or 1 avoids an int cast, where a 3 GB gap
            // would wrap and lose its sign.
            return longToCompareInt(object1.fileSize - object2.fileSize);
        }
    };

    // 文件时间比较
    private Comparator dateComparator = new FileComparator(){
        @Override
        protected int doCompare(FileInfo object1, FileInfo object2) {
            // The operands are reversed, so ascending mode puts newer files first: dates 200 and
            // 100 give -1, placing 200 ahead.
            return longToCompareInt(object2.modifiedDate - object1.modifiedDate);
        }
    };

    // 文件扩展名比较
    private Comparator typeComparator = new FileComparator(){
        @Override
        protected int doCompare(FileInfo object1, FileInfo object2) {
            // Compares the getExtFromFilename results first, ignoring case. On a tie it falls back
            // to the getNameFromFilename results.
            int ret = StringUtils.getExtFromFilename(object1.fileName).compareToIgnoreCase(StringUtils.getExtFromFilename(object2.fileName));
            if (ret != 0) {
                return ret;
            }
            else {
                return StringUtils.getNameFromFilename(object1.fileName).compareToIgnoreCase(StringUtils.getNameFromFilename(object2.fileName));
            }
        }
    };

    private SortMethod sortMethod = SortMethod.name;
    private boolean asc = true;
    private HashMap<SortMethod, Comparator> mComparatorList = new HashMap<>();

    public FileSort() {
        mComparatorList.put(SortMethod.name, nameComparator);
        mComparatorList.put(SortMethod.size, sizeComparator);
        mComparatorList.put(SortMethod.date, dateComparator);
        mComparatorList.put(SortMethod.type, typeComparator);

    }

    public void updateSort(SortMethod SortMethod, boolean asc) {
        this.sortMethod = SortMethod;
        this.asc = asc;
    }

    /**
     * Direction toggles on every call, even when the key changes, so choosing a new key right
     * after an ascending sort yields descending.
     */
    public void updateSort(FileSort.SortMethod SortMethod) {
        this.sortMethod = SortMethod;
        this.asc = !this.asc;
    }

    /**
     * Changes only the key; the direction stays as it was.
     */
    public void setSortMethog(FileSort.SortMethod SortMethod) {
        this.sortMethod = SortMethod;

    }
    public SortMethod getSortMethod() {
        return  this.sortMethod;
    }

    public void setAscending() {
        this.asc = true;
    }

    public void setDescending() {
        this.asc = false;
    }

    public boolean isAsc() {
        return this.asc;
    }

    public int getSelectedItem() {
        // A null key reports index 0, the same as name.
        if (this.sortMethod == null) {
            return 0;
        }

        if (SortMethod.name.equals(this.sortMethod)) {
            return 0;
        }
        else if (SortMethod.size.equals(this.sortMethod)) {
            return 1;
        }
        else if (SortMethod.date.equals(this.sortMethod)) {
            return 2;
        }
        else if (SortMethod.type.equals(this.sortMethod)) {
            return 3;
        }
        else {
            return 0;
        }
    }

    public boolean match(FileSort.SortMethod SortMethod, boolean asc) {
        // With a null key this returns false, even when null is passed in.
        if (this.sortMethod != null) {
            return this.sortMethod.equals(SortMethod) && this.asc == asc;
        }
        return false;
    }

    public boolean match(FileSort.SortMethod SortMethod) {
        if (this.sortMethod != null) {
            return this.sortMethod.equals(SortMethod);
        }
        return false;
    }

    public Comparator getComparator() {
        // Returns null when sortMethod is null, because the map has no null key.
        return mComparatorList.get(this.sortMethod);
    }

    private int longToCompareInt(long result) {
        // Maps any long to its sign, so -5000000000 becomes -1.
        return result > 0 ? 1 : (result < 0 ? -1 : 0);
    }
}
