package com.velrelin.cloud.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.velrelin.cloud.AppRun;
import com.velrelin.cloud.R;
import com.velrelin.cloud.dao.FileOperationInfoDao;
import com.velrelin.cloud.activity.gsy.PlayActivity;
import com.velrelin.cloud.fragment.SDFileHomeFragment;
import com.velrelin.cloud.fragment.SmbFileHomeFragment;
import com.velrelin.cloud.hosts.DeviceStandIn;
import com.velrelin.cloud.hosts.MediaStoreStandIn;
import com.velrelin.cloud.hosts.Phone;
import com.velrelin.cloud.model.FileOperationInfo;
import com.velrelin.cloud.util.StorageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The file browser of the storage tab against the device stand-in's share and the phone's /sdcard. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {

    private static final File SHARE = new File(DeviceStandIn.SHARE_DIR, "public");

    @Before
    public void emptyShare() throws Exception {
        SHARE.mkdirs(); // the first suite of a fresh checkout comes before Samba made it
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
        // the row's type icon, loaded through Glide, shows
        View row = AppRun.find(shownList(list), "notes.txt");
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        ImageView icon = row.findViewById(R.id.file_image);
        AppRun.idleUntil(() -> icon.getDrawable() != null, 10000);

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
        StorageListActivity music = tile((MyMainActivity) AppRun.back(list), true, R.id.music_layout);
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
        AppRun.idleUntil(() -> new File(SHARE, "Docs/b.txt").length() == 700 && !ShadowDialog.getLatestDialog().isShowing(), 10000);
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

        // Back leaves the selection mode, and stays in the list
        AppRun.idleUntil(() -> names(list).contains("c.txt"), 10000);
        AppRun.click(list, "Edit");
        assertEquals(list, AppRun.back(list));
        assertTrue(AppRun.texts(list).contains("Edit"));
        info(list, "c.txt");
        tap(list, "Delete");
        AppRun.click(list, "OK");
        AppRun.idleUntil(() -> !new File(SHARE, "c.txt").exists(), 10000);
    }

    @Test
    public void copiesBetweenPhoneAndDevice() throws Exception {
        File sdcard = Phone.sdcard();
        byte[] photo = new byte[300_000];
        new Random(1).nextBytes(photo);
        Files.write(new File(sdcard, "photo.jpg").toPath(), photo);
        share("Docs/report.pdf", 4000, 1_500_000_000_000L);
        StorageListActivity phone = open(false, R.id.allfile_layout);
        AppRun.idleUntil(() -> names(phone).contains("photo.jpg"), 10000);
        info(phone, "photo.jpg");
        tap(phone, "Copy");

        StorageListActivity device = tile((MyMainActivity) AppRun.back(phone), true, R.id.allfile_layout);
        AppRun.idleUntil(() -> names(device).contains("Docs"), 10000);
        tap(device, "Docs");
        AppRun.idleUntil(() -> AppRun.texts(device).contains("Paste"), 10000);
        AppRun.click(device, "Paste");
        AppRun.idleUntil(() -> AppRun.texts(device).contains("photo.jpg\n100%"), 10000);
        AppRun.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000);
        assertArrayEquals(photo, Files.readAllBytes(new File(SHARE, "Docs/photo.jpg").toPath()));

        // cut on the device, pasted on the phone, where a failed copy left its first 1000 bytes
        Files.write(new File(sdcard, "report.pdf").toPath(), new byte[1000]);
        String from = "smb://" + SmbBuilder.getRootPath() + "/Docs/report.pdf";
        String to = new File(sdcard, "report.pdf").getPath();
        FileOperationInfoDao records = new FileOperationInfoDao(RuntimeEnvironment.getApplication());
        records.saveInfo(new FileOperationInfo(0L, 3999L, 1000L, from, to));
        info(device, "report.pdf");
        tap(device, "Move");
        AppRun.back(device);
        StorageListActivity back = tile((MyMainActivity) AppRun.back(device), false, R.id.allfile_layout);
        AppRun.idleUntil(() -> AppRun.texts(back).contains("Paste"), 10000);
        AppRun.click(back, "Paste");
        AppRun.idleUntil(() -> AppRun.texts(back).contains("report.pdf\n100%"), 10000);
        AppRun.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing() && names(back).contains("report.pdf"), 10000);
        assertEquals(4000, new File(sdcard, "report.pdf").length());
        assertFalse(new File(sdcard, "report 1.pdf").exists());
        assertNull(records.getInfo(from, to));
        assertFalse(new File(SHARE, "Docs/report.pdf").exists());
    }

    @Test
    public void browsesThePhone() throws Exception {
        File sdcard = Phone.sdcard();
        MediaStoreStandIn media = MediaStoreStandIn.install();
        for (String path : new String[]{"DCIM/Camera/a.jpg", "DCIM/Camera/b.jpg", "Pictures/c.png", "notes.txt"}) {
            File f = new File(sdcard, path);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), new byte[100]);
            media.scan(f);
        }
        StorageListActivity list = open(false, R.id.allfile_layout);
        AppRun.idleUntil(() -> names(list).equals(Arrays.asList("DCIM", "Pictures", "notes.txt")), 10000);
        tap(list, "DCIM");
        AppRun.idleUntil(() -> names(list).equals(Arrays.asList("Camera")), 10000);
        AppRun.back(list);
        AppRun.idleUntil(() -> names(list).contains("notes.txt"), 10000);

        // the pictures tile: the media store's images, one album a folder
        StorageListActivity pictures = tile((MyMainActivity) AppRun.back(list), false, R.id.image_layout);
        AppRun.idleUntil(() -> names(pictures).containsAll(Arrays.asList("Camera", "Pictures")), 10000);
        tap(pictures, "Camera");
        AppRun.idleUntil(() -> names(pictures).equals(Arrays.asList("a.jpg", "b.jpg")), 10000);
    }

    @Test
    public void opensFilesOfTheShare() throws Exception {
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "png", new File(SHARE, "cat.png"));
        ImageIO.write(image, "png", new File(SHARE, "dog.png"));
        share("clip.mp4", 50_000, 1_500_000_000_000L);
        share("report.pdf", 40_000, 1_500_000_000_000L);
        share("app.apk", 30_000, 1_500_000_000_000L);
        share("README", 10, 1_500_000_000_000L);
        Application app = RuntimeEnvironment.getApplication();
        StorageListActivity list = open(true, R.id.allfile_layout);

        // a picture: the pager shows it, loaded from the phone's streamer
        AppRun.idleUntil(() -> names(list).contains("dog.png"), 10000);
        tap(list, "dog.png");
        ImagePagerActivity pager = AppRun.next(list, ImagePagerActivity.class);
        View page = (View) AppRun.find(pager.getWindow().getDecorView(), "dog.png").getParent();
        AppRun.idleUntil(() -> ((ImageView) page.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable, 10000);
        assertEquals(3, ((BitmapDrawable) ((ImageView) page.findViewById(R.id.image)).getDrawable()).getBitmap().getWidth());
        String smbPath = pager.getIntent().getStringArrayListExtra("mc_image_list").get(1);
        assertArrayEquals(Files.readAllBytes(new File(SHARE, "dog.png").toPath()), get("http://127.0.0.1:12317/smb=" + smbPath));
        AppRun.back(pager);

        // a video: the player gets the streamer's address of it
        AppRun.idleUntil(() -> names(list).contains("clip.mp4"), 10000);
        tap(list, "clip.mp4");
        PlayActivity player = AppRun.next(list, PlayActivity.class);
        String url = player.getIntent().getStringExtra("VIDEO_URL");
        assertEquals("http://127.0.0.1:12317/clip", url);
        assertArrayEquals(Files.readAllBytes(new File(SHARE, "clip.mp4").toPath()), get(url));
        HttpURLConnection part = (HttpURLConnection) new URL(url).openConnection();
        part.setRequestProperty("Range", "bytes=100-199");
        assertEquals("bytes 100-199/50000", part.getHeaderField("Content-Range"));
        assertEquals(100, readAll(part.getInputStream()).length);
        if (AppRun.back(player) == player) {
            AppRun.back(player); // the first Back only hid the player's controls
        }

        // a document: copied to the phone with a progress dialog, then handed to a viewer app
        viewer(app, "application/pdf");
        AppRun.idleUntil(() -> AppRun.texts(list).contains("report.pdf"), 10000);
        tap(list, "report.pdf");
        AppRun.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 10000);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertArrayEquals(Files.readAllBytes(new File(SHARE, "report.pdf").toPath()), read(app, view.getData()));
        assertTrue(shown("Loading file", "report.pdf"));

        // an APK: copied the same way, then the installer
        AppRun.idleUntil(() -> AppRun.texts(list).contains("app.apk"), 10000);
        tap(list, "app.apk");
        Intent[] started = new Intent[1];
        AppRun.idleUntil(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                started[0] = Intent.ACTION_VIEW.equals(i.getAction()) && i.getData() != null ? i : started[0];
            }
            return started[0] != null;
        }, 10000);
        Intent install = started[0];
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(Files.readAllBytes(new File(SHARE, "app.apk").toPath()), read(app, install.getData()));

        // a file without an extension: the app asks what to open it as
        AppRun.idleUntil(() -> AppRun.texts(list).contains("README"), 10000);
        tap(list, "README");
        assertTrue(shown("Open as", "Text"));
    }

    /** An app on the phone that views this type. */
    private static void viewer(Application app, String type) throws Exception {
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.ViewActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW, type);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /** Whether a dialog with this title showing this text has been shown. */
    private static boolean shown(String title, String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && title.equals(shadowOf((AlertDialog) d).getTitle().toString())
                    && AppRun.find(d.getWindow().getDecorView(), text) != null) {
                return true;
            }
        }
        return false;
    }

    private static byte[] get(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return readAll(in);
        }
    }

    /** The file of the phone's cache a FileProvider URI of the app names. */
    private static byte[] read(Application app, Uri uri) throws IOException {
        assertEquals("com.velrelin.lexsong.FileProvider", uri.getAuthority());
        return Files.readAllBytes(new File(StorageUtils.getCacheDirectory(app), uri.getLastPathSegment()).toPath());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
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
            if (AppRun.find(view.getChildAt(i), name) != null) {
                view.getChildAt(i).findViewById(R.id.file_info).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no row " + name + ":\n" + AppRun.texts(list));
    }

    /** home → LAN pick → storage tab → a tile. */
    private static StorageListActivity open(boolean smb, int tile) throws Exception {
        MyMainActivity main = AppRun.home();
        AppRun.pickDevice(main);
        return tile(main, smb, tile);
    }

    /** The tile of the phone's (page 0) or the device's (page 1) storage home → the list. */
    private static StorageListActivity tile(MyMainActivity main, boolean smb, int tile) throws Exception {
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
        View v = AppRun.find(AppRun.screen(activity), text);
        assertNotNull("no row " + text + ":\n" + AppRun.texts(activity), v);
        while (!(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        AdapterView<?> rows = (AdapterView<?>) v.getParent();
        int pos = rows.getPositionForView(v);
        rows.performItemClick(v, pos, rows.getItemIdAtPosition(pos));
        shadowOf(Looper.getMainLooper()).idle();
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
