/*
 * Builds a message dialog from the shared ios_alert_dialog layout through chained calls. builder()
 * must run first, because it inflates the view and creates the Dialog that every setter and show()
 * use. A setter called earlier hits null fields. The title, input field and both buttons start
 * hidden, and a button becomes visible only when its setter runs. Clicking it dismisses the dialog
 * before the caller's listener is called.
 */
package com.velrelin.cloud.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.velrelin.cloud.R;

/**
 * iOS 风格的提示框, 用法: new AlertDialog(ctx).builder().setMsg(..).setPositiveButton(..).show()
 */
public class AlertDialog {

    private Context mContext;
    private Dialog mDialog;
    private TextView tvMsg;
    private Button btnPos;
    private Button btnNeg;

    public AlertDialog(Context context) {
        mContext = context;
    }

    /**
     * Inflates with a null parent, caches the message and button views, and wraps the layout in a
     * title-less Dialog.
     */
    public AlertDialog builder() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.ios_alert_dialog, null);
        tvMsg = (TextView) view.findViewById(R.id.tv_alert_msg);
        btnPos = (Button) view.findViewById(R.id.btn_alert_pos);
        btnNeg = (Button) view.findViewById(R.id.btn_alert_neg);
        // The layout is shared with the rename dialog, so its title and input field are hidden
        // here.
        view.findViewById(R.id.tv_alert_title).setVisibility(View.GONE);
        view.findViewById(R.id.edt_alert_input).setVisibility(View.GONE);
        btnPos.setVisibility(View.GONE);
        btnNeg.setVisibility(View.GONE);

        mDialog = new Dialog(mContext);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(view);
        // Transparent window background, so only the layout's own drawing shows around the
        // content.
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return this;
    }

    public AlertDialog setMsg(String msg) {
        tvMsg.setText(msg);
        return this;
    }

    public AlertDialog setCancelable(boolean cancel) {
        mDialog.setCancelable(cancel);
        return this;
    }

    public AlertDialog setPositiveButton(String text, final View.OnClickListener listener) {
        setButton(btnPos, text, listener);
        return this;
    }

    public AlertDialog setNegativeButton(String text, final View.OnClickListener listener) {
        setButton(btnNeg, text, listener);
        return this;
    }

    /**
     * Shared by both button setters. The dialog is dismissed first, then the click is forwarded
     * with the button view. A null listener only closes the dialog.
     */
    private void setButton(Button button, String text, final View.OnClickListener listener) {
        button.setVisibility(View.VISIBLE);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    public void show() {
        mDialog.show();
    }
}
