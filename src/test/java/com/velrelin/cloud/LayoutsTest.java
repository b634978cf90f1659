/*
 * Inflates each of the app's own layout resources under the app theme and collects every failure,
 * so a single run reports all broken layouts rather than stopping at the first one.
 */
package com.velrelin.cloud;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Every layout of the app inflates with the app's theme: a screen that cannot inflate its layout is a broken job. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        ContextThemeWrapper ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(ctx);
        List<String> broken = new ArrayList<>();
        // R.layout also lists layouts merged in from libraries. The file check, relative to the
        // working directory, keeps only those under the app's source folder.
        for (Field f : R.layout.class.getFields()) {
            if (!new File("src/main/res/layout", f.getName() + ".xml").exists()) {
                continue; // a support library's layout
            }
            try {
                // A throwaway parent with attachToRoot false lets the root's layout params resolve
                // without adding the view anywhere.
                inflater.inflate(f.getInt(null), new FrameLayout(ctx), false);
            } catch (RuntimeException e) {
                broken.add(f.getName() + ": " + e);
            }
        }
        // Comparing against an empty list prints every broken layout in the failure message.
        assertEquals(new ArrayList<String>(), broken);
    }
}
