/*
 * Asks for the password of the Wi-Fi network in WifiInfo and shows its SSID as the title. The
 * connect button stays disabled until the typed length suits the network type, and a checkbox
 * toggles whether the password is shown. On confirm, the password is written into the caller's
 * WifiInfo before OnConfirmListener receives it; for type 2 a key index is written too.
 */
package com.velrelin.cloud.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.velrelin.cloud.R;
import com.velrelin.cloud.value.WifiInfo;

/**
 * 输入 Wi-Fi 密码: 确定时把密码写入 WifiInfo 再回调 OnConfirmListener
 */
public class WifiInputDialog extends AlertDialog {

    public interface OnConfirmListener {
        void onConfirm(WifiInfo wifiInfo);
    }

    private Context mContext;
    private WifiInfo mWifiInfo;
    private OnConfirmListener mListener;
    private EditText edtPassword;

    public WifiInputDialog(Context context, WifiInfo wifiInfo, OnConfirmListener listener) {
        super(context);
        mContext = context;
        mWifiInfo = wifiInfo;
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View view = getLayoutInflater().inflate(R.layout.wifi_input_dialog, null);
        edtPassword = (EditText) view.findViewById(R.id.edt_wifi_input_password);
        CheckBox cbShow = (CheckBox) view.findViewById(R.id.cb_wifi_input_show);
        edtPassword.setHint(R.string.setting_input_wifi_password);
        // Both modes keep TYPE_CLASS_TEXT and switch only the password variation; after the
        // change, the selection is set to the end of the text.
        cbShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                edtPassword.setInputType(isChecked ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                        : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
                edtPassword.setSelection(edtPassword.getText().length());
            }
        });

        setTitle(mWifiInfo.SSID);
        setView(view);
        setButton(BUTTON_POSITIVE, mContext.getString(R.string.wifi_connection), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The WifiInfo that was passed in is changed in place, so the caller's object
                // holds the password afterwards.
                mWifiInfo.password = edtPassword.getText().toString();
                // WEP 使用第 1 组密钥
                if (mWifiInfo.type == 2) {
                    mWifiInfo.keyIndex = "1";
                }
                mListener.onConfirm(mWifiInfo);
            }
        });
        setButton(BUTTON_NEGATIVE, mContext.getString(R.string.cancel), (DialogInterface.OnClickListener) null);

        super.onCreate(savedInstanceState);

        // 按钮在 super.onCreate 之后才有
        getButton(BUTTON_POSITIVE).setEnabled(false);
        // Each edit re-evaluates the length, so the button follows the text: deleting below the
        // minimum disables it again.
        edtPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                getButton(BUTTON_POSITIVE).setEnabled(isValidPassword(s.length()));
            }
        });
    }

    /**
     * WPA/WPA2 密码 8 到 64 位, WEP 密码不为空
     */
    private boolean isValidPassword(int length) {
        // Type 1 accepts 8 to 64 characters, so 7 fails and 8 passes; every other type accepts any
        // non-empty text.
        if (mWifiInfo.type == 1) {
            return length >= 8 && length <= 64;
        }
        return length > 0;
    }
}
