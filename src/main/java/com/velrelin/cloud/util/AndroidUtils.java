/*
 * Static helpers over Android system services: toasts, storage state and mount points, the app's
 * own package info, Wi-Fi state, intent resolution, hotspot client lookup in the ARP table, IP
 * validation, screen size class, APK installation, view width and ANDROID_ID. The methods keep no
 * state apart from the compiled IP pattern, so each call reads the system again. getVersionCode
 * and getVersion share getPackageInfo, which turns a failed lookup into null so that they can
 * return 0 or "".
 */
package com.velrelin.cloud.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.velrelin.cloud.log.MyLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 与系统打交道的小工具: 提示、存储卡、版本、网络、热点客户端
 */
public class AndroidUtils {
    private static final String TAG = "AndroidUtils";

    private static final Pattern IP_PATTERN = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    public static void showToast(Context context, int resId) {
        // The string resource is resolved first, so an unknown id throws
        // Resources.NotFoundException before any toast is made.
        showToast(context, context.getString(resId));
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showCenterToast(Context context, int resId) {
        showCenterToast(context, context.getString(resId));
    }

    public static void showCenterToast(Context context, String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        // Gravity.CENTER with zero offsets places the toast in the middle of the screen instead of
        // the default bottom position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /** 内置存储卡是否已挂载 */
    public static boolean isSDCardReady() {
        // Only MEDIA_MOUNTED counts, so a read-only mount (MEDIA_MOUNTED_READ_ONLY) gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getSDPath() {
        // Returns the path even when the storage is not mounted; callers that need it readable
        // should check isSDCardReady first.
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * 外置 (可移除) 存储卡的挂载目录, 即 /storage 下除内置存储外可读的目录; 没有时为空数组
     */
    public static String[] getExtSDCardPaths() {
        List<String> paths = new ArrayList<>();
        // listFiles returns null when /storage cannot be listed; the list then stays empty and an
        // empty array is returned.
        File[] dirs = new File("/storage").listFiles();
        if (dirs != null) {
            String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
            for (File dir : dirs) {
                String name = dir.getName();
                // Skips the emulated and self entries and any directory whose path is a prefix of
                // the primary storage path. With primary /storage/emulated/0, the entry
                // /storage/emulated is dropped, while a readable /storage/1234-ABCD is kept.
                if (dir.isDirectory() && dir.canRead() && !name.equals("emulated") && !name.equals("self")
                        && !primary.startsWith(dir.getAbsolutePath())) {
                    paths.add(dir.getAbsolutePath());
                }
            }
        }
        return paths.toArray(new String[paths.size()]);
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // 0 stands for package info that could not be read.
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Gives "" rather than null when the info or its versionName is missing.
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flag 0 asks for no extra sections of the package info. NameNotFoundException is
            // logged and mapped to null for both callers.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            MyLog.e(TAG, e.toString());
            return null;
        }
    }

    /** 是否已连上 Wi-Fi */
    public static boolean checkWifiConnect(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null service and a null NetworkInfo both lead to false, and so does a Wi-Fi network
        // that is still connecting.
        NetworkInfo info = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    /** 有没有能处理该 Intent 的界面 */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY keeps only activities in the DEFAULT category, which are the ones an
        // implicit startActivity can reach. An empty list means startActivity would throw
        // ActivityNotFoundException.
        return !context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /**
     * 本机开热点时, 按 MAC 在 ARP 表 (/proc/net/arp) 里找客户端的 IP; 找不到返回 null
     */
    public static String getIpFromHotspotByMac(String mac) {
        // A null MAC cannot match any row, so the file is never opened.
        if (mac == null) {
            return null;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;
            while ((line = reader.readLine()) != null) {
                // IP address  HW type  Flags  HW address  Mask  Device
                String[] fields = line.trim().split("\\s+");
                // The comparison ignores case, so "AA:BB:CC:DD:EE:FF" and "aa:bb:cc:dd:ee:ff" hit
                // the same row. The first matching row wins.
                if (fields.length >= 4 && fields[3].equalsIgnoreCase(mac)) {
                    return fields[0];
                }
            }
        } catch (Exception e) {
            // Any read error is logged and ends in null, the same result as no match.
            MyLog.e(TAG, "getIpFromHotspotByMac " + e.getMessage());
        } finally {
            // The reader is closed in finally, so it is also released on the early return from
            // inside the loop.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    /** 光标移到文本末尾并取得焦点 */
    public static void setFocus(EditText editText) {
        editText.requestFocus();
        // Setting the selection to the text length puts the cursor after the last character. For
        // empty text that position is 0.
        editText.setSelection(editText.getText().length());
    }

    public static boolean isValidIP(String ip) {
        return ip != null && IP_PATTERN.matcher(ip).matches();
    }

    public static boolean isTablet(Context context) {
        // The mask isolates the size bits, and the size constants rise from small through normal
        // and large to xlarge. So both large and xlarge screens count as tablets.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** 打开系统安装界面安装 apk */
    public static void installApk(Context context, String path) {
        File file = new File(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK allows the call to start from a Context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, "com.velrelin.lexsong.FileProvider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        // The APK MIME type is what routes the intent to the system package installer.
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /** 已布局时取实际宽度, 未布局时取布局参数给定的固定宽度, 否则先测量 */
    public static int getViewWidth(View view) {
        // A positive width means the view has already been laid out.
        if (view.getWidth() > 0) {
            return view.getWidth();
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Only an exact pixel width counts. MATCH_PARENT (-1) and WRAP_CONTENT (-2) are negative
        // and fall through to measuring.
        if (lp != null && lp.width > 0) {
            return lp.width;
        }
        // Measuring with UNSPECIFIED lets the view report the width its content wants, for example
        // the width of a TextView's text. The call overwrites the view's previous measured size.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        return view.getMeasuredWidth();
    }

    /** 本机标识 (ANDROID_ID), 作本地文件记录的设备号; 取不到时为 "" */
    public static String getDeviceID(Context context) {
        // The value comes from Settings.Secure, and null is mapped to "" so callers can compare or
        // concatenate it without a null check.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
