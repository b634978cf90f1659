/*
 * Accepts SMB listing entries that are not hidden and are either folders or files whose name
 * matches the extension pattern for one file category. The constructor compiles that one pattern,
 * and accept combines it with the hidden and directory checks.
 */
package com.velrelin.cloud.filter;

import android.annotation.SuppressLint;

import com.velrelin.cloud.activity.FileCategoryHelper;

import java.util.regex.Pattern;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;

public class CategoryFileFilter implements SmbFileFilter {

    private String IMAGE_REGEX = "(?i).+?\\.(JPEG|jpeg|JPG|jpg|GIF|gif|BMP|bmp|PNG|png)$";
    private String DOC_REGEX = "(?i).+?\\.(TXT|txt|RTF|rtf|EPUB|epub|MOBI|mobi|PDF|pdf|DOC|doc|"
            + "DOCX|docx|DOT|dot|XLS|xls|XLSX|xlsx|XLT|xlt|PPT|ppt|"
            + "PPTX|pptx|POT|pot|PPS|pps)$";
    private String AUDIO_REGEX = "(?i).+?\\.(FLAC|flac|APE|ape|mp3|MP3)$";
    private String VIDEO_REGEX =
            "(?i).+?\\.(mp4|MP4|rmvb|RMVB|mkv|MKV|avi|AVI|mov|MOV|divx|DIVX|mpeg|MPEG|"
                    + "mov|MOV|flv|FLV|wmv|WMV)$";
    private String APK_REGEX = "(?i).+?\\.(apk|APK)$";
    /**
     * Stays null for any category without a case in the switch, and then only directories are
     * accepted.
     */
    private Pattern pattern;

    public CategoryFileFilter(FileCategoryHelper.FileCategory type) {
        switch (type) {
            case Picture:
                pattern = Pattern.compile(IMAGE_REGEX);
                break;
            case Doc:
                pattern = Pattern.compile(DOC_REGEX);
                break;
            case Music:
                pattern = Pattern.compile(AUDIO_REGEX);
                break;
            case Video:
                pattern = Pattern.compile(VIDEO_REGEX);
                break;
            case Apk:
                pattern = Pattern.compile(APK_REGEX);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean accept(SmbFile smbFile) throws SmbException {
        // Directories pass whatever their name, so folders stay browsable under every category;
        // exceptions from isHidden and isDirectory propagate to the caller.
        return !smbFile.isHidden() && (smbFile.isDirectory() || isCompile(smbFile.getName()));
    }

    @SuppressLint("DefaultLocale")
    private boolean isCompile(String fileName) {
        if (pattern == null) {
            return false;
        } else {
            // Each pattern needs at least one character before the dot and must end the string, so
            // "photo.JPG" matches the picture pattern but ".png" and "a.png.bak" do not.
            return pattern.matcher(fileName.toLowerCase()).find();
        }
    }
}
