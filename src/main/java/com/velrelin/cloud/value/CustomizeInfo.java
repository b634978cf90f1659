/*
 * Holds a name and up to five file-name suffixes, and matches file names against them. It also
 * packs the suffixes into one "&&"-joined string and back. Passing the output of getExtValue to
 * decoding refills the slots in order, with empty slots closed up.
 */
package com.velrelin.cloud.value;

import android.text.TextUtils;

public class CustomizeInfo {
    private final String separator = "&&";
    public String name;
    public String ext1;
    public String ext2;
    public String ext3;
    public String ext4;
    public String ext5;

    public boolean hasExt() {
        return !TextUtils.isEmpty(ext1) || !TextUtils.isEmpty(ext2) || !TextUtils.isEmpty(ext3) ||
                !TextUtils.isEmpty(ext4) || !TextUtils.isEmpty(ext5);
    }

    public boolean isCompile(String fileName) {
        return isCompile(fileName, ext1) || isCompile(fileName, ext2) || isCompile(fileName, ext3) ||
                isCompile(fileName, ext4) || isCompile(fileName, ext5);
    }

    public boolean isCompile(String fileName, String ext) {
        // Lower-casing both sides lets "Song.MP3" match "mp3". The empty check comes first because
        // endsWith("") would accept any name.
        return !TextUtils.isEmpty(ext) && fileName.toLowerCase().endsWith(ext.toLowerCase());
    }

    public String getExtValue() {
        StringBuffer sb = new StringBuffer();

        // Only ext5 gets no trailing separator, so ext1="mp3" and ext3="wav" give "mp3&&wav&&".
        sb.append(TextUtils.isEmpty(ext1) ? "" : ext1 + separator);
        sb.append(TextUtils.isEmpty(ext2) ? "" : ext2 + separator);
        sb.append(TextUtils.isEmpty(ext3) ? "" : ext3 + separator);
        sb.append(TextUtils.isEmpty(ext4) ? "" : ext4 + separator);
        sb.append(TextUtils.isEmpty(ext5) ? "" : ext5);

        return sb.toString();
    }

    /**
     * 解码扩展名
     */
    public void decoding(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return ;
        }

        // split drops trailing empty pieces, so "mp3&&wav&&" yields two items.
        String[] msg1 = msg.split(separator);
        if (msg1 == null || msg1.length <= 0) {
            return ;
        }

        // Piece i fills slot i+1. Pieces past the fifth are ignored, and slots with no piece keep
        // their old values.
        for (int i=0; i<msg1.length; i++) {
            switch (i) {
                case 0:
                    ext1 = msg1[i];
                    break;
                case 1:
                    ext2 = msg1[i];
                    break;
                case 2:
                    ext3 = msg1[i];
                    break;
                case 3:
                    ext4 = msg1[i];
                    break;
                case 4:
                    ext5 = msg1[i];
                    break;
            }
        }
    }

}
