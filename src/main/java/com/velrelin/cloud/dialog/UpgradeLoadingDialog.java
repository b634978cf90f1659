/*
 * A spinner dialog with one message line, kept as a single static instance per context.
 * getInstance reuses it while asked with the same context and builds a new one when the context
 * differs. setMsg updates the text in place as the upgrade moves through its steps.
 */
package com.velrelin.cloud.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.velrelin.cloud.R;

/**
 * 升级进度框: 转圈加一行提示 (下载进度, 拷贝, 校验...)
 */
public class UpgradeLoadingDialog extends Dialog {

    /**
     * Holds only the latest instance; a dialog built for an earlier context is no longer reachable
     * from here.
     */
    private static UpgradeLoadingDialog thiz = null;
    private Context mOwner;
    private TextView tvMsg;

    private UpgradeLoadingDialog(Context context) {
        super(context);
        mOwner = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.upgrade_loading_dialog);
        tvMsg = (TextView) findViewById(R.id.tv_upgrade_loading_msg);
    }

    /**
     * 每个页面一个实例, 换页面时重新创建
     */
    public static UpgradeLoadingDialog getInstance(Context context) {
        // Identity comparison, so only the very same Context object reuses the dialog.
        if (thiz == null || thiz.mOwner != context) {
            thiz = new UpgradeLoadingDialog(context);
        }
        return thiz;
    }

    public void setDoCancelable(boolean cancelable) {
        setCancelable(cancelable);
        // A touch outside never cancels, whatever the flag is; only the back key follows
        // cancelable.
        setCanceledOnTouchOutside(false);
    }

    public void setMsg(String msg) {
        tvMsg.setText(msg);
    }
}
