/*
 * Runs the three backup screens reached from More against the public folder of DeviceStandIn's
 * share. Each test seeds the phone's media, contacts or calendar through a hosts installer. It
 * then backs up, restores onto a changed phone and deletes, checking the files on the share, the
 * rows in the content providers and the toasts. open walks the UI path, and the small file and
 * query helpers below are shared by all three tests.
 */
package com.velrelin.cloud.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.GridView;

import com.velrelin.cloud.AppRun;
import com.velrelin.cloud.R;
import com.velrelin.cloud.dao.BackupInfoDao;
import com.velrelin.cloud.hosts.CalendarStandIn;
import com.velrelin.cloud.hosts.ContactsStandIn;
import com.velrelin.cloud.hosts.DeviceStandIn;
import com.velrelin.cloud.hosts.MediaStoreStandIn;
import com.velrelin.cloud.model.BackupInfo;
import com.velrelin.cloud.util.StringUtils;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static com.velrelin.cloud.AppRun.click;
import static com.velrelin.cloud.AppRun.idleUntil;
import static com.velrelin.cloud.AppRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** More → "Backup and restore" → photos, contacts, calendars, against the device stand-in's share. */
@RunWith(RobolectricTestRunner.class)
public class BackupAndRestoreTest {

    /**
     * Both backup folder names are deleted before each test, so no test sees backups left by
     * another.
     */
    private static final File PUBLIC = new File(DeviceStandIn.SHARE_DIR, "public");

    @Before
    public void setUp() {
        for (String dir : new String[]{".backup", "Backup"}) {
            delete(new File(PUBLIC, dir));
        }
        // granted by the user in the phone's settings
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR);
    }

    @After
    public void tearDown() {
        AppRun.close();
    }

    @Test
    public void photosAreBackedUpRestoredAndTheRecordDeleted() throws Exception {
        // The installed media store is the source the photo screen reads. Each photo is written
        // and then scanned so it appears there.
        MediaStoreStandIn media = MediaStoreStandIn.install();
        File camera = new File(com.velrelin.cloud.hosts.Phone.sdcard(), "DCIM/Camera");
        for (String name : new String[]{"a.jpg", "b.jpg", "c.jpg"}) {
            write(new File(camera, name), "photo " + name);
            media.scan(new File(camera, name));
        }
        File backup = new File(PUBLIC, "Backup/Album/Camera");
        // a.jpg is already on the share with the same content, so the backup copies only b and c
        // and reports 2.
        write(new File(backup, "a.jpg"), "photo a.jpg");
        PhotoAlbumActivity album = open(0, PhotoAlbumActivity.class);

        click(album, "Back up now");
        click(album, "OK");
        idleUntil(() -> texts(album).contains("Restore"), 10000);
        assertEquals("2 photos backed up", ShadowToast.getTextOfLatestToast());
        // File.list order is unspecified, hence the sort.
        assertEquals(Arrays.asList("a.jpg", "b.jpg", "c.jpg"), sorted(backup.list()));
        assertEquals("photo b.jpg", read(new File(backup, "b.jpg")));
        List<BackupInfo> records = new BackupInfoDao(album).getAlbumsInfo();
        assertEquals(1, records.size());
        // One backup record, counting the 2 copied photos, not the 3 files now present.
        assertEquals(2, records.get(0).count);
        assertTrue(texts(album).contains(StringUtils.formatDateString(album, records.get(0).backupTime)));

        // Only b.jpg is missing from the phone, so the prompt below offers the record's 2 photos
        // but only 1 is restored.
        assertTrue(new File(camera, "b.jpg").delete());
        click(album, "Restore");
        idleUntil(() -> texts(album).contains("Restore 2 photos to this phone?"), 5000);
        click(album, "OK");
        idleUntil(() -> "1 photos restored".equals(ShadowToast.getTextOfLatestToast())
                && texts(album).contains("Delete"), 10000);
        assertEquals("photo b.jpg", read(new File(camera, "b.jpg")));

        click(album, "Delete");
        click(album, "OK");
        idleUntil(() -> texts(album).contains("No photo backups yet"), 5000);
        // Deleting removes the record only; the 3 backed-up files stay on the share.
        assertFalse(texts(album).contains("Restore"));
        assertEquals(3, backup.list().length);
    }

    @Test
    public void contactsAreBackedUpRestoredOnceAndTheFileDeleted() throws Exception {
        ContactsStandIn phone = ContactsStandIn.install();
        phone.add("Ann Lee", "555-0101", "ann@example.com");
        phone.add("Bob Stone", "555-0202", "bob@example.com");
        ContactActivity screen = open(1, ContactActivity.class);

        click(screen, "Back up now");
        idleUntil(() -> texts(screen).contains("Restore"), 10000);
        // The name holds 14 digits, then the contact count, 2 here.
        File[] files = new File(PUBLIC, ".backup/.contacts").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().matches("\\d{14}_2\\.vcf"));
        String vcf = read(files[0]);
        assertTrue(vcf, vcf.contains("FN:Bob Stone") && vcf.contains("TEL;TYPE=cell:555-0202")
                && vcf.contains("EMAIL;TYPE=home:bob@example.com"));

        // a phone that lacks Bob: restoring adds him, and a second restore adds nothing
        ContactsStandIn.install().add("Ann Lee", "555-0101", "ann@example.com");
        // The first restore adds the missing Bob. The second finds both contacts already present
        // and adds none, so the rows stay the same.
        for (String said : new String[]{"1 contacts restored", "0 contacts restored"}) {
            click(screen, "Restore");
            click(screen, "OK");
            idleUntil(() -> texts(screen).contains(said), 10000);
            click(screen, "Got it");
            assertEquals(Arrays.asList("Ann Lee", "Bob Stone"), column(Contacts.CONTENT_URI, Contacts.DISPLAY_NAME));
            assertEquals(Arrays.asList("555-0101", "555-0202"), column(Phone.CONTENT_URI, Phone.NUMBER));
        }

        click(screen, "Delete");
        click(screen, "OK");
        idleUntil(() -> texts(screen).contains("No backups yet"), 5000);
        // Delete removes the vCard file itself.
        assertEquals(0, new File(PUBLIC, ".backup/.contacts").list().length);
    }

    @Test
    public void eventsAreBackedUpRestoredAndAFileWithoutATitleIsRefused() throws Exception {
        CalendarStandIn calendar = CalendarStandIn.install();
        calendar.add("Dentist", "Main St", 1700000000000L, 1700003600000L);
        calendar.add("Team lunch", null, 1700100000000L, 1700103600000L);
        // Two earlier backups are seeded here beside the one the test makes: one without an end
        // time and one without a title.
        File events = new File(PUBLIC, ".backup/.events");
        // a recurring event has no end time, so its backup has no "endTime"
        File noEnd = new File(events, "20200101000000_1.db");
        write(noEnd, "[{\"title\":\"Weekly\",\"startTime\":\"1700200000000\"}]");
        // noEnd gets a later modification time than noTitle (1577836800000 > 1546300800000). The
        // restore order below relies on this, so noTitle is the last row left.
        assertTrue(noEnd.setLastModified(1577836800000L));
        File noTitle = new File(events, "20190101000000_1.db");
        write(noTitle, "[{\"startTime\":\"1700200000000\"}]");
        assertTrue(noTitle.setLastModified(1546300800000L));
        CalendarActivity screen = open(2, CalendarActivity.class);

        click(screen, "Back up now");
        // texts ends each line with a newline, so three Restore rows split into 4 pieces. The wait
        // also needs the new file to be the third in the folder.
        idleUntil(() -> events.list().length == 3 && texts(screen).split("Restore").length == 4, 10000);
        // The new backup is the only file whose count part is 2.
        File backup = events.listFiles((dir, name) -> name.matches("\\d{14}_2\\.db"))[0];
        JSONArray json = new JSONArray(read(backup));
        // Index 1 is the second event added; times are stored as strings.
        assertEquals("Team lunch", json.getJSONObject(1).getString("title"));
        assertEquals("1700100000000", json.getJSONObject(1).getString("startTime"));

        // the newest backup is listed first; restored on a phone with an empty calendar
        CalendarStandIn.install();
        click(screen, "Restore");
        click(screen, "OK");
        idleUntil(() -> "Events restored".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(Arrays.asList("Dentist", "Team lunch"), column(Events.CONTENT_URI, Events.TITLE));
        assertEquals(Arrays.asList("1700003600000", "1700103600000"), column(Events.CONTENT_URI, Events.DTEND));

        click(screen, "Delete");
        click(screen, "OK");
        // Two Restore rows are left, and the top one is now noEnd.
        idleUntil(() -> !backup.exists() && texts(screen).split("Restore").length == 3, 5000);

        ShadowToast.reset();
        click(screen, "Restore");
        click(screen, "OK");
        idleUntil(() -> "Events restored".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // The third row is the event restored from noEnd; its end equals its start time.
        assertEquals("1700200000000", column(Events.CONTENT_URI, Events.DTEND).get(2));

        click(screen, "Delete");
        click(screen, "OK");
        idleUntil(() -> !noEnd.exists() && texts(screen).split("Restore").length == 2, 5000);
        click(screen, "Restore");
        click(screen, "OK");
        // The file without a title is refused, and the calendar keeps the 3 events it had.
        idleUntil(() -> "Calendar restore failed".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(3, column(Events.CONTENT_URI, Events.TITLE).size());
    }

    /** Home → the LAN pick of the device → More → "Backup and restore" → the grid's item. */
    private static <T extends Activity> T open(int item, Class<T> cls) throws Exception {
        // Each call starts a fresh app run, since AppRun.home closes the previous one.
        MyMainActivity main = AppRun.home();
        AppRun.pickDevice(main);
        click(main, "More");
        OtherMoreActivity more = AppRun.next(main, OtherMoreActivity.class);
        click(more, "Backup and restore");
        BackupAndRestoreActivity grid = AppRun.next(more, BackupAndRestoreActivity.class);
        GridView items = grid.findViewById(R.id.gridview);
        // Grid position 0 is photos, 1 contacts and 2 calendars, as the tests pass them.
        items.performItemClick(items.getChildAt(item), item, item);
        T screen = AppRun.next(grid, cls);
        // The screen is ready once its progress view is gone.
        idleUntil(() -> screen.findViewById(R.id.progress_view).getVisibility() == View.GONE, 5000);
        return screen;
    }

    private static List<String> column(Uri uri, String name) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        List<String> values = new java.util.ArrayList<>();
        // Sorting by _id gives insertion order; the cursor is closed by try-with-resources.
        try (Cursor c = resolver.query(uri, new String[]{name}, null, null, "_id")) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    /**
     * Sorts the array in place and returns a list view of it.
     */
    private static List<String> sorted(String[] names) {
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    private static void write(File file, String text) throws Exception {
        // Creates any missing parent folders first, since the backup folders were deleted in
        // setUp.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Recursive delete; listFiles returns null for a plain file or a missing path, which ends the
     * recursion.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }
}
