package com.velrelin.cloud;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import android.support.v4.content.FileProvider;
import com.velrelin.cloud.DB.sp.LoginSp;
import com.velrelin.cloud.activity.AppStartActivity;
import com.velrelin.cloud.activity.GlobalConsts;
import com.velrelin.cloud.activity.LanDeviceActivity;
import com.velrelin.cloud.activity.MyMainActivity;
import com.velrelin.cloud.hosts.Hosts;
import com.velrelin.cloud.shservice.service.SHService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a job test (test code, not the app): runs the app in Robolectric as Android runs it.
 * Starts the stand-ins, launches the app from its launcher intent, answers the permission prompt as a user,
 * runs the services the app starts and stops, brings up the activities it starts (pausing and stopping the
 * one below) and, when one finishes, hands its result back and resumes the one below.
 * Tests call close() in @After.
 */
public final class AppRun {

    /** The activities on screen, bottom first, and what started each. */
    private static final List<ActivityController<?>> STACK = new ArrayList<>();
    private static final Map<Activity, IntentForResult> STARTED_BY = new LinkedHashMap<>();
    private static final Map<String, ServiceController<?>> SERVICES = new LinkedHashMap<>();
    /** The services the app has started and not stopped. */
    private static final Set<String> STARTED = new HashSet<>();
    private static volatile Throwable crash;
    private static int startId;

    private AppRun() {
    }

    /** The user taps the app's icon: the splash screen (storage permission not yet answered). */
    public static AppStartActivity launch() throws Exception {
        close();
        Hosts.start();
        Application app = RuntimeEnvironment.getApplication();
        Hosts.wifi(app);
        // the app's preferences singletons outlive a test's app in this JVM: point them at this one
        LoginSp.instance().init(app);
        // each test gets new storage folders, while FileProvider keeps the roots it saw first in this JVM
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // the phone's own storage: 32 GB, 12 GB free
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 8 << 20, 3 << 20, 3 << 20);
        // CrashHandler would exit the JVM: a background exception fails the test instead
        crash = null;
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash = e);
        // Android creates SHService for the app's bindService (BIND_AUTO_CREATE)
        ServiceController<SHService> sh = Robolectric.buildService(SHService.class).create();
        SERVICES.put(SHService.class.getName(), sh);
        Intent bind = new Intent(app, SHService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, SHService.class), sh.get().onBind(bind));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<AppStartActivity> c = Robolectric.buildActivity(AppStartActivity.class, launcher).setup();
        STACK.add(c);
        runServices();
        return c.get();
    }

    /** Launches the app, grants the storage permission at the prompt and returns the home screen. */
    public static MyMainActivity home() throws Exception {
        AppStartActivity splash = launch();
        allow(splash);
        return next(splash, MyMainActivity.class);
    }

    /** Waits for the permission prompt the activity raises and grants everything it asks, as the user does. */
    public static void allow(Activity activity) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        idleUntil(() -> shadowOf(app).peekNextStartedActivityForResult() != null, 5000);
        IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.intent.getAction());
        String[] names = ask.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(app).grantPermissions(names);
        int[] granted = new int[names.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, granted));
    }

    /** The user's LAN pick from the storage tab: LAN → tick the device stand-in → connect. */
    public static void pickDevice(MyMainActivity main) throws Exception {
        if (!Arrays.asList(texts(main).split("\n")).contains("LAN")) {
            click(main, "Storage");
        }
        click(main, "LAN");
        LanDeviceActivity lan = next(main, LanDeviceActivity.class);
        String row = Hosts.DEVICE.mac.replace(":", "") + " (127.0.0.1)";
        idleUntil(() -> texts(lan).contains(row), 5000);
        click(lan, row);
        click(lan, "Connect");
        back(lan);
        idleUntil(() -> "127.0.0.1".equals(GlobalConsts.HOSTNAME)
                && Hosts.DEVICE.sn.equals(MyMainActivity.getGlobalConfig().sn), 10000);
    }

    /** The activity that `from` started, brought up as Android does (the one below is paused, then stopped). */
    public static <T extends Activity> T next(Activity from, Class<T> cls) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        idleUntil(() -> shadowOf(app).peekNextStartedActivityForResult() != null, 5000);
        IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        ActivityController<?> below = top();
        below.pause();
        runServices();
        ActivityController<T> c = Robolectric.buildActivity(cls, started.intent).setup();
        if (below.get().isFinishing()) {
            below.close();
            STACK.remove(below);
            STARTED_BY.remove(below.get());
        } else {
            below.stop();
        }
        STACK.add(c);
        STARTED_BY.put(c.get(), started);
        runServices();
        return c.get();
    }

    /**
     * The user presses Back on the top activity (unless it has already finished itself); when it finishes,
     * its result goes to the one that started it for one, which comes back. Returns the activity on top.
     */
    public static Activity back(Activity top) throws Exception {
        assertTrue(top + " is not on top", top() != null && top().get() == top);
        if (!top.isFinishing()) {
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!top.isFinishing()) {
            return top;
        }
        ActivityController<?> c = STACK.remove(STACK.size() - 1);
        c.pause();
        runServices();
        IntentForResult by = STARTED_BY.remove(top);
        ActivityController<?> below = top();
        if (below != null) {
            if (by != null && by.requestCode >= 0) {
                shadowOf(below.get()).receiveResult(by.intent, shadowOf(top).getResultCode(),
                        shadowOf(top).getResultIntent());
            }
            below.restart().resume().visible();
            runServices();
        }
        c.close();
        runServices();
        return below != null ? below.get() : null;
    }

    /** The user leaves the app (home key) and comes back to the activity on top. */
    public static void leaveAndReturn() {
        ActivityController<?> c = top();
        c.pause();
        runServices();
        c.stop();
        runServices();
        c.restart().resume().visible();
        runServices();
    }

    /** Whether the app has started this service and it still runs. */
    public static boolean started(Class<? extends Service> cls) {
        return STARTED.contains(cls.getName());
    }

    /**
     * Taps the view with this text (or its nearest clickable parent), scrolled into view first; a showing
     * dialog takes the tap.
     */
    public static void click(Activity activity, String text) {
        View v = find(screen(activity), text);
        assertNotNull("no \"" + text + "\" on screen:\n" + texts(activity), v);
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper (and the clock with it) with short sleeps until cond holds; fails after ms. */
    public static void idleUntil(BooleanSupplier cond, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (crash != null) {
                throw new AssertionError("a background thread died", crash);
            }
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out after " + ms + " ms; on screen:\n" + (top() != null ? texts(top().get()) : ""));
            }
            Thread.sleep(20);
        }
    }

    /** The texts shown on the screen of the activity (of its dialog, when one shows), one a line. */
    public static String texts(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(screen(activity), sb);
        return sb.toString();
    }

    /** Ends what the run left (activities top first, then services); fails if a background thread died. */
    public static void close() {
        try {
            while (!STACK.isEmpty()) {
                STACK.remove(STACK.size() - 1).close();
            }
            for (ServiceController<?> s : SERVICES.values()) {
                s.destroy();
            }
        } finally {
            STACK.clear();
            STARTED_BY.clear();
            SERVICES.clear();
            STARTED.clear();
        }
        Throwable died = crash;
        crash = null;
        if (died != null) {
            throw new AssertionError("a background thread died", died);
        }
    }

    private static ActivityController<?> top() {
        return STACK.isEmpty() ? null : STACK.get(STACK.size() - 1);
    }

    /** Runs the services the app started, ends those it stopped (or that stopped themselves). */
    @SuppressWarnings("unchecked")
    private static void runServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent i; (i = app.getNextStoppedService()) != null; ) {
            ServiceController<?> s = SERVICES.remove(i.getComponent().getClassName());
            STARTED.remove(i.getComponent().getClassName());
            if (s != null) {
                s.destroy();
            }
        }
        for (Intent i; (i = app.getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            ServiceController<?> s = SERVICES.get(name);
            if (s == null) {
                try {
                    s = Robolectric.buildService((Class<? extends Service>) Class.forName(name), i).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                SERVICES.put(name, s);
            }
            s.withIntent(i).startCommand(0, ++startId);
            STARTED.add(name);
        }
        for (Iterator<ServiceController<?>> it = SERVICES.values().iterator(); it.hasNext(); ) {
            ServiceController<?> s = it.next();
            if (shadowOf(s.get()).isStoppedBySelf()) {
                it.remove();
                STARTED.remove(s.get().getClass().getName());
                s.destroy();
            }
        }
    }

    /** The showing dialog's window, else the activity's. */
    public static View screen(Activity activity) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** The visible TextView under v showing exactly this text, or null. */
    public static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }
}
