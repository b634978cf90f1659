/*
 * Checks that FileInfoDao keeps rows per device serial and category. Deleting one folder's rows
 * for a category must leave the rows in its subfolders and in other categories. The test saves
 * music in a folder and in its Live/ subfolder, plus a video in the same folder. It then deletes
 * and re-adds that folder as a rescan does, and reads both categories back. The two helpers build
 * a FileInfo from a folder and a name, and turn a result list into its file names.
 */
package com.velrelin.cloud.dao;

import android.app.Application;

import com.velrelin.cloud.activity.FileCategoryHelper.FileCategory;
import com.velrelin.cloud.model.FileInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** A category's rows of the share: a folder scanned again replaces its own rows and keeps its subfolders'. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileInfoDaoTest {

    @Test
    public void scanningAFolderAgainReplacesItsCategoryRows() {
        // The DAO runs on the plain Application that @Config sets, not on the app's own
        // application class.
        FileInfoDao dao = new FileInfoDao(RuntimeEnvironment.getApplication());
        String music = "smb://h/public/Music/";
        dao.addInfos("sn1", FileCategory.Music, Arrays.asList(song(music, "gone.mp3"), song(music + "Live/", "live.mp3")));
        // The video shares the music folder's path, so only its category keeps it out of the music
        // delete below.
        dao.addInfos("sn1", FileCategory.Video, Arrays.asList(song(music, "clip.mp4")));

        // gone.mp3 was deleted on the share; the scan saves the folder as ScanFileService does
        dao.delete("sn1", FileCategory.Music, music);
        // Rows under Live/ also begin with the deleted folder path yet survive, so the delete
        // covers files directly in that folder only.
        dao.addInfos("sn1", FileCategory.Music, Arrays.asList(song(music, "new.mp3")));

        // gone.mp3 is absent, and the subfolder row is kept alongside the new one.
        assertEquals(Arrays.asList("live.mp3", "new.mp3"), names(dao.getInfos("sn1", FileCategory.Music)));
        assertEquals(Arrays.asList("clip.mp4"), names(dao.getInfos("sn1", FileCategory.Video)));
    }

    private static FileInfo song(String dir, String name) {
        FileInfo info = new FileInfo();
        info.fileName = name;
        // filePath is the folder with the name appended, so a folder path must end with a slash,
        // as both music paths here do.
        info.filePath = dir + name;
        return info;
    }

    private static List<String> names(List<FileInfo> infos) {
        List<String> names = new ArrayList<>();
        for (FileInfo info : infos) {
            names.add(info.fileName);
        }
        return names;
    }
}
