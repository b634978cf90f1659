/*
 * Base for fragments. It keeps the context from onAttach, offers a main-looper Handler and a
 * one-button alert, and has a back-key hook that subclasses may override.
 */
package com.velrelin.cloud.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.velrelin.cloud.R;

/**
 * 文件列表 Fragment 的基类: 上下文, 主线程 Handler, 提示框和返回键处理
 */
public abstract class BaseFragment extends CustomFragment {

    /**
     * Set in onAttach, so it is null before the fragment is attached.
     */
    protected Context mContext;

    /** 主线程 Handler, 工作线程通过它回到界面 */
    protected Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    protected void showMessage(String msg) {
        // Built on getActivity(), so the fragment must be attached when this is called.
        new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.message)
                .setMessage(msg)
                .setPositiveButton(R.string.confirm_know, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * 返回键, 返回 true 表示 Fragment 已处理
     */
    public boolean onBackPressed() {
        // By default the key is not consumed.
        return false;
    }
}
