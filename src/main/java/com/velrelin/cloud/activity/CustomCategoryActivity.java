/*
 * Lets the user edit a custom category made of a name and up to five extensions, kept through
 * SharedPreferencesHelper. initData fills the form from the saved CustomizeInfo and shows
 * extension rows 2 to 5 only when they hold a value. The add row reveals hidden rows one at a
 * time. onPause saves all six trimmed fields and posts a CustomizeEvent carrying the name. The
 * rows' visibility is the state that loading and adding share.
 */
package com.velrelin.cloud.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.velrelin.cloud.R;
import com.velrelin.cloud.activity.lib.CustomActivity;
import com.velrelin.cloud.event.CustomizeEvent;
import com.velrelin.cloud.value.CustomizeInfo;

public class CustomCategoryActivity extends CustomActivity {

    private static final String TAG = "CustomCategoryActivity";
    private EditText edtFileName;
    private EditText edtExt1;
    private EditText edtExt2;
    private EditText edtExt3;
    private EditText edtExt4;
    private EditText edtExt5;
    private RelativeLayout rlExt2;
    private RelativeLayout rlExt3;
    private RelativeLayout rlExt4;
    private RelativeLayout rlExt5;
    /**
     * Row that reveals the next hidden extension row; it is hidden once row 5 is shown, so no more
     * than five extension fields can be visible.
     */
    private RelativeLayout rlExtAdd;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_custom_category, true);
        setToolbarTitle(R.string.my_custom);
    }

    @Override
    protected void initViews() {
        super.initViews();
        edtFileName = (EditText) findViewById(R.id.edt_file_name);
        edtExt1 = (EditText) findViewById(R.id.edt_ext1);
        edtExt2 = (EditText) findViewById(R.id.edt_ext2);
        edtExt3 = (EditText) findViewById(R.id.edt_ext3);
        edtExt4 = (EditText) findViewById(R.id.edt_ext4);
        edtExt5 = (EditText) findViewById(R.id.edt_ext5);
        rlExt2 = (RelativeLayout) findViewById(R.id.rl_ext2);
        rlExt3 = (RelativeLayout) findViewById(R.id.rl_ext3);
        rlExt4 = (RelativeLayout) findViewById(R.id.rl_ext4);
        rlExt5 = (RelativeLayout) findViewById(R.id.rl_ext5);
        rlExtAdd = (RelativeLayout) findViewById(R.id.rl_ext_add);
        rlExtAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addExt();
            }
        });
    }

    @Override
    protected void initData() {
        super.initData();
        CustomizeInfo customizeInfo = SharedPreferencesHelper.getCustomizeInfo(mContext);
        // With nothing stored, the layout's own text and visibility are kept. Name and row 1 are
        // always filled, but rows 2 to 5 each depend only on their own value, so a saved ext3 with
        // an empty ext2 shows row 3 while row 2 stays hidden.
        if(customizeInfo != null){
            edtFileName.setText(TextUtils.isEmpty(customizeInfo.name) ? "" : customizeInfo.name);
            edtExt1.setText(TextUtils.isEmpty(customizeInfo.ext1) ? "" : customizeInfo.ext1);
            if(TextUtils.isEmpty(customizeInfo.ext2)){
                rlExt2.setVisibility(View.GONE);
            }else{
                edtExt2.setText(customizeInfo.ext2);
                rlExt2.setVisibility(View.VISIBLE);
            }
            if(TextUtils.isEmpty(customizeInfo.ext3)){
                rlExt3.setVisibility(View.GONE);
            }else{
                edtExt3.setText(customizeInfo.ext3);
                rlExt3.setVisibility(View.VISIBLE);
            }
            if(TextUtils.isEmpty(customizeInfo.ext4)){
                rlExt4.setVisibility(View.GONE);
            }else{
                edtExt4.setText(customizeInfo.ext4);
                rlExt4.setVisibility(View.VISIBLE);
            }
            if(TextUtils.isEmpty(customizeInfo.ext5)){
                rlExt5.setVisibility(View.GONE);
            }else{
                edtExt5.setText(customizeInfo.ext5);
                rlExt5.setVisibility(View.VISIBLE);
                // A filled fifth row means every slot is in use, so the add row is hidden here,
                // just as addExt does.
                rlExtAdd.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every field is read whatever its row's visibility, so each pause rewrites all six
        // values. Trimming turns whitespace-only input into an empty string, which initData then
        // treats as absent.
        CustomizeInfo customizeInfo = new CustomizeInfo();
        customizeInfo.name = edtFileName.getText().toString().trim();
        customizeInfo.ext1 = edtExt1.getText().toString().trim();
        customizeInfo.ext2 = edtExt2.getText().toString().trim();
        customizeInfo.ext3 = edtExt3.getText().toString().trim();
        customizeInfo.ext4 = edtExt4.getText().toString().trim();
        customizeInfo.ext5 = edtExt5.getText().toString().trim();
        SharedPreferencesHelper.storeCustomizeInfo(mContext, customizeInfo);
        // Only the trimmed name travels in the event, and it is posted after the info has been
        // stored.
        CustomizeEvent event = new CustomizeEvent(customizeInfo.name);
        postEvent(event);
    }

    /**
     * Shows the first hidden row in the order 2, 3, 4, 5 and stops. Example: with rows 2 and 4
     * visible, one click shows row 3, and the next click shows row 5 and hides the add row. Once
     * every row is visible it does nothing.
     */
    public void addExt() {
        if (rlExt2.getVisibility() == View.GONE) {
            rlExt2.setVisibility(View.VISIBLE);
            return;
        }
        if (rlExt3.getVisibility() == View.GONE) {
            rlExt3.setVisibility(View.VISIBLE);
            return;
        }
        if (rlExt4.getVisibility() == View.GONE) {
            rlExt4.setVisibility(View.VISIBLE);
            return;
        }
        if (rlExt5.getVisibility() == View.GONE) {
            rlExt5.setVisibility(View.VISIBLE);
            rlExtAdd.setVisibility(View.GONE);
        }
    }
}
