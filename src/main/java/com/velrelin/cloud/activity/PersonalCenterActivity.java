/*
 * Shows the logged-in user's profile (nickname, the phone row's text, gender, avatar) and offers
 * profile editing, password change and logout. CustomActivity's hooks setContentView, initViews
 * and initData build the layout and toolbar and attach the click listener. onResume refills the
 * fields each time the screen comes back into view, but only when isLogin finds both a connected
 * socket and stored login info. Logout goes through a confirmation dialog before the session is
 * cleared and the screen closes.
 */
package com.velrelin.cloud.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velrelin.cloud.DB.entity.UserEntity;
import com.velrelin.cloud.R;
import com.velrelin.cloud.activity.lib.CustomActivity;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.shservice.manager.SHLoginManager;
import com.velrelin.cloud.shservice.manager.SHSocketManager;

public class PersonalCenterActivity extends CustomActivity {
    private final static String TAG = "PersonalCenterActivity";

    private RelativeLayout rlHead = null;
    private LinearLayout llNikeName = null;
    private LinearLayout llPersonPhone = null;
    private LinearLayout llPasswordModify = null;
    private LinearLayout llLogout = null;
    private ImageView ivHead = null;
    private TextView tvNickName = null;
    private TextView tvGender = null;
    private TextView tvPersonPhone = null;

    /**
     * One listener instance serves every row attached in initViews and picks the action from the
     * clicked view's id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ll_password_modify:
                    PsdManageActivity.launchActivity(PersonalCenterActivity.this, 1);
                    break;
                case R.id.ll_logout:
                    doLogout();
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    protected void setContentView() {
        this.setContentView(R.layout.activity_personal_center, true);
        setToolbarTitle(R.string.personal_center);
        // The right toolbar button has an icon and empty text. After UserEditActivity closes,
        // onResume runs again here and rereads the login info.
        setToolbarRight("", R.drawable.nav_edit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyLog.d(TAG, "setToolbarRight - ");
                IntentBuilder.startActivity(PersonalCenterActivity.this, UserEditActivity.class);
            }
        });
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Each cast must match the view type declared in activity_personal_center, or it throws
        // ClassCastException at runtime.
        rlHead = (RelativeLayout) findViewById(R.id.rl_head);
        llNikeName = (LinearLayout) findViewById(R.id.ll_nike_name);
        llPersonPhone = (LinearLayout)findViewById(R.id.ll_person_phone);
        llPasswordModify = (LinearLayout)findViewById(R.id.ll_password_modify);
        llLogout = (LinearLayout)findViewById(R.id.ll_logout);
        ivHead = (ImageView) findViewById(R.id.iv_head);
        tvNickName = (TextView) findViewById(R.id.tv_nick_name);
        tvGender = (TextView) findViewById(R.id.tv_gender);
        tvPersonPhone = (TextView)findViewById(R.id.tv_person_phone);
        rlHead.setOnClickListener(onClickListener);
        llNikeName.setOnClickListener(onClickListener);
        llPersonPhone.setOnClickListener(onClickListener);
        llPasswordModify.setOnClickListener(onClickListener);
        llLogout.setOnClickListener(onClickListener);
    }

    @Override
    protected void initData() {
        super.initData();
        MyLog.d(TAG, "--initData-- ");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When not logged in, the views are left untouched and keep their layout defaults or the
        // last values shown. The guard also keeps userInfo non-null for the dereferences below.
        if (isLogin()) {
            UserEntity userInfo = SHLoginManager.instance().getLoginInfo();
            MyLog.d(TAG, "userInfo = " + userInfo.getMainName() + " / " + userInfo.getGender());
            // 用户名信息
            String mainName = TextUtils.isEmpty(userInfo.getMainName()) ? getString(R.string.personal_no_set) : userInfo.getMainName();
            tvNickName.setText(mainName);

            //设置手机号
            tvPersonPhone.setText(userInfo.getRealName());

            //性别
            String gender;
            // The gender code 0 maps to male and 1 to female. Any other value, for example 2 or
            // -1, shows the unknown label.
            if (userInfo.getGender() == 0) {
                gender = getString(R.string.ui_setting_user_gender_male);
            } else if (userInfo.getGender() == 1) {
                gender = getString(R.string.ui_setting_user_gender_female);
            } else {
                gender = getString(R.string.ui_setting_user_gender_unknow);
            }
            tvGender.setText(gender);

            // 设置头像信息，使用图片加载工具类
            String avatarUrl = userInfo.getAvatar();
            String avatar;
            // A non-empty value without "http" anywhere in it is treated as a relative path and
            // appended to the fixed image host, so "a.jpg" becomes host plus "a.jpg". Full URLs,
            // empty values and null pass through unchanged.
            if (!TextUtils.isEmpty(avatarUrl) && !avatarUrl.contains("http")) {
                avatar = "http://www.images.example/backimages/" + avatarUrl;
            } else {
                avatar = avatarUrl;
            }
            // Glide loads the image asynchronously and shows defualt_head until the image arrives.
            // The image is center-cropped to fill the avatar view.
            Glide.with(this)
                    .load(avatar)
                    .centerCrop()
                    .placeholder(R.drawable.defualt_head)
                    .into(ivHead);
        }
    }

    private boolean isLogin() {
        MyLog.d(TAG, "userInfo = " + SHLoginManager.instance().getLoginInfo());
        // Both conditions are required. Because && short-circuits, the login info is not checked
        // while the socket is disconnected.
        return SHSocketManager.instance().isSocketConnect() && SHLoginManager.instance().getLoginInfo() != null;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void doLogout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.logout_confirm);
        builder.setTitle(R.string.message);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The kickout flag is cleared before logOut is called. Then finish closes this
                // screen, so it is not left showing the logged-out user's data.
                SHLoginManager.instance().setKickout(false);
                SHLoginManager.instance().logOut();
                finish();
            }
        });
        // Cancel only closes the dialog and leaves the session as it is.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
