/*
 * Opens the More screen's own pages from the home screen with open(), which clicks More and then a
 * row by its text, and checks what each page shows. The change log is checked through the HTML
 * loaded into its WebView, and the common problems against the string arrays. A custom "my
 * category" defined on the home screen is checked to list only matching files from the share. The
 * web page screen is started directly through IntentBuilder. AppRun.close runs after each test.
 */
package com.velrelin.cloud.activity;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.EditText;

import com.velrelin.cloud.AppRun;
import com.velrelin.cloud.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The More screen's own pages: the change log, my category, the common problems; and the web page.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {

    @After
    public void tearDown() {
        AppRun.close();
    }

    @Test
    public void changeLogShowsTheReleases() throws Exception {
        Activity log = open(AppRun.home(), "Change log", ChangeLogActivity.class);
        // The change log is loaded as an HTML string with a base URL, so its data is read from the
        // WebView's shadow.
        String page = shadowOf((WebView) log.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<h1>Version 1.2.0</h1>") && page.contains("<li>Find the device on the local network</li>")
                && page.contains("<h1>Version 1.0.0</h1>"));
    }

    @Test
    public void commonProblemsListQuestionsAndAnswers() throws Exception {
        Activity problems = open(AppRun.home(), "Common problems", CommonProblemActivity.class);
        String[] titles = problems.getResources().getStringArray(R.array.common_problem_titles);
        String[] contents = problems.getResources().getStringArray(R.array.common_problem_contents);
        // The screen's texts come in order, joined by newlines: each title followed by its answer.
        assertTrue(AppRun.texts(problems), AppRun.texts(problems).contains(titles[0] + "\n" + contents[0] + "\n"
                + titles[1] + "\n" + contents[1]));
    }

    @Test
    public void myCategoryListsItsFilesOnTheShare() throws Exception {
        // Emptied first so files from earlier runs cannot show up in the list.
        File books = new File("target/share/public/books");
        books.mkdirs();
        for (File f : books.listFiles()) {
            f.delete();
        }
        Files.write(new File(books, "novel.epub").toPath(), new byte[]{1});
        Files.write(new File(books, "comic.mobi").toPath(), new byte[]{2});
        Files.write(new File(books, "notes.txt").toPath(), new byte[]{3});
        MyMainActivity main = AppRun.home();
        AppRun.pickDevice(main);

        // nothing saved yet: the device's tile says so and opens the screen
        ((ViewPager) main.findViewById(R.id.tab_pager)).setCurrentItem(1, false);
        AppRun.idleUntil(() -> AppRun.texts(main).contains(main.getString(R.string.my_custom)), 5000);
        // Cleared so the toast checked next comes from this click.
        ShadowToast.reset();
        AppRun.click(main, main.getString(R.string.my_custom));
        assertEquals(main.getString(R.string.my_custom_message), ShadowToast.getTextOfLatestToast());
        Activity custom = AppRun.next(main, CustomCategoryActivity.class);
        ((EditText) custom.findViewById(R.id.edt_file_name)).setText("Books");
        ((EditText) custom.findViewById(R.id.edt_ext1)).setText("epub");
        // The button adds a second extension field, edt_ext2.
        AppRun.click(custom, "+ Add extension");
        ((EditText) custom.findViewById(R.id.edt_ext2)).setText("mobi");
        // Leaving the screen keeps the category "Books" with the extensions epub and mobi, whose
        // tile is clicked below.
        AppRun.back(custom);

        // the home has read the device's card state (InfosService) before the user opens the tile
        AppRun.idleUntil(() -> MyMainActivity.getGlobalConfig().loadedTfcard, 5000);
        AppRun.click(main, "Books");
        Activity list = AppRun.next(main, StorageListActivity.class);
        AppRun.idleUntil(() -> AppRun.texts(list).contains("novel.epub") && AppRun.texts(list).contains("comic.mobi"), 10000);
        // ".txt" is not one of the category's extensions, so notes.txt is left out.
        assertFalse(AppRun.texts(list).contains("notes.txt"));
    }

    @Test
    public void webPageOpensWithItsTitle() throws Exception {
        MyMainActivity main = AppRun.home();
        IntentBuilder.startWebViewActivity(main, "Help", "http://update-host.example/help.html", null, true);
        Activity web = AppRun.next(main, WebViewActivity.class);
        // The title passed in appears as the page's first text.
        assertTrue(AppRun.texts(web), AppRun.texts(web).startsWith("Help\n"));
        assertEquals("http://update-host.example/help.html",
                shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /** The home's More button, then the row with this text. */
    private static <T extends Activity> T open(MyMainActivity main, String row, Class<T> cls) throws Exception {
        AppRun.click(main, "More");
        Activity more = AppRun.next(main, OtherMoreActivity.class);
        AppRun.click(more, row);
        return AppRun.next(more, cls);
    }
}
