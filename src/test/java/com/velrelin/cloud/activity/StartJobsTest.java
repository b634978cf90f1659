/*
 * Drives the app's start-up screens under Robolectric through the AppRun helpers, with the
 * Hosts.DEVICE fields deciding how the device on the LAN answers. Each test sets any device field
 * it needs first, then opens the screen with launch or home. Where a test needs a connected device
 * it calls pickDevice, then checks texts, started activities, toasts or notifications. idleUntil
 * polls with a time limit for work that finishes later. tearDown resets the shared device fields
 * and AppRun after each test, so a field one test changes does not carry into the next.
 */
package com.velrelin.cloud.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ImageView;

import com.velrelin.cloud.AppRun;
import com.velrelin.cloud.R;
import com.velrelin.cloud.hosts.Hosts;
import com.velrelin.cloud.shservice.service.SHService;
import com.velrelin.cloud.util.StringUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of the start: the splash and the home screen, finding the device, the storage home, the More screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @After
    public void tearDown() {
        // Hosts.DEVICE is shared static state. Without putting back the two fields that the
        // battery and no-device tests change, a later test would meet a powered-off device or a 20
        // percent battery.
        AppRun.close();
        Hosts.DEVICE.poweredOff = false;
        Hosts.DEVICE.battery = 80;
    }

    @Test
    public void startShowsTheSplashThenTheSmartHomeTabAskingToLogIn() throws Exception {
        AppStartActivity splash = AppRun.launch();
        ImageView image = (ImageView) splash.findViewById(R.id.screen_image);
        // Robolectric's shadow reports which drawable resource built the image, so the splash
        // picture is checked by resource id rather than by pixels.
        assertEquals(R.drawable.bg_launch_screen, shadowOf(image.getDrawable()).getCreatedFromResId());
        // Launching the splash alone has already started SHService, before any login or device
        // pick.
        assertTrue(AppRun.started(SHService.class));

        // allow is called on the splash before next takes the activity the splash started, which
        // must be MyMainActivity.
        AppRun.allow(splash);
        MyMainActivity main = AppRun.next(splash, MyMainActivity.class);
        // The login row appears later than the screen itself, so the test polls the screen's texts
        // for up to 5000 ms before clicking it.
        AppRun.idleUntil(() -> AppRun.texts(main).contains(main.getString(R.string.personal_login)), 5000);
        AppRun.click(main, main.getString(R.string.personal_login));
        // The click only records an intent in Robolectric, so the next started activity is read
        // back and compared by class name.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void findTheDeviceOnTheLanThenItsBatteryIsChecked() throws Exception {
        // The low value is set before home opens so it is in place when the device is picked. The
        // warning checked at the end is built from it as 20%.
        Hosts.DEVICE.battery = 20;
        MyMainActivity main = AppRun.home();
        AppRun.pickDevice(main);
        GlobalConfig config = MyMainActivity.getGlobalConfig();
        // After the pick, the shared GlobalConfig records a wireless connection and copies the
        // device's product type, and GlobalConsts.HTTP_URL is rewritten to the address asserted
        // below.
        assertTrue(config.connectedWireless);
        assertEquals(Hosts.DEVICE.productType, config.productType);
        assertEquals("http://127.0.0.1:8080", GlobalConsts.HTTP_URL);

        // The battery warning is expected only after the app is left and returned to, and it may
        // take up to 6000 ms to be posted.
        AppRun.leaveAndReturn();
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        AppRun.idleUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 6000);
        Notification warning = shadowOf(nm).getAllNotifications().get(0);
        // Both sides format battery_warning with the same 20% argument, so the ticker text must
        // match the resource exactly.
        assertEquals(main.getString(R.string.battery_warning, "20%"), warning.tickerText.toString());
    }

    @Test
    public void withNoDeviceAnsweringTheLanScreenSaysNoneWasFound() throws Exception {
        // With the device powered off nothing answers, so the LAN screen must end in its no-device
        // toast instead of a list.
        Hosts.DEVICE.poweredOff = true;
        MyMainActivity main = AppRun.home();
        AppRun.click(main, "Storage");
        AppRun.click(main, "LAN");
        LanDeviceActivity lan = AppRun.next(main, LanDeviceActivity.class);
        // The toast comes after the search rather than when the screen opens, hence the 6000 ms
        // poll.
        AppRun.idleUntil(() -> lan.getString(R.string.ui_lan_no_device_tip).equals(ShadowToast.getTextOfLatestToast()),
                6000);
    }

    @Test
    public void storageHomeShowsThePhoneThenTheDeviceSpaceAndTheCategories() throws Exception {
        MyMainActivity main = AppRun.home();
        AppRun.click(main, "Storage");
        // Before any device is picked, the Storage tab already shows the phone's own used and
        // total space.
        assertTrue(AppRun.texts(main).contains("20.00GB/32.00GB"));

        AppRun.pickDevice(main);
        // usedKb is turned into bytes by multiplying by 1024 before formatting, and the total is
        // fixed text. For example, 2048 KB is passed to formetFileSize as 2097152 bytes.
        String space = StringUtils.formetFileSize(Hosts.DEVICE.usedKb() * 1024) + "/16.00GB";
        // 15000 ms, the longest wait in this class, is allowed for the device space to replace the
        // phone's.
        AppRun.idleUntil(() -> AppRun.texts(main).contains(space), 15000);
        for (int id : new int[]{R.id.image_layout, R.id.video_layout, R.id.music_layout, R.id.document_layout,
                R.id.allfile_layout}) {
            // isShown needs the view and every parent visible, so each category tile must really
            // be on screen, not merely inflated.
            assertTrue(main.findViewById(id).isShown());
        }
    }

    @Test
    public void moreScreenRowsOpenTheirScreensOnlyWithADevice() throws Exception {
        MyMainActivity main = AppRun.home();
        AppRun.click(main, main.getString(R.string.title_more));
        OtherMoreActivity more = AppRun.next(main, OtherMoreActivity.class);
        // These are the six rows that need a device. The last has no string resource and is
        // matched by its English text.
        String[] deviceRows = {more.getString(R.string.link_to_internet), more.getString(R.string.mode_wifi_label),
                more.getString(R.string.item_backup_restore), more.getString(R.string.item_device_state),
                more.getString(R.string.item_setting), "Downloads"};
        // Without a device, each row opens the device_unavailable notice instead of its screen.
        // confirm_know closes the notice so the next row can be clicked.
        for (String row : deviceRows) {
            AppRun.click(more, row);
            assertTrue(row, AppRun.texts(more).contains(more.getString(R.string.device_unavailable)));
            AppRun.click(more, more.getString(R.string.confirm_know));
        }
        AppRun.back(more);

        // A fresh More screen is opened after the pick, so it reads the connected state.
        AppRun.pickDevice(main);
        AppRun.click(main, main.getString(R.string.title_more));
        OtherMoreActivity connected = AppRun.next(main, OtherMoreActivity.class);
        // Each pair holds a row text and its expected activity. The strings come from the first
        // More screen's resources, which are the same as the second's.
        Object[][] rows = {{more.getString(R.string.personal_no_login), LoginActivity.class},
                {deviceRows[0], BridgingWifiActivity.class}, {deviceRows[2], BackupAndRestoreActivity.class},
                {deviceRows[3], DeviceStateActivity.class}, {deviceRows[4], SettingActivity.class},
                {deviceRows[5], DownloadListActivity.class}, {more.getString(R.string.my_custom), CustomCategoryActivity.class},
                {"Common problems", CommonProblemActivity.class}, {"Change log", ChangeLogActivity.class},
                {more.getString(R.string.about), AboutActivity.class}};
        for (Object[] row : rows) {
            // Each click records one started intent, so reading the next started activity right
            // after pairs every row with its own target.
            AppRun.click(connected, (String) row[0]);
            assertEquals(((Class<?>) row[1]).getName(),
                    shadowOf(connected).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
