/*
 * Drives the smart-home tab and its switch, rename and add screens against MSG from Hosts. MSG
 * holds the rooms, gateway states, switch states and names that the app reads and changes, and it
 * records the acknowledgements the app sends. Every test calls loggedIn, which puts switches 8001
 * to 8003 in room 501, unbinds gateway 7004, marks gateway 7001 on line, picks the device, logs in
 * and waits for two plug rows. Tests then push changes through MSG or click the screens, polling
 * with idleUntil until MSG and the rows agree. tearDown only closes AppRun, so just those MSG
 * changes that loggedIn makes are reset between tests.
 */
package com.velrelin.cloud.fragment;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velrelin.cloud.AppRun;
import com.velrelin.cloud.R;
import com.velrelin.cloud.activity.BridgingWifiActivity;
import com.velrelin.cloud.activity.DeviceAddActivity;
import com.velrelin.cloud.activity.DeviceSwitchListActivity;
import com.velrelin.cloud.activity.LoginActivity;
import com.velrelin.cloud.activity.MyMainActivity;
import com.velrelin.cloud.hosts.Hosts;
import com.velrelin.cloud.widget.SlideView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.velrelin.cloud.hosts.Hosts.MSG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The smart-home tab's devices against the msg-server stand-in, logged in as Alice (room 501: plug
 * AA:BB:CC:00:00:01 with switches 8001, 8002 on gateway 7001; plug AA:BB:CC:00:00:02 with 8003 on gateway 7003).
 */
@RunWith(RobolectricTestRunner.class)
public class ControlFragmentTest {

    /**
     * These row texts are what AppRun.click looks for, so they must match the app's labels
     * exactly.
     */
    private static final String PLUG_1 = "Smart plug(AA:BB:CC:00:00:01)";
    private static final String PLUG_2 = "Smart plug(AA:BB:CC:00:00:02)";

    @After
    public void tearDown() {
        AppRun.close();
    }

    @Test
    public void tabListsTheDevicesOfTheUser() throws Exception {
        // Gateway 7003 is pushed off line before login, so the second row is drawn with the off
        // icon from the start.
        MSG.pushGatewayWorkStatus(7003, false);
        MyMainActivity home = loggedIn();
        RecyclerView rows = home.findViewById(R.id.rv_device);
        // There is one row per plug, not per switch: the first plug's two switches share a single
        // row.
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals(R.drawable.icon_power_plug, icon(rows, 0));
        assertEquals(R.drawable.icon_power_plug_off, icon(rows, 1));

        // The off-line plug only shows a toast, while the on-line one opens its switch list with
        // two switches.
        AppRun.click(home, PLUG_2);
        assertEquals("The device is offline", ShadowToast.getTextOfLatestToast());
        AppRun.click(home, PLUG_1);
        DeviceSwitchListActivity switches = AppRun.next(home, DeviceSwitchListActivity.class);
        assertEquals(2, ((RecyclerView) switches.findViewById(R.id.rv_device_switch)).getAdapter().getItemCount());

        AppRun.back(switches);
        // Moving all three switches to room 0 takes them out of the user's room. Leaving and
        // returning makes the tab reload and show its empty text.
        for (long id = 8001; id <= 8003; id++) {
            MSG.setRoom(id, 0);
        }
        AppRun.leaveAndReturn();
        AppRun.idleUntil(() -> AppRun.texts(home).contains("No devices yet"), 5000);
        assertEquals(0, rows.getAdapter().getItemCount());
    }

    @Test
    public void switchesTurnOnAndOffAndAreRenamed() throws Exception {
        MyMainActivity home = loggedIn();
        AppRun.click(home, PLUG_1);
        DeviceSwitchListActivity switches = AppRun.next(home, DeviceSwitchListActivity.class);
        RecyclerView rows = switches.findViewById(R.id.rv_device_switch);
        long clicked = System.nanoTime();
        AppRun.click(switches, "All off");
        // the screen sends the two requests 300 ms apart without waiting for them
        assertTrue(System.nanoTime() - clicked < 600_000_000L);
        // Both the host's stored status and the row text must read off, so the request was applied
        // and the screen redrawn.
        AppRun.idleUntil(() -> MSG.deviceStatus(8001) == 0 && MSG.deviceStatus(8002) == 0
                && state(rows, 0).equals("(Off)") && state(rows, 1).equals("(Off)"), 5000);
        // Tapping a row's logo area toggles that one switch, here turning 8001 back on.
        rows.getChildAt(0).findViewById(R.id.rl_logo_info).performClick();
        AppRun.idleUntil(() -> MSG.deviceStatus(8001) == 1 && state(rows, 0).equals("(On)"), 5000);
        // Only switch 8002 is left to change, since 8001 is already on.
        AppRun.click(switches, "All on");
        AppRun.idleUntil(() -> MSG.deviceStatus(8002) == 1 && state(rows, 1).equals("(On)"), 5000);

        // swipe the first row to the left: its Edit button shows
        SlideView row = rows.getChildAt(0).findViewById(R.id.swipe);
        swipeLeft(row);
        // After the swipe, the second child's left edge sits at minus the first child's width. For
        // a 300 px first child, that left is -300.
        assertEquals(-row.getChildAt(0).getWidth(), row.getChildAt(1).getLeft());
        // The Edit button opens the Rename dialog, whose input field is read from the latest
        // dialog.
        row.findViewById(R.id.btn_edit).performClick();
        AppRun.idleUntil(() -> AppRun.texts(switches).contains("Rename"), 5000);
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.edt_alert_input);
        name.setText("Desk lamp");
        AppRun.click(switches, "OK");
        // The new name is checked at the host first, then on the screen once the list has
        // refreshed.
        AppRun.idleUntil(() -> "Desk lamp".equals(MSG.deviceName(8001)), 5000);
        AppRun.idleUntil(() -> AppRun.texts(switches).contains("Desk lamp"), 5000);
    }

    @Test
    public void pushedStatesShowAndAreAcknowledged() throws Exception {
        MyMainActivity home = loggedIn();
        RecyclerView plugs = home.findViewById(R.id.rv_device);
        // Gateway 7001 carries the first plug. Its off push must switch the first icon off and be
        // acknowledged to MSG with an entry ending in 7001.
        MSG.pushGatewayWorkStatus(7001, false);
        AppRun.idleUntil(() -> icon(plugs, 0) == R.drawable.icon_power_plug_off
                && MSG.acks().contains("3082:7001"), 5000);
        MSG.pushGatewayWorkStatus(7001, true);
        AppRun.idleUntil(() -> icon(plugs, 0) == R.drawable.icon_power_plug, 5000);

        AppRun.click(home, PLUG_1);
        DeviceSwitchListActivity switches = AppRun.next(home, DeviceSwitchListActivity.class);
        RecyclerView rows = switches.findViewById(R.id.rv_device_switch);
        // The pushed status is 1 - now, the opposite of the current one, so the row must change.
        // If now is 0, the push is 1 and the row must read (On).
        int now = MSG.deviceStatus(8002);
        // The returned value is what the app's acknowledgement must carry.
        long history = MSG.pushDeviceStatus(8002, 1 - now);
        AppRun.idleUntil(() -> state(rows, 1).equals(now == 0 ? "(On)" : "(Off)")
                && MSG.acks().contains("3074:" + history), 5000);
        // the plug's gateway goes off line: its switches close
        MSG.pushGatewayWorkStatus(7001, false);
        // Only the switch list finishing is waited for; the offline toast is checked after that.
        AppRun.idleUntil(switches::isFinishing, 5000);
        assertEquals("The device is offline", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void plusBindsTheBridgedDeviceOrAsksForTheWifi() throws Exception {
        // With a bridge SSID on the device, the app's config learns it after login, and the + job
        // can bind without asking for Wi-Fi.
        Hosts.DEVICE.wdsSsid = "HomeWifi";
        MyMainActivity home = loggedIn();
        AppRun.idleUntil(() -> "HomeWifi".equals(MyMainActivity.getGlobalConfig().bridgingSSID), 5000);
        // the screen is closed before a look-up that finds no MAC answers
        String mac = Hosts.DEVICE.mac;
        Hosts.DEVICE.mac = "";
        // This screen is built outside AppRun and destroyed right after its Next click. The 2000
        // ms wait then lets the late answer arrive with no screen open before the later steps run.
        ActivityController<DeviceAddActivity> left = Robolectric.buildActivity(DeviceAddActivity.class).setup();
        left.get().findViewById(R.id.tv_device_add_1_next).performClick();
        left.pause().stop().destroy();
        long answered = System.currentTimeMillis() + 2000;
        // answered is 2 s ahead and the limit is 5 s, so the poll returns after about 2 s of clock
        // time.
        AppRun.idleUntil(() -> System.currentTimeMillis() > answered, 5000);
        // a MAC that no gateway has is refused
        Hosts.DEVICE.mac = "00:0C:43:00:00:99";
        // The + button opens the add screen, and its Next sends the device's MAC for binding.
        AppRun.click(home, "+");
        DeviceAddActivity add = AppRun.next(home, DeviceAddActivity.class);
        AppRun.click(add, "Next");
        AppRun.idleUntil(() -> "Failed to bind the device".equals(ShadowToast.getTextOfLatestToast()), 5000);
        // the device's own MAC: its gateway and plug come to Alice's room
        Hosts.DEVICE.mac = mac;
        AppRun.click(add, "Next");
        // A successful bind closes the add screen and leaves the Device bound toast.
        AppRun.idleUntil(add::isFinishing, 5000);
        assertEquals("Device bound", ShadowToast.getTextOfLatestToast());

        // no bridge: step 2 takes the Wi-Fi, step 3 counts down
        Hosts.DEVICE.wdsSsid = null;
        AppRun.back(add);
        // Home must list the newly bound fourth plug, and the bridge SSID must clear from the
        // config before + is used again.
        AppRun.idleUntil(() -> AppRun.texts(home).contains("Smart plug(AA:BB:CC:00:00:04)"), 5000);
        AppRun.idleUntil(() -> MyMainActivity.getGlobalConfig().bridgingSSID == null, 5000);
        AppRun.click(home, "+");
        add = AppRun.next(home, DeviceAddActivity.class);
        AppRun.click(add, "Next");
        // Select opens BridgingWifiActivity. The network picked there fills the add screen's name
        // field once the picker is left.
        AppRun.click(add, "Select");
        BridgingWifiActivity pick = AppRun.next(add, BridgingWifiActivity.class);
        ListView aps = ((PullToRefreshListView) pick.findViewById(R.id.wifi_list)).getRefreshableView();
        AppRun.idleUntil(() -> AppRun.texts(pick).contains("HomeWifi"), 5000);
        // Clicks position 1 of the inner ListView after HomeWifi has appeared in the list.
        aps.performItemClick(null, 1, 0);
        AppRun.back(pick);
        assertEquals("HomeWifi", ((TextView) add.findViewById(R.id.edt_wifi_name)).getText().toString());
        ((EditText) add.findViewById(R.id.edt_wifi_password)).setText("home1234");
        AppRun.click(add, "Next");
        assertTrue(AppRun.texts(add).contains("Connecting to the device…"));
        // Each pass advances the main looper clock by 600 ms, about a minute in all, so the
        // countdown's delayed steps run in order to the end.
        for (int tick = 0; tick <= 100; tick++) { // 100 steps of 600 ms
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
        assertTrue(AppRun.texts(add).contains("Device connected"));
    }

    /** Home, the LAN pick, then the smart-home tab's login as Alice (her devices in her room, plug 1 on line). */
    private static MyMainActivity loggedIn() throws Exception {
        // The three switches go into room 501 so the user sees both plugs, undoing the room 0
        // moves of other tests.
        for (long id = 8001; id <= 8003; id++) {
            MSG.setRoom(id, 501);
        }
        MSG.unbindGateway(7004); // bound by the "+" job
        // Gateway 7001 is put back on line, since other tests push it off.
        MSG.pushGatewayWorkStatus(7001, true);
        MyMainActivity home = AppRun.home();
        AppRun.pickDevice(home);
        // The tab's own login button opens LoginActivity, and its Phone tab holds the phone and
        // password fields.
        AppRun.click(home, "Smart home");
        home.findViewById(R.id.btn_login).performClick();
        LoginActivity login = AppRun.next(home, LoginActivity.class);
        AppRun.click(login, "Phone");
        ((EditText) login.findViewById(R.id.edt_login_phone)).setText("13800000001");
        ((EditText) login.findViewById(R.id.edt_login_psd)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        // Waits up to 10000 ms for the login to succeed and close the screen; back then returns to
        // home.
        AppRun.idleUntil(login::isFinishing, 10000);
        AppRun.back(login);
        RecyclerView rows = home.findViewById(R.id.rv_device);
        // Two child views mean both plug rows are laid out, so icon and state can read them by
        // index.
        AppRun.idleUntil(() -> rows.getChildCount() == 2, 5000);
        return home;
    }

    private static int icon(RecyclerView rows, int i) {
        ImageView icon = rows.getChildAt(i).findViewById(R.id.iv_device);
        // Returns the drawable resource id behind the row's device image, read through its
        // Robolectric shadow.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static String state(RecyclerView rows, int i) {
        // getChildAt counts laid-out child views, so index i is the i-th row on screen, the same
        // as its list position while all rows fit.
        return ((TextView) rows.getChildAt(i).findViewById(R.id.tv_device_state)).getText().toString();
    }

    private static void swipeLeft(View v) {
        // Starts 10 px inside the right edge at mid-height, then makes ten moves of 20 px left, 10
        // ms apart. It lifts 200 px left of the start at 110 ms, so on a 400 px row the touch goes
        // from x 390 to 190.
        long t = SystemClock.uptimeMillis();
        int x = v.getWidth() - 10;
        int y = v.getHeight() / 2;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 20, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x - 200, y, 0));
        // One second of looper time lets the row settle after the release, before its child
        // positions are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
