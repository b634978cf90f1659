/*
 * Checks that PathInfoDao keeps a history per device serial, capped at 15 rows and newest first. A
 * path saved again goes to the front rather than being added twice.
 */
package com.velrelin.cloud.dao;

import android.app.Application;

import com.velrelin.cloud.model.PathInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

/** The recent-files history: newest first, one row per path, 15 per device. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PathInfoDaoTest {

    @Test
    public void historyKeepsNewestFifteenPerDeviceWithoutRepeats() {
        PathInfoDao dao = new PathInfoDao(RuntimeEnvironment.getApplication());
        // Twenty saves, f0 to f19, go beyond the cap of 15 for sn1.
        for (int i = 0; i < 20; i++) {
            dao.saveInfo(new PathInfo("sn1", "f" + i, "smb://h/public/f" + i, i, i));
        }
        dao.saveInfo(new PathInfo("sn2", "other", "/sdcard/other", 0, 0));
        // f3 is saved again after the sn2 row, so it becomes sn1's newest and f19 moves to second.
        // The sn2 row counts only towards sn2.
        dao.saveInfo(new PathInfo("sn1", "f3", "smb://h/public/f3", 3, 3));

        ArrayList<PathInfo> list = dao.getInfosByDevice("sn1");
        assertEquals(15, list.size());
        assertEquals("smb://h/public/f3", list.get(0).path);
        assertEquals("smb://h/public/f19", list.get(1).path);
        assertEquals(1, dao.getInfosByDevice("sn2").size());
    }
}
