/*
 * Drives the app under Robolectric from the home screen to the More screen and each device job it
 * offers. Each test checks both the screens and what the shared DeviceStandIn recorded, through
 * its fields and its calls list. A test begins with more(), or with AppRun.home plus pickDevice,
 * after setting any device fields it needs. It then waits on asynchronous replies with
 * AppRun.idleUntil or fastIdleUntil. Screens that poll are moved on by idling the main looper's
 * clock, ten seconds for InfosService. resetDevice runs before each test and again after
 * AppRun.close, so each test starts from the same device fields and an empty calls list.
 */
package com.velrelin.cloud.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velrelin.cloud.AppRun;
import com.velrelin.cloud.R;
import com.velrelin.cloud.activity.service.InfosService;
import com.velrelin.cloud.hosts.DeviceStandIn;
import com.velrelin.cloud.hosts.Hosts;
import com.velrelin.cloud.util.StringUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device jobs reached from the More screen with the device found on the LAN, against the
 * device stand-in: state, settings, mode switch, safe shutdown and clear cache, Wi-Fi bridging, offline
 * downloads, and InfosService behind the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreDeviceJobsTest {

    /**
     * Base URL of the web host: tests put files under "/files/" in Hosts.WEB, so WEB plus a file
     * name reaches them.
     */
    private static final String WEB = "http://www.vendor-site.example/files/";
    /**
     * One device object shared by every test and test class, which is why resetDevice must restore
     * each field it or a test changes.
     */
    private final DeviceStandIn device = Hosts.DEVICE;

    /** The device as it ships; restored after each test too, since other test classes share it. */
    @Before
    public void resetDevice() {
        device.ssid = "Velrelin_5519";
        device.wifiKey = "12345678";
        device.secMode = "WPA";
        device.chargCurrent = 1000;
        device.autoPowerOffTime = 30;
        device.nasOn = true;
        device.cardStatus = 0;
        device.storageMode = 0;
        device.mountStatus = 0;
        device.eth1Status = 0;
        device.wdsSsid = null;
        device.wdsOnline = false;
        device.eth1Ip = "";
        device.downloadName = null;
        device.poweredOff = false;
        // Cleared so the contains and count checks on calls see only what the current test caused.
        device.calls.clear();
    }

    @After
    public void tearDown() {
        // The app is closed before the fields are reset.
        AppRun.close();
        resetDevice();
    }

    @Test
    public void deviceStateShowsWhatTheDeviceReports() throws Exception {
        OtherMoreActivity more = more();
        AppRun.click(more, more.getString(R.string.item_device_state));
        DeviceStateActivity state = AppRun.next(more, DeviceStateActivity.class);
        // The screen fills in from asynchronous replies, so it waits for the MAC and both the
        // space and battery texts before asserting on them.
        AppRun.idleUntil(() -> device.mac.equals(text(state, R.id.mac)) && text(state, R.id.space_used).length() > 0
                && text(state, R.id.battery_textView).length() > 0, 5000);
        assertEquals(device.battery + "%", text(state, R.id.battery_textView));
        // the reply comes before the frame's first layout: the bar still takes the level's share of its fixed width
        int frame = state.findViewById(R.id.battery_frame_layout).getLayoutParams().width;
        // The expected width is the fixed frame width times battery/100, truncated; for example, a
        // 200 px frame at 85% gives (int) 170.0 = 170.
        assertEquals((int) (frame * device.battery / 100.0), state.findViewById(R.id.battery_image).getLayoutParams().width);
        assertTrue(state.findViewById(R.id.charging_textView).isShown());
        // Capacity and used space are multiplied by 1024 to turn the device's KB figures into the
        // bytes formetFileSize takes.
        assertEquals(StringUtils.formetFileSize(device.capacityKb * 1024), text(state, R.id.space_total));
        assertEquals(StringUtils.formetFileSize(device.usedKb() * 1024), text(state, R.id.space_used));
        assertEquals(device.productType, text(state, R.id.product_type));
        assertEquals(device.sn, text(state, R.id.sn));
        assertEquals(device.fwVersion, text(state, R.id.firmware_version));
        assertEquals(device.hwVersion, text(state, R.id.hardware_version));
    }

    @Test
    public void settingsAreReadCheckedAndSavedOnTheDeviceThenPowerOffClosesTheApp() throws Exception {
        OtherMoreActivity more = more();
        AppRun.click(more, more.getString(R.string.item_setting));
        SettingActivity setting = AppRun.next(more, SettingActivity.class);
        // The old-password field is enabled and the NAS, power and current rows are shown only
        // once the device's settings have been read, so the asserts below wait for all four.
        AppRun.idleUntil(() -> setting.findViewById(R.id.edt_password_old).isEnabled()
                && setting.findViewById(R.id.nas_layout).isShown() && setting.findViewById(R.id.power_layout).isShown()
                && setting.findViewById(R.id.current_layout).isShown(), 5000);
        assertEquals(device.ssid, text(setting, R.id.edt_ssid));
        // The labels echo the values resetDevice gave: 1000 for the charging current and 30 for
        // the auto power-off time.
        assertEquals(setting.getString(R.string.setting_current_setting) + ": 1000mA", text(setting, R.id.current_view));
        assertEquals(setting.getString(R.string.setting_power_setting) + ": 30", text(setting, R.id.power_view));

        // Progress 3 on the current bar is expected to reach the device as 360, and progress 10 on
        // the power bar as 10.
        drag(setting.findViewById(R.id.current_seekbar), 3);
        drag(setting.findViewById(R.id.power_seekbar), 10);
        AppRun.idleUntil(() -> device.chargCurrent == 360 && device.autoPowerOffTime == 10, 5000);
        // back to the values read: they are sent again
        drag(setting.findViewById(R.id.current_seekbar), 11);
        drag(setting.findViewById(R.id.power_seekbar), 30);
        AppRun.idleUntil(() -> device.chargCurrent == 1000 && device.autoPowerOffTime == 30, 5000);
        // Toggles the NAS switch, which starts as on; the change reaches the device only when the
        // screen is left.
        setting.findViewById(R.id.nas_switch).performClick();

        // the checks: key length by mode, the two keys equal, the old key right; nothing reaches the device
        type(setting, R.id.edt_ssid, "Cloud_Home");
        type(setting, R.id.edt_password_old, "12345678");
        // "short12" is seven characters and is refused in WPA mode with the length message.
        saveWithKeys(setting, "short12", "short12", R.string.setting_wifi_password_length);
        setting.findViewById(R.id.radioWep).performClick();
        // With WEP selected, the six-character key "abcdef" gets the WEP warning instead.
        saveWithKeys(setting, "abcdef", "abcdef", R.string.setting_wep_warning_message);
        setting.findViewById(R.id.radioWpa).performClick();
        // The new key and its confirmation differ by one character.
        saveWithKeys(setting, "newkey123", "newkey124", R.string.setting_input_wifi_password);
        type(setting, R.id.edt_password_old, "1234567x");
        // The old key no longer matches the device's "12345678".
        saveWithKeys(setting, "newkey123", "newkey123", R.string.setting_check_wifi_password);
        // None of the four refusals sent the SSID and key.
        assertFalse(device.calls.toString().contains("setWifiKeyAndSSID"));

        type(setting, R.id.edt_password_old, "12345678");
        // Refusal 0 skips the toast check: every check now passes and the save goes through.
        saveWithKeys(setting, "newkey123", "newkey123", 0);
        AppRun.idleUntil(() -> AppRun.texts(setting).contains(setting.getString(R.string.setting_ssid_success_message)), 5000);
        assertEquals("Cloud_Home", device.ssid);
        assertEquals("newkey123", device.wifiKey);
        // Dismisses the success message before leaving the screen.
        AppRun.click(setting, setting.getString(R.string.cancel));
        // the NAS switch is sent when leaving
        AppRun.back(setting);
        AppRun.idleUntil(() -> !device.nasOn, 5000);

        AppRun.click(more, more.getString(R.string.item_setting));
        SettingActivity again = AppRun.next(more, SettingActivity.class);
        // The close switch followed by confirm powers the device off. The test then waits up to 6
        // s for this screen, the More screen and the home screen, reached through
        // MyMainActivity.FILE_LIST, to be finishing.
        again.findViewById(R.id.close_switch).performClick();
        AppRun.click(again, again.getString(R.string.confirm));
        MyMainActivity home = MyMainActivity.FILE_LIST;
        AppRun.idleUntil(() -> device.poweredOff && again.isFinishing() && more.isFinishing() && home.isFinishing(), 6000);
    }

    @Test
    public void modeSwitchAsksTheDeviceForPcModeAndBackFollowingTheMountStatus() throws Exception {
        // A cardStatus of 1 is read as no card, as the last test shows through existTfcard.
        device.cardStatus = 1;
        MyMainActivity home = AppRun.home();
        AppRun.pickDevice(home);
        OtherMoreActivity noCard = openMore(home);
        AppRun.click(noCard, noCard.getString(R.string.mode_wifi_label));
        // Without a card the switch is refused with a toast and never asks the device to change
        // mode.
        assertEquals(noCard.getString(R.string.enable_sd_card), ShadowToast.getTextOfLatestToast());
        assertFalse(device.calls.toString().contains("setStorageMode"));
        AppRun.back(noCard);

        device.cardStatus = 0;
        // Advancing the clock ten seconds lets InfosService's next poll read the card back, which
        // existTfcard then shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // InfosService's next poll
        AppRun.idleUntil(() -> MyMainActivity.getGlobalConfig().existTfcard, 5000);
        OtherMoreActivity toPc = openMore(home);
        AppRun.click(toPc, toPc.getString(R.string.mode_wifi_label));
        // The More screen finishes once the switch is done; 8 s allows for the device round trips.
        AppRun.idleUntil(toPc::isFinishing, 8000);
        assertEquals(1, device.storageMode);
        assertTrue(MyMainActivity.getGlobalConfig().isPcMode());
        AppRun.back(toPc);

        OtherMoreActivity toWireless = openMore(home);
        AppRun.click(toWireless, toWireless.getString(R.string.mode_usb_label));
        AppRun.idleUntil(toWireless::isFinishing, 8000);
        assertEquals(0, device.storageMode);
        // Going back to wireless mode reads the mount status from the device.
        assertTrue(device.calls.contains("getMountStatus"));
        assertTrue(MyMainActivity.getGlobalConfig().isWirelessMode());
    }

    @Test
    public void aDeviceAlreadyInPcModeShowsTheUsbModeAndSwitchesToWireless() throws Exception {
        device.storageMode = 1; // reset to 0 after the test with the rest
        device.mountStatus = 1;
        MyMainActivity home = AppRun.home();
        AppRun.pickDevice(home);
        // Waits until the home screen has read the PC mode from the device, so the More screen
        // opens already showing the USB label.
        AppRun.idleUntil(() -> device.calls.contains("getStorageMode") && MyMainActivity.getGlobalConfig().isPcMode(), 5000);
        OtherMoreActivity more = openMore(home);
        assertEquals(more.getString(R.string.mode_usb_label), text(more, R.id.model_label_textview));
        AppRun.click(more, more.getString(R.string.mode_usb_label));
        AppRun.idleUntil(more::isFinishing, 8000);
        assertEquals(0, device.storageMode);
        assertTrue(MyMainActivity.getGlobalConfig().isWirelessMode());
    }

    @Test
    public void safeShutdownTellsTheDeviceAndClearCacheEmptiesTheImageCache() throws Exception {
        OtherMoreActivity more = more();
        // Puts a file into Universal Image Loader's disk cache directory so that clearing the
        // cache can be seen as that file's removal.
        File cached = new File(ImageLoader.getInstance().getDiskCache().getDirectory(), "cached-image");
        Files.write(cached.toPath(), new byte[] {1, 2, 3});
        AppRun.click(more, "Clear cache");
        AppRun.click(more, more.getString(R.string.confirm));
        AppRun.idleUntil(() -> more.getString(R.string.clear_success).equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertFalse(cached.exists());

        AppRun.click(more, "Safe shutdown");
        // The first shutdown request is cancelled, and the second is confirmed.
        AppRun.click(more, more.getString(R.string.cancel));
        AppRun.click(more, "Safe shutdown");
        AppRun.click(more, more.getString(R.string.confirm));
        AppRun.idleUntil(() -> device.poweredOff && more.isFinishing(), 6000);
        // Exactly one turnOffPower call proves the cancelled request sent nothing.
        assertEquals(1, device.calls.stream().filter(c -> c.startsWith("turnOffPower")).count());
    }

    @Test
    public void bridgingJoinsAnAccessPointWaitsForTheBridgeAndExitsIt() throws Exception {
        OtherMoreActivity more = more();
        AppRun.click(more, more.getString(R.string.link_to_internet));
        BridgingWifiActivity bridging = AppRun.next(more, BridgingWifiActivity.class);
        // The access-point list arrives asynchronously; both networks must be listed before a row
        // can be chosen.
        AppRun.idleUntil(() -> AppRun.texts(bridging).contains("HomeWifi") && AppRun.texts(bridging).contains("OpenNet"), 5000);
        chooseRow(bridging, "HomeWifi");
        Dialog input = ShadowDialog.getLatestDialog();
        EditText password = (EditText) input.findViewById(R.id.edt_wifi_input_password);
        password.setText("home");
        // With the four-character password "home" the dialog's positive button stays disabled; the
        // eight-character "home1234" is then accepted.
        assertFalse(input.findViewById(android.R.id.button1).isEnabled());
        password.setText("home1234");
        AppRun.click(bridging, bridging.getString(R.string.wifi_connection));
        // The bridging screen polls the device until the bridge is up, so the clock is run fast
        // for up to 15 s.
        fastIdleUntil(bridging::isFinishing, 15000);
        assertEquals(bridging.getString(R.string.bridging_network_success), ShadowToast.getTextOfLatestToast());
        assertEquals("HomeWifi", device.wdsSsid);
        assertTrue(device.wdsOnline);
        AppRun.back(bridging);
        // Back on the More screen, the Wi-Fi row shows the bridged network's SSID.
        assertEquals("HomeWifi", text(more, R.id.wifi_textview));

        AppRun.click(more, more.getString(R.string.link_to_internet));
        BridgingWifiActivity bridged = AppRun.next(more, BridgingWifiActivity.class);
        // An existing bridge shows the "bridging" message with its SSID instead of the list, and
        // Disconnect with confirm ends the bridge.
        AppRun.idleUntil(() -> AppRun.texts(bridged).contains(bridged.getString(R.string.bridging_wifi_message, "HomeWifi")), 5000);
        AppRun.click(bridged, "Disconnect");
        AppRun.click(bridged, bridged.getString(R.string.confirm));
        AppRun.idleUntil(bridged::isFinishing, 5000);
        assertEquals(bridged.getString(R.string.bridging_exit_success), ShadowToast.getTextOfLatestToast());
        assertNull(device.wdsSsid);
        AppRun.back(bridged);

        // a NAS model with its wired port up says so instead
        device.eth1Status = 2;
        device.eth1Ip = "192.0.2.15";
        // Calls are cleared so the check below covers only this opening of the screen.
        device.calls.clear();
        AppRun.click(more, more.getString(R.string.link_to_internet));
        BridgingWifiActivity wired = AppRun.next(more, BridgingWifiActivity.class);
        AppRun.idleUntil(() -> AppRun.texts(wired).contains(wired.getString(R.string.eth_ip_detail) + " 192.0.2.15"), 5000);
        // With the wired port up, no access-point scan is requested.
        assertFalse(device.calls.contains("getApList"));
    }

    @Test
    public void offlineDownloadsShowPauseStartAndTakeALinkOpenedWithTheApp() throws Exception {
        // The film has 3000 bytes on the web host, which the completed download must reproduce on
        // the share.
        Hosts.WEB.files.put("/files/film.mkv", new byte[3000]);
        Hosts.WEB.files.put("/files/manual.pdf", "manual".getBytes(StandardCharsets.US_ASCII));
        device.downloadUrl = WEB + "film.mkv";
        device.downloadName = "film.mkv";
        // The device reports a task of 4096 KB with 1024 KB done and status 1, shown as 1.00MB of
        // 4.00MB with a pause button.
        device.downloadTotalKb = 4096;
        device.downloadPartKb = 1024;
        device.downloadStatus = 1;
        OtherMoreActivity more = more();
        AppRun.click(more, "Downloads");
        DownloadListActivity list = AppRun.next(more, DownloadListActivity.class);
        AppRun.idleUntil(() -> AppRun.texts(list).contains("film.mkv"), 5000);
        assertTrue(AppRun.texts(list).contains("1.00MB/4.00MB\n512KB/s"));
        // The icon comes from the file's category: ".mkv" is Video.
        assertEquals(R.drawable.file_icon_video, resId(list.findViewById(R.id.download_icon)));
        assertEquals(R.drawable.ic_pause, resId(list.findViewById(R.id.download_state_image)));

        list.findViewById(R.id.download_state_image).performClick();
        // Pausing turns the button into play and leaves the device at status -4; fastIdleUntil is
        // used because the list polls.
        fastIdleUntil(() -> resId(list.findViewById(R.id.download_state_image)) == R.drawable.ic_play, 8000);
        assertEquals(-4, device.downloadStatus);
        list.findViewById(R.id.download_state_image).performClick();
        // Resuming lets the task run to the end, after which the share holds all 3000 bytes.
        fastIdleUntil(() -> AppRun.texts(list).contains("下载完毕"), 8000);
        assertEquals(3000, new File(DeviceStandIn.SHARE_DIR, "public/film.mkv").length());

        // a web link opened with the app: Android picks DownloaderActivity from the manifest
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(WEB + "manual.pdf")).addCategory(Intent.CATEGORY_BROWSABLE);
        DownloaderActivity toDevice = open(list, link);
        // The dialog names the file by the last segment of the URL.
        assertEquals("manual.pdf", text(ShadowDialog.getLatestDialog(), R.id.text));
        AppRun.click(toDevice, "下载到苹果盘");
        AppRun.idleUntil(() -> "添加下载任务成功!".equals(ShadowToast.getTextOfLatestToast()), 5000);
        // Adding the task goes on to the device's download list, where the new task shows up.
        DownloadListActivity deviceList = AppRun.next(toDevice, DownloadListActivity.class);
        AppRun.idleUntil(() -> AppRun.texts(deviceList).contains("manual.pdf"), 5000);
        assertEquals("manual", new String(Files.readAllBytes(new File(DeviceStandIn.SHARE_DIR, "public/manual.pdf").toPath()),
                StandardCharsets.US_ASCII));

        // to the phone: refused without a download manager, queued where there is one
        DownloaderActivity noManager = open(deviceList, link);
        AppRun.click(noManager, "下载本地");
        assertEquals(noManager.getString(R.string.download_file_unable), ShadowToast.getTextOfLatestToast());
        AppRun.idleUntil(noManager::isFinishing, 3000);
        AppRun.back(noManager);
        // Registering the downloads UI as a launcher activity is enough for the app to accept
        // local downloads.
        ComponentName downloads = new ComponentName("com.android.providers.downloads.ui",
                "com.android.providers.downloads.ui.DownloadList");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(list.getPackageManager()).addActivityIfNotPresent(downloads);
        shadowOf(list.getPackageManager()).addIntentFilterForActivity(downloads, launcher);
        DownloaderActivity toPhone = open(deviceList, link);
        AppRun.click(toPhone, "下载本地");
        DownloadManager dm = (DownloadManager) list.getSystemService(Context.DOWNLOAD_SERVICE);
        // One request is queued with the system DownloadManager, for the same URL the link
        // carried.
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals(WEB + "manual.pdf", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
    }

    @Test
    public void behindTheHomeScreenInfosServiceReadsCardAndBridgeEveryTenSeconds() throws Exception {
        MyMainActivity home = AppRun.home();
        AppRun.pickDevice(home);
        GlobalConfig config = MyMainActivity.getGlobalConfig();
        View notBridged = home.findViewById(R.id.tv_no_connect_wifi);
        // After the device is picked, the home screen shows a card and the not-bridged notice, and
        // InfosService is running.
        AppRun.idleUntil(() -> config.existTfcard && notBridged.getVisibility() == View.VISIBLE, 5000);
        assertTrue(AppRun.started(InfosService.class));

        // Changes the device so that the next poll must pick up a missing card and an online
        // bridge to HomeWifi.
        device.cardStatus = 1;
        device.wdsSsid = "HomeWifi";
        device.wdsOnline = true;
        // Ten seconds of clock time make InfosService poll once more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AppRun.idleUntil(() -> "HomeWifi".equals(config.bridgingSSID) && notBridged.getVisibility() == View.GONE
                && !config.existTfcard, 5000);
        // netStatus follows the device's online flag for the bridge.
        assertTrue(config.netStatus);

        openMore(home);
        // Opening the More screen stops InfosService.
        assertFalse(AppRun.started(InfosService.class));
    }

    /**
     * Home screen, device picked, More screen: the starting point for most tests here.
     */
    private OtherMoreActivity more() throws Exception {
        MyMainActivity home = AppRun.home();
        AppRun.pickDevice(home);
        return openMore(home);
    }

    private static OtherMoreActivity openMore(MyMainActivity home) throws Exception {
        // Clicks the row labelled with the title_more string on the home screen, then takes the
        // activity it starts.
        AppRun.click(home, home.getString(R.string.title_more));
        return AppRun.next(home, OtherMoreActivity.class);
    }

    /** Android resolves the link to the app's activity and starts it over the screen on top. */
    private static DownloaderActivity open(Activity top, Intent link) throws Exception {
        // Uses flags 0, so matching goes through the manifest's intent filters; with no match
        // resolveActivity returns null and the next line throws.
        ResolveInfo to = top.getPackageManager().resolveActivity(link, 0);
        // The link is copied so the caller's Intent stays unchanged for later calls.
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the Application
        // context, not from an Activity.
        top.getApplication().startActivity(new Intent(link).setClassName(to.activityInfo.packageName, to.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return AppRun.next(top, DownloaderActivity.class);
    }

    /**
     * Types the new key twice and presses Save. A non-zero refusal is the string id of the toast
     * that must be shown; 0 means no toast is checked.
     */
    private static void saveWithKeys(SettingActivity setting, String key, String again, int refusal) throws Exception {
        type(setting, R.id.edt_password_new, key);
        type(setting, R.id.edt_password_confirm, again);
        AppRun.click(setting, "Save");
        if (refusal != 0) {
            assertEquals(setting.getString(refusal), ShadowToast.getTextOfLatestToast());
        }
    }

    /** The user drags the bar's thumb to this position and lets go. */
    private static void drag(SeekBar bar, int progress) {
        // Maps progress to a point on the track between the paddings; for example, width 300,
        // paddings 10 and max 30 put progress 10 at 10 + 280 * 10 / 30.0 ≈ 103.3.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
                * progress / (float) bar.getMax();
        long t = SystemClock.uptimeMillis();
        // Down and up at the same x, so the thumb jumps to that spot and the listener sees one
        // stop there.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        // Checks that the touch landed on exactly the intended step.
        assertEquals(progress, bar.getProgress());
    }

    private static void chooseRow(BridgingWifiActivity activity, String ssid) {
        // The pull-to-refresh widget wraps the ListView; clicks must go to the inner list.
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.wifi_list)).getRefreshableView();
        // Only rows laid out as children are searched, so a row scrolled off screen is not found
        // and the loop ends in the AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = (TextView) row.findViewById(R.id.wifi_ssid);
            if (name != null && ssid.equals(name.getText().toString())) {
                // Child index and adapter position can differ, so the position is taken from the
                // view itself.
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                // Runs the click's posted work, such as showing the password dialog, before
                // returning.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + ssid);
    }

    /** Like AppRun.idleUntil, with the clock running 10x: for the screens that poll every few seconds. */
    private static void fastIdleUntil(BooleanSupplier cond, long ms) throws InterruptedException {
        AppRun.idleUntil(() -> {
            // Each check first advances the main looper by 200 ms, which runs delayed messages of
            // screens that poll.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return cond.getAsBoolean();
        }, ms);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static int resId(View image) {
        // Reads the resource id the drawable was created from, so icons can be compared by their
        // R.drawable ids.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }
}
