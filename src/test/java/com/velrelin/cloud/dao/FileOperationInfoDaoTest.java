/*
 * Checks FileOperationInfoDao's record of one copy, keyed by source and target path. Two records
 * share a source and differ only in target, so each update or delete must touch just the matching
 * pair. The constructor's second argument is the end position that getEndPos returns. update
 * changes only the completed size.
 */
package com.velrelin.cloud.dao;

import android.app.Application;

import com.velrelin.cloud.model.FileOperationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The resume record of one copy: kept per source and target, advanced while writing, dropped when done. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileOperationInfoDaoTest {

    @Test
    public void recordFollowsTheCopyOfOneFile() {
        FileOperationInfoDao dao = new FileOperationInfoDao(RuntimeEnvironment.getApplication());
        String from = "smb://h/public/a.bin";
        String to = "/sdcard/a.bin";
        // 999 is the end position, and both records start with a completed size of 0.
        dao.saveInfo(new FileOperationInfo(0L, 999L, 0L, from, to));
        dao.saveInfo(new FileOperationInfo(0L, 49L, 0L, from, "/sdcard/b.bin"));

        // 512 bytes are marked done for the a.bin target only. The b.bin record with the same
        // source stays at 0.
        dao.update(512L, from, to);
        FileOperationInfo info = dao.getInfo(from, to);
        assertEquals(999L, info.getEndPos());
        assertEquals(512L, info.getCompeleteSize());
        assertEquals(0L, dao.getInfo(from, "/sdcard/b.bin").getCompeleteSize());

        dao.delete(from, to);
        assertNull(dao.getInfo(from, to));
        // The deleted pair has no record left, yet isHasInfos without arguments is still true
        // because the b.bin record remains.
        assertFalse(dao.isHasInfos(from, to));
        assertTrue(dao.isHasInfos());
    }
}
