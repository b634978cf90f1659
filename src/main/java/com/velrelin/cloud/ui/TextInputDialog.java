/*
 * Shows an AlertDialog with an EditText prefilled with the given text. Confirming reads the
 * current text and passes it to OnFinishListener.onFinish, while cancel only closes the dialog.
 */
package com.velrelin.cloud.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.velrelin.cloud.R;
import com.velrelin.cloud.listener.OnFinishListener;

/**
 * 文字输入框 (新建文件夹, 重命名): 确定时把输入交给 OnFinishListener
 */
public class TextInputDialog extends AlertDialog {

    private String mInputText;
    private String mTitle;
    private String mMsg;
    private OnFinishListener mListener;
    private Context mContext;
    private EditText mEditText;

    public TextInputDialog(Context context, String title, String msg, String text, OnFinishListener listener) {
        super(context);
        mTitle = title;
        mMsg = msg;
        mListener = listener;
        mInputText = text;
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Title, message, view and buttons are all set before super.onCreate, which builds the
        // dialog from them.
        View view = getLayoutInflater().inflate(R.layout.textinput_dialog, null);

        setTitle(mTitle);
        setMessage(mMsg);

        mEditText = (EditText) view.findViewById(R.id.text);
        mEditText.setText(mInputText);
        // With prefilled text, the cursor goes to its end; a null text leaves the selection alone.
        if (mInputText != null) {
            mEditText.setSelection(mInputText.length());
        }

        setView(view);
        setButton(BUTTON_POSITIVE, mContext.getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener receives the text as typed, possibly empty; mListener must be
                // non-null or this click throws.
                mInputText = mEditText.getText().toString();
                mListener.onFinish(mInputText);
            }
        });
        setButton(BUTTON_NEGATIVE, mContext.getString(R.string.cancel), (DialogInterface.OnClickListener) null);

        super.onCreate(savedInstanceState);
    }
}
