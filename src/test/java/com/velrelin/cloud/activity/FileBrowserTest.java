package com.velrelin.cloud.activity;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import com.velrelin.cloud.AppRun;
import com.velrelin.cloud.R;
import com.velrelin.cloud.fragment.SDFileHomeFragment;
import com.velrelin.cloud.fragment.SmbFileHomeFragment;
import com.velrelin.cloud.hosts.DeviceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The file browser of the storage tab against the device stand-in's share and the phone's /sdcard. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {

    private static final File SHARE = new File(DeviceStandIn.SHARE_DIR, "public");

    @Before
    public void emptyShare() throws IOException {
        try (Stream<Path> walk = Files.walk(SHARE.toPath())) {
            walk.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(SHARE.toPath())).forEach(p -> p.toFile().delete());
        }
    }

    @After
    public void tearDown() {
        AppRun.close();
    }

    @Test
    public void browsesTheShare() throws Exception {
        share("notes.txt", 5, 1_500_000_000_000L);
        share("Music/song.mp3", 3000, 1_400_000_000_000L);
        share("Music/Live/live.mp3", 2000, 1_400_000_000_000L);
        share("big.bin", 9000, 1_300_000_000_000L);
        StorageListActivity list = open(true, R.id.allfile_layout);
        AppRun.idleUntil(() -> AppRun.texts(list).contains("notes.txt"), 10000);
        String screen = AppRun.texts(list);
        assertTrue(screen, screen.contains("Music\n" + date("Music")));
        assertTrue(screen, screen.contains("notes.txt\n" + date("notes.txt") + "\nSize: \n5 B"));

        tap(list, "Music");
        AppRun.idleUntil(() -> AppRun.texts(list).contains("song.mp3"), 10000);
        assertTrue(AppRun.texts(list).contains("Live\n"));
        AppRun.back(list);
        AppRun.idleUntil(() -> AppRun.texts(list).contains("notes.txt"), 10000);

        // a file put on the device shows after a pull
        share("new.txt", 1, 1_600_000_000_000L);
        pull(list);
        AppRun.idleUntil(() -> AppRun.texts(list).contains("new.txt"), 10000);

        // the title's sort menu; each choice turns the order
        sort(list, R.id.sort_size);
        assertEquals(Arrays.asList("big.bin", "notes.txt", "new.txt", "Music"), names(list));
        sort(list, R.id.sort_time);
        assertEquals(Arrays.asList("Music", "new.txt", "notes.txt", "big.bin"), names(list));
        sort(list, R.id.sort_name);
        assertEquals(Arrays.asList("notes.txt", "new.txt", "big.bin", "Music"), names(list));
        sort(list, R.id.sort_type);
        assertEquals(Arrays.asList("Music", "big.bin", "new.txt", "notes.txt"), names(list));

        // the music tile: the scan finds the songs, grouped by folder
        MyMainActivity main = (MyMainActivity) AppRun.back(list);
        page(main, true).getView().findViewById(R.id.music_layout).performClick();
        StorageListActivity music = AppRun.next(main, StorageListActivity.class);
        AppRun.idleUntil(() -> names(music).containsAll(Arrays.asList("Music", "Live")), 10000);
        tap(music, "Live");
        assertEquals(Arrays.asList("live.mp3"), names(music));
    }

    @Test
    public void managesFilesOnTheShare() throws Exception {
        share("a.txt", 700, 1_500_000_000_000L);
        share("c.txt", 10, 1_500_000_000_000L);
        new File(SHARE, "Docs").mkdirs();
        new File(SHARE, "Other").mkdirs();
        StorageListActivity list = open(true, R.id.allfile_layout);
        AppRun.idleUntil(() -> AppRun.texts(list).contains("c.txt"), 10000);

        AppRun.click(list, "New");
        type("Letters");
        AppRun.idleUntil(() -> new File(SHARE, "Letters").isDirectory() && names(list).contains("Letters"), 10000);

        info(list, "a.txt");
        tap(list, "Rename");
        type("b.txt");
        AppRun.idleUntil(() -> new File(SHARE, "b.txt").length() == 700 && names(list).contains("b.txt"), 10000);
        assertFalse(new File(SHARE, "a.txt").exists());

        // copy into Docs, then move into Other (another top folder of the share)
        info(list, "b.txt");
        tap(list, "Copy");
        tap(list, "Docs");
        AppRun.idleUntil(() -> AppRun.texts(list).contains("Paste"), 10000);
        AppRun.click(list, "Paste");
        AppRun.idleUntil(() -> new File(SHARE, "Docs/b.txt").length() == 700 && names(list).contains("b.txt")
                && !ShadowDialog.getLatestDialog().isShowing(), 10000);
        AppRun.back(list);
        AppRun.idleUntil(() -> names(list).contains("Other"), 10000);
        info(list, "b.txt");
        tap(list, "Move");
        tap(list, "Other");
        AppRun.idleUntil(() -> AppRun.texts(list).contains("Paste"), 10000);
        AppRun.click(list, "Paste");
        AppRun.idleUntil(() -> new File(SHARE, "Other/b.txt").length() == 700 && !new File(SHARE, "b.txt").exists()
                && !ShadowDialog.getLatestDialog().isShowing(), 10000);
        AppRun.back(list);

        AppRun.idleUntil(() -> names(list).contains("c.txt"), 10000);
        info(list, "c.txt");
        tap(list, "Delete");
        AppRun.click(list, "OK");
        AppRun.idleUntil(() -> !new File(SHARE, "c.txt").exists() && !names(list).contains("c.txt"), 10000);
    }

    /** Types into the text dialog showing and confirms. */
    private static void type(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.text)).setText(text);
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row's Info button. */
    private static void info(StorageListActivity list, String name) {
        AbsListView view = shownList(list);
        for (int i = 0; i < view.getChildCount(); i++) {
            if (find(view.getChildAt(i), name) != null) {
                view.getChildAt(i).findViewById(R.id.file_info).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no row " + name + ":\n" + AppRun.texts(list));
    }

    /** home → LAN pick → storage tab → the phone's (page 0) or the device's (page 1) tile → the list. */
    private static StorageListActivity open(boolean smb, int tile) throws Exception {
        MyMainActivity main = AppRun.home();
        AppRun.pickDevice(main);
        ((ViewPager) main.findViewById(R.id.tab_pager)).setCurrentItem(smb ? 1 : 0);
        // the user waits for the page to show the device's card (16 GB)
        AppRun.idleUntil(() -> page(main, smb) != null && AppRun.texts(main).contains("/16.00GB"), 10000);
        page(main, smb).getView().findViewById(tile).performClick();
        return AppRun.next(main, StorageListActivity.class);
    }

    /** Pulls the list down from its top. */
    private static void pull(StorageListActivity list) {
        View v = list.findViewById(R.id.file_listview);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    /** The title opens the sort menu; picks a choice. */
    private static void sort(StorageListActivity list, int choice) {
        list.findViewById(R.id.title_text).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(choice).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The names of the rows shown, top first. */
    private static List<String> names(StorageListActivity list) {
        AbsListView view = shownList(list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            TextView name = view.getChildAt(i).findViewById(view instanceof GridView ? R.id.name_textview : R.id.file_name);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /** Taps the list row showing this text, on the screen or in the dialog showing. */
    private static void tap(Activity activity, String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        View v = find(d != null && d.isShowing() ? d.getWindow().getDecorView() : activity.getWindow().getDecorView(), text);
        assertNotNull("no row " + text + ":\n" + AppRun.texts(activity), v);
        while (!(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        AdapterView<?> rows = (AdapterView<?>) v.getParent();
        int pos = rows.getPositionForView(v);
        rows.performItemClick(v, pos, rows.getItemIdAtPosition(pos));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, String text) {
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

    private static AbsListView shownList(StorageListActivity list) {
        PullToRefreshBase<?> grid = list.findViewById(R.id.file_gridview);
        PullToRefreshBase<?> rows = grid.getVisibility() == View.VISIBLE ? grid : list.findViewById(R.id.file_listview);
        return (AbsListView) rows.getRefreshableView();
    }

    private static Fragment page(MyMainActivity main, boolean smb) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.getView() != null && f.getClass() == (smb ? SmbFileHomeFragment.class : SDFileHomeFragment.class)) {
                return f;
            }
        }
        return null;
    }

    private static void share(String path, int size, long mtime) throws IOException {
        File f = new File(SHARE, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
        f.setLastModified(mtime);
    }

    private static String date(String name) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(new File(SHARE, name).lastModified()));
    }
}
