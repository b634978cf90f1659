/*
 * Drives the About screen through AppRun, from the home screen after the LAN device pick. Before
 * each stage the test sets fields on Hosts.DEVICE and Hosts.WEB, then checks screen texts, toasts,
 * the files under target/share/upgrade and the services started. The stages run in order: no
 * bridge, already newest, newer firmware, then the common build's app update. tearDown puts back
 * the static fields the test changes.
 */
package com.velrelin.cloud.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.velrelin.cloud.AppRun;
import com.velrelin.cloud.R;
import com.velrelin.cloud.activity.service.AppDownloadService;
import com.velrelin.cloud.application.CustomApplication;
import com.velrelin.cloud.hosts.Hosts;
import com.velrelin.cloud.hosts.WebStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * About: the versions, the firmware upgrade onto the device found on the LAN (no bridge, latest, newer), and
 * the app-update row, which acts only in the "common" build.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /**
     * Emptied at the start of the test, so the file assertions see only this run's download.
     */
    private static final File UPGRADE = new File("target/share/upgrade");

    @After
    public void tearDown() {
        // Static state lives on across tests in the JVM, so it is reset here.
        CustomApplication.isCommon = false;
        Hosts.DEVICE.wdsSsid = null;
        AppRun.close();
    }

    @Test
    public void aboutUpgradesTheDevicesFirmware() throws Exception {
        Hosts.DEVICE.fwVersion = "1.0.0";
        Hosts.DEVICE.wdsSsid = null;
        Hosts.WEB.firmwareVersion = "1.0.0";
        Hosts.WEB.appVersionCode = 121;
        // listFiles returns null when the folder does not exist yet.
        for (File f : UPGRADE.listFiles() != null ? UPGRADE.listFiles() : new File[0]) {
            f.delete();
        }
        MyMainActivity main = AppRun.home();
        AppRun.pickDevice(main);
        Activity more = more(main);
        AboutActivity about = about(more);
        // texts puts one text per line, so this also checks the order of the labels and their
        // values.
        assertTrue(AppRun.texts(about), AppRun.texts(about).contains("1.2.0\nApp version\n1.2.0\nFirmware version\nV1.0.0"));
        AppRun.click(about, "App version");
        // Outside the common build, tapping the app-version row must start no service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        // With no bridged network, the firmware row only shows the connect-Wi-Fi tip.
        assertEquals(about.getString(R.string.ui_update_connect_wifi_tip), toastAfter(about, "Firmware version"));

        // the device bridged to a network: the home reads it from the device when it comes back
        Hosts.DEVICE.wdsSsid = "HomeAP";
        // Two Backs, About then More, so the home screen resumes and reads the bridged network
        // from the device.
        AppRun.back(AppRun.back(about));
        AppRun.idleUntil(() -> "HomeAP".equals(MyMainActivity.getGlobalConfig().bridgingSSID), 5000);
        more = more(main);
        about = about(more);
        // Device and web both report 1.0.0, so the newest-version tip is expected.
        assertEquals(about.getString(R.string.ui_update_newest_tip), toastAfter(about, "Firmware version"));

        Hosts.WEB.firmwareVersion = "1.0.1";
        // More stays below About, so about(more) reopens it from the same More screen.
        AppRun.back(about);
        about = about(more);
        AppRun.click(about, "Firmware version");
        waitFor(about, "V1.0.1", 5000);
        AppRun.click(about, "Update");
        waitFor(about, "Verified, upgrading(90)", 20000);
        // The downloaded binary must match the web's bytes exactly, and the device must now report
        // the new version.
        assertArrayEquals(Hosts.WEB.firmwareBin(), Files.readAllBytes(new File(UPGRADE, "firmware.bin").toPath()));
        assertTrue(new File(UPGRADE, "firmware.md5").isFile());
        assertEquals("1.0.1", Hosts.DEVICE.fwVersion);
        // the 90 s countdown closes the screen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(85));
        AppRun.idleUntil(about::isFinishing, 10000);

        // the common build: the app-update row offers the newer APK and hands its URL to the download service
        AppRun.back(about);
        CustomApplication.isCommon = true;
        about = about(more);
        AppRun.click(about, "App version");
        waitFor(about, "Update", 5000);
        AppRun.click(about, "Update");
        // Read straight from the shadow, before any AppRun call could run and consume the started
        // service.
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AppDownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals(WebStandIn.UPDATE_URL + "app/velrelin.apk", download.getStringExtra("downloadUrl"));
    }

    private static Activity more(MyMainActivity main) throws Exception {
        AppRun.click(main, "More");
        return AppRun.next(main, OtherMoreActivity.class);
    }

    private static AboutActivity about(Activity more) throws Exception {
        AppRun.click(more, "About");
        return AppRun.next(more, AboutActivity.class);
    }

    private static void waitFor(Activity activity, String text, long ms) throws Exception {
        AppRun.idleUntil(() -> AppRun.texts(activity).contains(text), ms);
    }

    /**
     * Resetting first stops a toast from an earlier step from satisfying the wait.
     */
    private static String toastAfter(Activity activity, String row) throws Exception {
        ShadowToast.reset();
        AppRun.click(activity, row);
        AppRun.idleUntil(() -> ShadowToast.getLatestToast() != null, 5000);
        return ShadowToast.getTextOfLatestToast();
    }
}
