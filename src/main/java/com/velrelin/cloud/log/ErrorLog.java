/*
 * Appends text lines to crash.log under velrelin/log on external storage. The constructor opens
 * the file in append mode and writes a timestamp separator, println adds lines and close releases
 * the file. If opening fails, the writer stays null and every later call does nothing.
 */
package com.velrelin.cloud.log;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 崩溃日志,追加到 SD 卡上应用的日志文件
 */
public class ErrorLog {

    private static final String TAG = "ErrorLog";
    public static final String LOG_DIR = "velrelin/log";
    public static final String LOG_FILE = "crash.log";

    private PrintWriter writer;

    public ErrorLog() {
        try {
            File dir = new File(Environment.getExternalStorageDirectory(), LOG_DIR);
            if (!dir.exists()) {
                // If the directories cannot be made, the FileWriter below throws and the catch
                // logs it.
                dir.mkdirs();
            }
            // Opened with append true, so entries from earlier runs are kept.
            writer = new PrintWriter(new FileWriter(new File(dir, LOG_FILE), true));
            writer.println("==== " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        } catch (IOException e) {
            MyLog.e(TAG, "open log file failed", e);
        }
    }

    public void println(String msg) {
        if (writer != null) {
            writer.println(msg);
        }
    }

    public void close() {
        if (writer != null) {
            writer.close();
            // Setting it to null makes a repeated close, or a later println, do nothing.
            writer = null;
        }
    }
}
