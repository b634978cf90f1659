// Host-side helper of the runs (test scope, not app code): the phone's /sdcard.
package com.velrelin.cloud.hosts;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * The phone's own storage in a run (not app code): the app hard-codes "/sdcard", so the host gets
 * /sdcard as a symlink to an empty target/sdcard (made anew on each call; the test JVM runs as root),
 * and Robolectric's external storage directory is pointed there.
 */
public final class Phone {

    public static final File SDCARD = new File("/sdcard");

    private Phone() {
    }

    /** An empty, mounted /sdcard. */
    public static File sdcard() throws IOException {
        Path dir = Paths.get("target/sdcard").toAbsolutePath();
        if (Files.exists(dir)) {
            try (Stream<Path> walk = Files.walk(dir)) {
                walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        Files.createDirectories(dir);
        Path link = SDCARD.toPath();
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, dir);
        ShadowEnvironment.setExternalStorageDirectory(link);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return SDCARD;
    }
}
