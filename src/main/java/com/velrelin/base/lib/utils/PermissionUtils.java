/*
 * Checks the runtime permissions of a PermissionEnum group and asks the system for any that are
 * missing, using a headless fragment added to the caller's Activity. request collects the missing
 * permissions, adds a RequestFragment that holds the callback, and calls requestPermissions on it.
 * The system's answer arrives in the fragment's onRequestPermissionsResult. That method removes
 * the fragment and reports one of three outcomes: success, plain failure, or a dialog offering the
 * app's settings page when a refused permission will no longer be prompted for. The caller hears
 * each outcome through the PermissionLocationCallback methods, from the fragment or from the
 * dialog's buttons.
 */
package com.velrelin.base.lib.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限: 已授权直接回调成功, 否则向系统申请并把用户的选择回调出去.
 * 被拒绝且勾选了"不再询问"时, 询问是否去系统设置里打开.
 */
public class PermissionUtils {
    private static final String TAG = "PermissionUtils";
    /**
     * Tag under which the headless fragment is added to the Activity's fragment manager.
     */
    private static final String FRAGMENT_TAG = "com.velrelin.base.lib.utils.PermissionUtils";
    /**
     * Request code passed to requestPermissions; the fragment ignores any result that arrives with
     * a different code.
     */
    private static final int REQUEST_CODE = 0x51;

    /**
     * Lazily created shared instance; it holds no per-request state, because each request keeps
     * its callback on its own fragment.
     */
    private static PermissionUtils instance;

    /**
     * Each constant lists the permissions requested together; STORAGE checks and asks for both
     * read and write external storage.
     */
    public enum PermissionEnum {
        STORAGE(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
        CAMERA(Manifest.permission.CAMERA);

        private final String[] permissions;

        PermissionEnum(String... permissions) {
            this.permissions = permissions;
        }
    }

    public interface PermissionLocationCallback {
        /** 已全部授权 */
        void onSuccessful();

        /** 用户拒绝 */
        void onFailure();

        /** 已永久拒绝, 用户选择去设置里打开 */
        void onRationSetting();

        /** 已永久拒绝, 用户不去设置 */
        void onCancelRationSetting();
    }

    private PermissionUtils() {
    }

    /**
     * The activity argument is not used; the same instance is returned for every Activity.
     */
    public static synchronized PermissionUtils getInstance(Activity activity) {
        if (instance == null) {
            instance = new PermissionUtils();
        }
        return instance;
    }

    /**
     * Only the permissions not yet granted are asked for. For example, STORAGE with read already
     * granted but write denied gives denied = [WRITE_EXTERNAL_STORAGE], so the system prompts for
     * that one alone.
     */
    public void request(PermissionLocationCallback callback, PermissionEnum permission, Activity activity) {
        List<String> denied = new ArrayList<>();
        // Below API 23 the check is skipped, so denied stays empty and onSuccessful runs at once
        // without any prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String p : permission.permissions) {
                if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                    denied.add(p);
                }
            }
        }
        if (denied.isEmpty()) {
            callback.onSuccessful();
            return;
        }
        Log.d(TAG, "request " + denied);
        FragmentManager fm = activity.getFragmentManager();
        RequestFragment fragment = new RequestFragment();
        // The callback lives only in this fragment's field, so it is not restored if the system
        // recreates the fragment.
        fragment.callback = callback;
        fm.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
        // Runs the add now, so the fragment is attached to the Activity before requestPermissions
        // is called on it.
        fm.executePendingTransactions();
        fragment.requestPermissions(denied.toArray(new String[denied.size()]), REQUEST_CODE);
    }

    /** 无界面的 Fragment, 用来接收系统的授权结果 */
    public static class RequestFragment extends Fragment {
        /**
         * Set by request right after construction; it is null for a fragment that was created in
         * any other way, and such results are dropped.
         */
        PermissionLocationCallback callback;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // The Activity is captured before the fragment's removal is committed, so the dialog
            // below can use it.
            final Activity activity = getActivity();
            // The fragment removes itself before reporting anything, so each fragment serves
            // exactly one request.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (callback == null || requestCode != REQUEST_CODE) {
                return;
            }
            List<String> refused = new ArrayList<>();
            boolean neverAsk = false;
            for (int i = 0; i < permissions.length; i++) {
                // A permission with no matching entry in grantResults is treated as refused, the
                // same as an explicit denial.
                if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    refused.add(permissions[i]);
                    // A refused permission for which the system would not show a rationale makes
                    // neverAsk true; a single such permission is enough to take the
                    // settings-dialog path.
                    neverAsk |= !shouldShowRequestPermissionRationale(permissions[i]);
                }
            }
            // An empty permissions array, which the system delivers when the request is
            // interrupted, is not treated as success. In that case neverAsk stays false, so
            // onFailure is called.
            if (refused.isEmpty() && permissions.length > 0) {
                callback.onSuccessful();
            } else if (neverAsk && activity != null && !activity.isFinishing()) {
                showSettingDialog(activity, refused, callback);
            } else {
                callback.onFailure();
            }
        }
    }

    /**
     * The message lists the readable label of each refused permission, one per line, and the
     * dialog title is the app's label. Because the dialog cannot be cancelled, only the two
     * buttons can close it, and each button reports its own callback.
     */
    private static void showSettingDialog(final Activity activity, List<String> refused,
                                          final PermissionLocationCallback callback) {
        PackageManager pm = activity.getPackageManager();
        StringBuilder msg = new StringBuilder();
        for (String p : refused) {
            CharSequence label = p;
            try {
                // If the system has no entry for the permission name, the raw permission string is
                // shown in its place.
                label = pm.getPermissionInfo(p, 0).loadLabel(pm);
            } catch (PackageManager.NameNotFoundException e) {
                Log.d(TAG, "no label for " + p);
            }
            msg.append(label).append('\n');
        }
        new AlertDialog.Builder(activity)
                .setTitle(activity.getApplicationInfo().loadLabel(pm))
                .setMessage(msg.toString().trim())
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens this app's details page in system settings. onRationSetting fires
                        // right after the page is launched, not when the user returns from it.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(intent);
                        callback.onRationSetting();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onCancelRationSetting();
                    }
                })
                .show();
    }
}
