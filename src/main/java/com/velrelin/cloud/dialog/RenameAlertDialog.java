/*
 * Builds a rename dialog from the same ios_alert_dialog layout as AlertDialog, showing an optional
 * title and a text field instead of the message. builder() must run first, since it creates the
 * views and the Dialog that every setter and show() use. The confirm button trims the typed name
 * and passes it to OnRenameListener only when it is non-empty. The cancel button always dismisses
 * and forwards the click.
 */
package com.velrelin.cloud.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velrelin.cloud.R;

/**
 * iOS 风格的重命名框: 标题, 名称输入框, 确定/取消
 */
public class RenameAlertDialog {

    /**
     * Receives the trimmed, non-empty name the user typed.
     */
    public interface OnRenameListener {
        void onRename(String fileName);
    }

    private Context mContext;
    private Dialog mDialog;
    private TextView tvTitle;
    private EditText edtName;
    private Button btnPos;
    private Button btnNeg;

    public RenameAlertDialog(Context context) {
        mContext = context;
    }

    public RenameAlertDialog builder() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.ios_alert_dialog, null);
        tvTitle = (TextView) view.findViewById(R.id.tv_alert_title);
        edtName = (EditText) view.findViewById(R.id.edt_alert_input);
        btnPos = (Button) view.findViewById(R.id.btn_alert_pos);
        btnNeg = (Button) view.findViewById(R.id.btn_alert_neg);
        // The message line stays hidden for good; the title and the buttons stay hidden until
        // their setters are called.
        view.findViewById(R.id.tv_alert_msg).setVisibility(View.GONE);
        tvTitle.setVisibility(View.GONE);
        btnPos.setVisibility(View.GONE);
        btnNeg.setVisibility(View.GONE);

        mDialog = new Dialog(mContext);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(view);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return this;
    }

    public RenameAlertDialog setTitle(String title) {
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText(title);
        return this;
    }

    /**
     * Puts the cursor after the prefilled name so typing appends. For example, "a.txt" places it
     * at index 5. For a null name the selection is skipped, since no length can be taken.
     */
    public RenameAlertDialog setFileName(String fileName) {
        edtName.setText(fileName);
        if (fileName != null) {
            edtName.setSelection(fileName.length());
        }
        return this;
    }

    public RenameAlertDialog setCancelable(boolean cancel) {
        mDialog.setCancelable(cancel);
        return this;
    }

    /**
     * 名称为空时不关闭, 也不回调
     */
    public RenameAlertDialog setPositiveButton(String text, final OnRenameListener listener) {
        btnPos.setVisibility(View.VISIBLE);
        btnPos.setText(text);
        btnPos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed first, so "   " counts as empty and leaves the dialog open, while "
                // b.txt " is reported as "b.txt".
                String name = edtName.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    return;
                }
                // The dialog closes before the listener runs, and only for a non-empty name.
                mDialog.dismiss();
                if (listener != null) {
                    listener.onRename(name);
                }
            }
        });
        return this;
    }

    /**
     * Unlike confirm, this checks no input and always dismisses. The listener receives the clicked
     * view.
     */
    public RenameAlertDialog setNegativeButton(String text, final View.OnClickListener listener) {
        btnNeg.setVisibility(View.VISIBLE);
        btnNeg.setText(text);
        btnNeg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        return this;
    }

    public void show() {
        mDialog.show();
    }
}
