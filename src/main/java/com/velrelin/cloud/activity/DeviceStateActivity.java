/*
 * Shows a connected device's status: battery level and charging, storage use, product details and
 * Wi-Fi MAC address. onCreate binds the battery views, then starts four separate requests through
 * HttpConnection. Each response handler parses JSON and passes the values to a method that updates
 * views on the UI thread. Product details are first shown from the product saved in
 * SharedPreferencesHelper, then replaced by the fetched values, which are stored back. Battery is
 * fetched, and its row shown, only when the global config's isBattery flag is set.
 */
package com.velrelin.cloud.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.velrelin.cloud.R;
import com.velrelin.cloud.http.HttpConnection;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.model.ProductInfo;
import com.velrelin.cloud.ui.StorageSpaceBar;
import com.velrelin.cloud.util.AndroidUtils;
import com.velrelin.cloud.util.StringUtils;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 
 * @description 显示设备状态
 * 
 */
public class DeviceStateActivity extends BaseActivity {

    static final String TAG = "DeviceStateActivity";

    /**
     * This frame's width is the full-scale width for the battery image, which initBattery resizes
     * to the charge fraction.
     */
    private FrameLayout batteryFrameLayout;
    private ImageView batteryImage;
    private TextView batteryView;
    private TextView chargingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_state);

        findViews();
        // Views are bound before init because the response handlers write to the battery fields.
        init();
    }

    private void init() {
        getBattery();
        getSpace();
        getProductInfo();
        getMac();
    }
    
    private void findViews() {
        batteryFrameLayout = (FrameLayout) findViewById(R.id.battery_frame_layout);
        batteryImage = (ImageView) findViewById(R.id.battery_image);
        batteryView = (TextView) findViewById(R.id.battery_textView);
        chargingView = (TextView) findViewById(R.id.charging_textView);

        // The battery row keeps its layout visibility unless the config flag is set; getBattery
        // checks the same flag before sending any request.
        if (MyMainActivity.getGlobalConfig().isBattery)
            findViewById(R.id.battery_row).setVisibility(View.VISIBLE);
    }
    
    private void getMac() {
        try {
            HttpConnection.getDeviceWifiMacAddress(this, new AsyncHttpResponseHandler() {
                
                @Override
                public void onStart() {
                    MyLog.d(TAG, "getDeviceWifiMacAddress onStart");
                }
                
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                    try {
                        String result = new String(bytes);
                        try {
                            JSONObject jobj = new JSONObject(result);
                            int status = jobj.getInt("status");
                            if (status == 0) {
                                String mac = jobj.getString("MAC");
                                updateMac(mac);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable e) {
                    Log.d(TAG, "getDeviceWifiMacAddress onFailure, statusCode:" +
                            statusCode + " " + e.getMessage());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void updateMac(final String mac) {
        // Posted with runOnUiThread so the view is only changed on the UI thread, whichever thread
        // calls this.
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                TextView macTv = (TextView) findViewById(R.id.mac);
                macTv.setText(mac);
            }
            
        });
    }
    
    /**
     * 获取产品信息（型号、序列号、固件和硬件版本）
     */
    private void getProductInfo() {
        // The saved product is shown at once, so the screen is filled before the request returns.
        ProductInfo info = SharedPreferencesHelper.getCurrentProduct(getApplication());
        try {
            updateAbout(info.type, info.sn, String.valueOf(info.version), String.valueOf(info.hardwareVersion));
            HttpConnection.getProductInfo(this, new AsyncHttpResponseHandler() {
                
                // The handler starts from the saved values. onSuccess overwrites them and onFinish
                // shows whatever they hold, so a failed request shows the saved values again.
                String productType = info.type;
                String firmwareVersion = String.valueOf(info.version);
                String hardwareVersion = String.valueOf(info.hardwareVersion);
                String sn = info.sn;
                
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                    try {
                        String result = new String(bytes);
                        JSONObject jobj = new JSONObject(result);
                        // A missing key becomes an empty string instead of keeping the saved
                        // value, and that empty value is also stored.
                        productType = jobj.optString("type", "");
                        sn = jobj.optString("SN", "");
                        firmwareVersion = jobj.optString("FWVER", "");
                        hardwareVersion = jobj.optString("HWVER", "");
                        SharedPreferencesHelper.storeCurrentProduct(DeviceStateActivity.this.getApplication(), productType, firmwareVersion, hardwareVersion, sn);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable e) {
                    Log.d(TAG, "getProductInfo onFailure, statusCode:" +
                            statusCode + " " + e.getMessage());
                }
                
                @Override
                public void onFinish() {
                    // onFinish runs after both success and failure, which is why the views are
                    // updated here rather than in onSuccess.
                    updateAbout(productType, sn, firmwareVersion, hardwareVersion);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void updateAbout(final String productType, final String sn,
            final String firmwareVersion, final String hardwareVersion) {
        runOnUiThread(new Runnable()  {

            @Override
            public void run() {
                TextView aboutProductTypeTv = (TextView) findViewById(R.id.product_type);
                TextView aboutSnTv = (TextView) findViewById(R.id.sn);
                TextView aboutfirmwareVersionTv = (TextView) findViewById(R.id.firmware_version);
                TextView abouthardwareVersionTv = (TextView) findViewById(R.id.hardware_version);
                
                aboutProductTypeTv.setText(productType);
                aboutSnTv.setText(sn);
                aboutfirmwareVersionTv.setText(firmwareVersion);
                abouthardwareVersionTv.setText(hardwareVersion);
            }
        });
    }

    private void getSpace() {
        try {
            HttpConnection.getFlashSize(this, new AsyncHttpResponseHandler() {

                @SuppressLint("UseValueOf")
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                    final String result = new String(bytes);
                    MyLog.d(TAG, "onSuccess response" + result);

                    try {
                        JSONObject jobj = new JSONObject(result);
                        long totalSpace = jobj.getLong("totalSize");
                        long usedSpace = jobj.getLong("usedSize");
                        
                        // A used size larger than the total is treated as invalid, and both are
                        // shown as 0 instead.
                        if(usedSpace > (totalSpace)){
                            totalSpace = 0;
                            usedSpace = 0;
                        }
                        showTextView(totalSpace, usedSpace);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable e) {
                    MyLog.d(TAG, "onFailure, statusCode:" + statusCode + " " + e.getMessage());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @SuppressLint("UseValueOf")
    private void showTextView(final long totalSpace, final long usedSpace) {
        handler.post(new Runnable() {
            public void run() {
                TextView spaceTotalView = (TextView) findViewById(R.id.space_total);
                TextView spaceUsedView = (TextView) findViewById(R.id.space_used);
                
                // The response sizes are multiplied by 1024 before formatting and drawing; for
                // example, a totalSize of 2048 becomes 2097152.
                long longTotalSpace = totalSpace * 1024;
                long longUsedSpace = usedSpace * 1024;
                spaceTotalView.setText(StringUtils.formetFileSize(longTotalSpace));
                spaceUsedView.setText(StringUtils.formetFileSize(longUsedSpace));
                initSpaceBar(longTotalSpace, longUsedSpace);
            }
        });
    }
    
    private void initSpaceBar(long totalSpace, long usedSpace) {
        // The bar is made visible only once sizes arrive. The full value is set before the used
        // segment so the used share is measured against the total.
        StorageSpaceBar mStorageSpaceBar = (StorageSpaceBar) findViewById(R.id.space_bar);
        mStorageSpaceBar.setVisibility(View.VISIBLE);
        mStorageSpaceBar.setFullValue(totalSpace);
        mStorageSpaceBar.setSpaceValue(R.drawable.space_bar_used, usedSpace);
        mStorageSpaceBar.startAnimation();
    }
    
    private void getBattery() {
        // Without battery support no request is sent, and the battery views keep their layout
        // state.
        if (!MyMainActivity.getGlobalConfig().isBattery)
            return;

        try {
            HttpConnection.getBatt(this, new AsyncHttpResponseHandler() {

                @SuppressLint("UseValueOf")
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                    final String result = new String(bytes);
                    MyLog.d(TAG, "onSuccess response" + result);

                    try {
                        JSONObject jobj = new JSONObject(result);
                        int status = jobj.getInt("status");

                        if (status == 0) {
                            // The battery field is a comma-separated string: the first part is the
                            // level as an integer, and the second equals "charge:1" when charging.
                            // Example: "85,charge:1" gives level 85 and charging true; "85" alone
                            // gives 85 and false.
                            String[] batt = jobj.getString("battery").split(",");

                            int battery = 0;
                            boolean isCharging = false;
                            // If the level does not parse, the exception skips both assignments,
                            // so battery stays 0 and isCharging stays false.
                            try {
                                battery = batt.length > 0 ? new Integer(batt[0]) : 0;
                                isCharging = batt.length > 1 ? batt[1].equals(
                                        "charge:1") : false;
                            } catch (Exception e) {
                            }
                            initBattery(battery, isCharging);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable e) {
                    MyLog.d(TAG, "onFailure, statusCode:" + statusCode + " " + e.getMessage());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initBattery(final int battery, final boolean isCharging) {
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                MyLog.v(TAG, "battery >> " + battery);
                // The level becomes a fraction clamped to 0..1: 85 gives 0.85, 120 gives 1.0 and
                // -5 gives 0.0.
                double battery1 = battery / 100.0;
                if (battery1 > 1.0)
                    battery1 = 1.0;
                else if (battery1 < 0)
                    battery1 = 0.0;

                // The image width is that fraction of the frame's width: a 200 px frame at 0.85
                // gives 170 px.
                int batteryWidth = Double.valueOf(
                        AndroidUtils.getViewWidth(batteryFrameLayout)
                                * battery1).intValue();

                // A level of 0 or less hides the image. Otherwise the raw level, not the clamped
                // fraction, is passed as the drawable level.
                if (battery > 0) {
                    batteryImage.setImageResource(R.drawable.battery_sel);
                    batteryImage.setImageLevel(battery);
                } else {
                    batteryImage.setVisibility(View.GONE);
                }
                updateLayoutParams(batteryWidth);

                // The percentage text uses the clamped fraction, so it stays within 0 and 1.0 even
                // when the raw level does not.
                batteryView.setText(StringUtils.formetPercent(battery1));
                chargingView.setVisibility(isCharging ? View.VISIBLE
                        : View.GONE);
            }

        });

    }

    /**
     * Resizes the battery image by rewriting the width in its existing layout params and setting
     * them back.
     */
    private void updateLayoutParams(int batteryWidth) {
        ViewGroup.LayoutParams batteryLp = batteryImage.getLayoutParams();
        batteryLp.width = batteryWidth;
        batteryImage.setLayoutParams(batteryLp);
    }

    public void onBack(View view) {
        finish();
    }
}
