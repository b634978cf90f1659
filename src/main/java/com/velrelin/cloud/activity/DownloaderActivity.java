/*
 * Shows a confirm dialog for an incoming download URL over an otherwise invisible activity, then
 * hands the download either to the system DownloadManager or to the server through
 * HttpConnection.postDownload. onCreate reads the URL from the launching intent's data, fills the
 * editable file name with the URL's last segment and opens the dialog. The button the user picks
 * copies the edited name into downloadFileName before that path starts. The local path and the
 * cancel button close the activity after a one-second Handler delay; the server path opens
 * DownloadListActivity first, whatever the server replied.
 */
package com.velrelin.cloud.activity;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.velrelin.cloud.R;
import com.velrelin.cloud.http.HttpConnection;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.util.AndroidUtils;

import org.apache.http.Header;
import org.json.JSONObject;

import java.io.File;
import java.util.List;

/**
 * 接收下载链接, 供用户选择下载到本地或者下载到苹果盘
 * 取消或者添加下载后, DownloaderActivity finish()
 */
public class DownloaderActivity extends BaseActivity {
    static final String TAG = "DownloaderActivity";
    /**
     * Set once in onCreate from the intent data and read by both download paths.
     */
    private String downloadUrl;
    /**
     * Starts as the URL's last segment and is overwritten with the dialog text when either
     * download button is pressed.
     */
    private String downloadFileName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Assigns rather than ORs, so keep-screen-on replaces any flags already in the attributes.
        lp.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // A fully transparent window leaves only the dialog visible to the user.
        lp.alpha = 0.0f;
        window.setAttributes(lp);

        // The launching intent must carry a data URI, since getData() is dereferenced directly.
        downloadUrl = getIntent().getData().toString();
        downloadFileName = getFileNameFromUrl(downloadUrl);

        showChoiceDialog();
    }

    /**
     * Cancelable is off, so a back press does not dismiss the dialog and the user must pick one of
     * the three buttons.
     */
    private void showChoiceDialog() {
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.textinput_dialog, null);
        final EditText editText = (EditText) dialogView.findViewById(R.id.text);
        editText.setText(downloadFileName);
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("下载文件")
                .setView(dialogView)
                .setCancelable(false)
                .setNeutralButton("下载本地", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // The text is read only at click time, so any edits the user typed are
                        // what the download uses.
                        downloadFileName = editText.getText().toString();
                        downloadToMyDevice();
                    }
                })
                .setNegativeButton("取消下载", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        onActivityFinish();
                    }
                })
                .setPositiveButton("下载到苹果盘", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        downloadFileName = editText.getText().toString();
                        downloadToWirelessDevice();
                    }
                })
                .create().show();
    }

    /**
     * Alternative chooser where index 0 downloads locally, 1 sends the URL to the server and any
     * other index does nothing. It offers no edit field and uses downloadFileName as it stands.
     */
    void showSelectDialog() {
        CharSequence[] items = new CharSequence[] {
                getString(R.string.download_to_device),
                getString(R.string.download_to_pan)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == 0) {
                    downloadToMyDevice();
                } else if (which == 1) {
                    downloadToWirelessDevice();
                }
            }
        });
        builder.create().show();
    }

    private void downloadToWirelessDevice() {
        showProgressDialog("正在添加下载文件....");
        try {
            HttpConnection.postDownload(this, downloadUrl, downloadFileName, new AsyncHttpResponseHandler() {
                // Only onSuccess sets this, and only when the JSON reply has status 1; a failure,
                // another status or a parse error leaves it false for onFinish.
                boolean status = false;
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String result = new String(responseBody);
                    MyLog.d(TAG, "postDownload onSuccess" + result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // For example, {"status":1} gives true and {"status":0} gives false; a
                        // missing key throws and is caught below.
                        status = (1 == jsonObject.getInt("status"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    MyLog.d(TAG, "postDownload onFailure, statusCode:" + statusCode + " " + error.getMessage());
                }

                @Override
                public void onFinish() {
                    MyLog.d(TAG, "postDownload onFinish, status:" + status);
                    String str = status ? "添加下载任务成功!" : "添加下载任务失败!";
                    AndroidUtils.showCenterToast(DownloaderActivity.this, str);
                    hideProgressDialog();
                    // 不管成功与否, 都跳转到下载列表活动
                    toDownloadListActivity();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the edited name into a local file name and queues a DownloadManager request when the
     * system downloader is present, otherwise shows a toast; every branch then schedules finish().
     */
    private void downloadToMyDevice() {
        String localFileName = toLocalFileName(downloadFileName);
        // Rejected names (null, empty, "." or "..") get the same toast as a missing
        // DownloadManager.
        if (localFileName == null) {
            AndroidUtils.showToast(getApplicationContext(), R.string.download_file_unable);
        } else if (isDownloadManagerAvailable(this)) {
            Uri uri = Uri.parse(downloadUrl);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle(getString(R.string.download_file));
            request.setDescription(downloadFileName);
            // Media scanning and the on-completion notification are only requested on API 11 and
            // later.
            if (android.os.Build.VERSION.SDK_INT >= 11) {
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }
            // The percent-encoded form of the reduced name becomes the subpath under the public
            // Downloads directory.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, Uri.encode(localFileName));
            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);
        } else {
            AndroidUtils.showToast(getApplicationContext(), R.string.download_file_unable);
        }
        // Runs after all three branches, so the activity closes about one second later even when
        // nothing was queued.
        onActivityFinish();
    }

    private void toDownloadListActivity() {
        // new Handler() binds to the calling thread's Looper; the one-second delay gives the
        // result toast time to appear before the activity switches.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                /* start the next activity */
                IntentBuilder.startActivity(DownloaderActivity.this, DownloadListActivity.class);
                finish();
            }
        }, 1000L);
    }

    private void onActivityFinish() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                finish();
            }
        }, 1000L);
    }

    /**
     * Reduces a user-edited name to its last path segment, so no directory part reaches the
     * download destination: decode, turn backslashes into slashes, keep the final segment. For
     * example, "..%2F..%2Fx.zip" decodes to "../../x.zip" and yields "x.zip", "a\\b.txt" yields
     * "b.txt", and "" or ".." yields null.
     */
    private static String toLocalFileName(String name) {
        if (name == null) {
            return null;
        }
        String base = new File(Uri.decode(name).replace('\\', '/')).getName();
        if (base.isEmpty() || base.equals(".") || base.equals("..")) {
            return null;
        }
        return base;
    }

    private static String getFileNameFromUrl(String url) {
        int index = url.lastIndexOf('/');
        if (index != -1) {
            return url.substring(index + 1);
        }
        return url;
    }

    /**
     * Treats DownloadManager as usable from API 9 on when the system downloads UI activity
     * resolves as a launcher target; any exception during the lookup counts as unavailable.
     */
    private static boolean isDownloadManagerAvailable(Context context) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                return false;
            }
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClassName("com.android.providers.downloads.ui",
                    "com.android.providers.downloads.ui.DownloadList");
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            return list.size() > 0;
        } catch (Exception e) {
            return false;
        }
    }
}
