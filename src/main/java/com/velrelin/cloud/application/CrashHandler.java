/*
 * Installs a process-wide handler for uncaught exceptions, keeping the previous default handler.
 * init must be called before crashes reach it. On a crash it logs the throwable, writes the stack
 * trace to ErrorLog, and shows a toast from a new looper thread. It then closes the app's
 * activities, waits two seconds, and kills the process.
 */
package com.velrelin.cloud.application;

import android.app.Application;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.velrelin.cloud.R;
import com.velrelin.cloud.activity.lib.ActivityManager;
import com.velrelin.cloud.log.ErrorLog;
import com.velrelin.cloud.log.MyLog;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static final String TAG = "CrashHandler";
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;

    // CrashHandler单例模式
    private static CrashHandler crashHandler;

    private Application application;

    private CrashHandler() {

    }

    public static CrashHandler getInstance() {
        if (crashHandler == null)
            crashHandler = new CrashHandler();
        return crashHandler;
    }

    /**
     * 初始化
     */
    public void init(CustomApplication myapp) {
        // The previous default is captured before this object replaces it, so it can still be
        // handed the exception.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.application = myapp;
        Thread.setDefaultUncaughtExceptionHandler(this);

    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        MyLog.e(TAG, " defaultExceptionHandler.uncaughtException ", ex);
        if (!handleException(ex) && defaultExceptionHandler != null) {
            defaultExceptionHandler.uncaughtException(thread, ex);
        } else {
            ActivityManager.exitApp();
            try {
                // The pause gives the toast thread time to show its message before the process is
                // killed.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                Log.e(TAG, "Error : ", e);
            }
            Log.e(TAG, "=====exit=====");

            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }

    /**
     * Returns true on every path: at once for a null throwable, otherwise after writing the log
     * and starting the toast thread.
     */
    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return true;
        }
        // 记录日志
        printlnException(ex);
        // 提示用户
        new Thread() {
            @Override
            public void run() {
                // A Toast needs a Looper on the calling thread, so this new thread prepares one
                // and then loops to keep the message shown.
                Looper.prepare();
                Toast.makeText(application.getApplicationContext(),
                        R.string.app_error, Toast.LENGTH_LONG).show();
                Looper.loop();
            }
        }.start();
        return true;
    }

    private void printlnException(Throwable ex) {
        try {
            StringWriter stackTrace = new StringWriter();
            // Printing into a StringWriter turns the full stack trace, causes included, into one
            // string for the log.
            ex.printStackTrace(new PrintWriter(stackTrace));
            ErrorLog mErrorLog = new ErrorLog();
            mErrorLog.println(stackTrace.toString());
            mErrorLog.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
