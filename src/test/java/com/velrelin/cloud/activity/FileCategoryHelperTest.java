/*
 * Checks that FileCategoryHelper.getCategoryFromPath picks a category from the path's last
 * extension, in any letter case, and falls back to Other.
 */
package com.velrelin.cloud.activity;

import android.app.Application;

import com.velrelin.cloud.activity.FileCategoryHelper.FileCategory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/** The category (and so the icon and thumbnail) a file gets from its path. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileCategoryHelperTest {

    @Test
    public void categoryComesFromTheExtensionOfThePath() {
        // The extension is upper case and the path is an SMB URL, yet the result is Music, so the
        // match ignores case and the path's scheme.
        assertEquals(FileCategory.Music, FileCategoryHelper.getCategoryFromPath("smb://h/public/Music/Song.MP3"));
        assertEquals(FileCategory.Video, FileCategoryHelper.getCategoryFromPath("/sdcard/Movies/clip.mkv"));
        assertEquals(FileCategory.Picture, FileCategoryHelper.getCategoryFromPath("/sdcard/DCIM/Camera/IMG_1.JPG"));
        assertEquals(FileCategory.Doc, FileCategoryHelper.getCategoryFromPath("/sdcard/report.docx"));
        assertEquals(FileCategory.Doc, FileCategoryHelper.getCategoryFromPath("/sdcard/notes.txt"));
        // "a.tar.APK" counts as Apk: only the text after the last dot decides.
        assertEquals(FileCategory.Apk, FileCategoryHelper.getCategoryFromPath("/sdcard/Download/a.tar.APK"));
        assertEquals(FileCategory.Other, FileCategoryHelper.getCategoryFromPath("/sdcard/archive.zip"));
        // The dot in the directory name "dir.v2" is not taken as an extension, so an extensionless
        // file is Other.
        assertEquals(FileCategory.Other, FileCategoryHelper.getCategoryFromPath("/sdcard/dir.v2/README"));
    }
}
