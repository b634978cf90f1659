/*
 * Shows the switch devices passed in through the intent under "DEVICE_LIST" and lets the user
 * switch one device, switch all of them at once, or rename one. Taps and server events meet in
 * mHandler: the adapter is given mHandler and expects CLICK_POSITION and EDIT_POSITION with a row
 * index in arg1, and onEventMainThread turns DeviceEvents into REFRESH_* messages. Those messages
 * patch entries of mAllDeviceSwitchDatas in place and redraw the list. Requests go through the
 * SHService that shServiceConnector delivers asynchronously, so imService stays null until
 * onSHServiceConnected runs. isShowDialog and mUpdateSuccessNum track a bulk on/off request until
 * one reply per listed device has arrived.
 */
package com.velrelin.cloud.activity;

import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.velrelin.cloud.DB.entity.DeviceEntity;
import com.velrelin.cloud.DB.entity.UserEntity;
import com.velrelin.cloud.R;
import com.velrelin.cloud.activity.lib.CustomActivity;
import com.velrelin.cloud.adapter.DeviceSwitchRecyclerAdapter;
import com.velrelin.cloud.dialog.RenameAlertDialog;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.shservice.event.DeviceEvent;
import com.velrelin.cloud.shservice.manager.SHSocketManager;
import com.velrelin.cloud.shservice.service.SHService;
import com.velrelin.cloud.shservice.support.SHServiceConnector;
import com.velrelin.cloud.util.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DeviceSwitchListActivity extends CustomActivity {

    private final static String TAG = DeviceSwitchListActivity.class.getSimpleName();
    public RecyclerView rvDeviceSwitch;
    public LinearLayoutManager mLayoutManager;
    public DeviceSwitchRecyclerAdapter mDeviceSwitchAdapter;
    /**
     * This same list object is handed to the adapter in initRecyclerViews, and every handler case
     * edits its entries in place before calling notifyDataSetChanged.
     */
    public List<DeviceEntity> mAllDeviceSwitchDatas = new ArrayList<>();
    public RelativeLayout rlAllOn = null;
    public RelativeLayout rlAllOff = null;
    /**
     * Row chosen for renaming; it is the list's own object, taken by index in EDIT_POSITION and
     * read again by showRenameDialog and REFRESH_DEVICE_DATA_DODIFY_NAME.
     */
    public DeviceEntity mEditEntity = null;

    /**
     * Message codes for mHandler. The two *_POSITION codes carry a list index in arg1; the REFRESH
     * codes carry data built in onEventMainThread.
     */
    public static final int CLICK_POSITION = 100;
    public static final int REFRESH_DEVICE_DATA_MODIFY = 101;
    public static final int REFRESH_DEVICE_DATA_SERVER = 102;
    public static final int EDIT_POSITION = 103;
    public static final int REFRESH_DEVICE_DATA_DODIFY_NAME = 105;
    public static final int REFRESH_DEVICE_WORK_STATUS = 106;

    /**
     * isShowDialog is true only while a bulk on/off is waiting for replies; mUpdateSuccessNum
     * counts those replies, failures included.
     */
    private boolean isShowDialog = false;
    private int mUpdateSuccessNum = 0;

    private Handler mHandler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case CLICK_POSITION: //点击

                    // arg1 must be a valid index, because get throws for an index out of range;
                    // the null check below only covers null entries.
                    DeviceEntity mEntity = mAllDeviceSwitchDatas.get(msg.arg1);

                    if(SHSocketManager.instance().isSocketConnect() && mEntity != null) {

                        UserEntity userEntity = imService.getLoginManager().getLoginInfo();

                        // Sends the entity's stored history status type as the requested status,
                        // with peer and room taken from the login info. The row is not redrawn
                        // here; it changes only when UPDATE_DEVICE_HISTORY_BY_APP_OK arrives.
                        imService.getDeviceManager().reqDeviceStatusControl(userEntity.getPeerId(),
                                userEntity.getInRoomId(),
                                mEntity.getDeviceId(),
                                mEntity.getDeviceHistoryStatusType());
                    }

                    break;

                case EDIT_POSITION: //修改名称

                    mEditEntity = mAllDeviceSwitchDatas.get(msg.arg1);

                    // The rename dialog opens only while the socket is connected.
                    if(SHSocketManager.instance().isSocketConnect() && mEditEntity != null) {

                        showRenameDialog();
                    }

                    break;

                case REFRESH_DEVICE_DATA_MODIFY: //更新界面
                    // obj holds the device ids and arg1 the one status they all receive, both
                    // copied from an UPDATE_DEVICE_HISTORY_BY_APP_OK event. For example, ids [5,
                    // 9] with arg1 1 set both matching entries to 1. Ids that are not listed are
                    // ignored.
                    List<Long> deviceIdList = (List<Long>)msg.obj;
                    int historyStutus = msg.arg1;

                    MyLog.d(TAG,"historyStutus = " + historyStutus + "  deviceIdList = " + deviceIdList);

                    if(!deviceIdList.isEmpty()) {

                        for(long id : deviceIdList) {
                            for (DeviceEntity en : mAllDeviceSwitchDatas) {
                                if (id == en.getDeviceId()) {
                                    en.setDeviceHistoryStatusType(historyStutus);
                                    // Only the first entry with a given id is updated.
                                    break;
                                }
                            }
                        }
                    }
                    mDeviceSwitchAdapter.notifyDataSetChanged();
                    break;

                case REFRESH_DEVICE_DATA_DODIFY_NAME: //更新本地名称界面

                    // With no rename in progress nothing is copied, but the list is still redrawn.
                    if(mEditEntity != null) {

                        for(DeviceEntity en : mAllDeviceSwitchDatas) {
                            if(mEditEntity.getDeviceId() == en.getDeviceId()) {
                                en.setDeviceName(mEditEntity.getDeviceName());
                                break;
                            }
                        }
                    }

                    mDeviceSwitchAdapter.notifyDataSetChanged();
                    break;

                case REFRESH_DEVICE_DATA_SERVER: //更新服务器状态界面

                    //状态更新
                    DeviceEntity updateDeviceEntity = (DeviceEntity)msg.obj;

                    MyLog.d(TAG,"updateDeviceEntity = " + updateDeviceEntity);

                    // A single entity from the server; the first list entry with the same device
                    // id takes its history status.
                    if(updateDeviceEntity != null) {
                        for(DeviceEntity en : mAllDeviceSwitchDatas) {
                            if(updateDeviceEntity.getDeviceId() == en.getDeviceId()) {
                                MyLog.d(TAG,"updateDeviceEntity => " + updateDeviceEntity.getDeviceHistoryStatusType() + "/" + en.getDeviceHistoryStatusType());
                                en.setDeviceHistoryStatusType(updateDeviceEntity.getDeviceHistoryStatusType());
                                break;
                            }
                        }
                    }

                    mDeviceSwitchAdapter.notifyDataSetChanged();
                    break;

                case REFRESH_DEVICE_WORK_STATUS: //网关掉电

                    DeviceEntity workDeviceEntity = (DeviceEntity)msg.obj;

                    if(workDeviceEntity != null) {

                        MyLog.d(TAG,"workDeviceEntity = " + workDeviceEntity.getGatewayId() + "  DeviceWorkStatusType = " + workDeviceEntity.getDeviceWorkStatusType());

                        boolean isFind = false;

                        for(DeviceEntity en : mAllDeviceSwitchDatas) {
                            // Any listed device on the event's gateway closes the whole screen.
                            // The event's work status value itself is not examined.
                            if(workDeviceEntity.getGatewayId() == en.getGatewayId()) {
                                isFind = true;
                                hideProgressDialog();
                                break;
                            }
                        }

                        if(isFind) {

                            AndroidUtils.showToast(DeviceSwitchListActivity.this,getString(R.string.ui_device_disconnect));
                            finish();
                        }
                    }

                    break;
            }

        }
    };

    /**
     * Null until onSHServiceConnected runs. The click handlers and the rename listener dereference
     * it without a check.
     */
    private SHService imService;
    private SHServiceConnector shServiceConnector = new SHServiceConnector() {
        @Override
        public void onServiceDisconnected() {
            MyLog.d(TAG,"onServiceDisconnected");
        }

        @Override
        public void onSHServiceConnected() {

            MyLog.d(TAG,"onSHServiceConnected");
            imService = shServiceConnector.getIMService();

            if(imService != null) {
                MyLog.d(TAG,"getDeviceManager = " + imService.getDeviceManager());
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_device_switch_list, true);
        setToolbarTitle(R.string.device_switch_control);

        // The list arrives as a Serializable extra. A null or empty list leaves the screen with no
        // rows.
        List<DeviceEntity> deviceEntityList = (List<DeviceEntity>)getIntent().getSerializableExtra("DEVICE_LIST");

        MyLog.d(TAG,"deviceEntityList = " + deviceEntityList);

        if(deviceEntityList != null && deviceEntityList.size() > 0) {

            mAllDeviceSwitchDatas.addAll(deviceEntityList);
        }

        // Both registrations are undone in onDestroy.
        shServiceConnector.connect(this);

        EventBus.getDefault().register(this);
    }

    @Override
    protected void initViews() {
        super.initViews();

        rlAllOn = (RelativeLayout) findViewById(R.id.rl_all_on);
        rlAllOff = (RelativeLayout) findViewById(R.id.rl_all_off);

        rlAllOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The wait dialog and the reset reply counter are set up only when there are
                // devices and the socket is up. Otherwise the loop below still runs, but it
                // schedules nothing while the socket is down.
                if(mAllDeviceSwitchDatas.size() > 0 && SHSocketManager.instance().isSocketConnect()) {

                    isShowDialog = true;
                    mUpdateSuccessNum = 0;
                    showProgressDialog(getString(R.string.please_wait),true);

                }

                // With three devices, the requests are posted at 0, 300 and 600 ms. The socket
                // check and the login info are read when each request is scheduled, not when it
                // runs.
                long delay = 0;
                for (final DeviceEntity i : mAllDeviceSwitchDatas) {

                    if(SHSocketManager.instance().isSocketConnect() && i != null) {

                        final UserEntity userEntity = imService.getLoginManager().getLoginInfo();

                        // This button sends status 0 to every device, and rlAllOff sends 1.
                        // Requests are posted 300 ms apart, so the UI thread never waits for them.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                imService.getDeviceManager().reqDeviceStatusControl(userEntity.getPeerId(),userEntity.getInRoomId(),i.getDeviceId(),0);
                            }
                        }, delay);
                        delay += 300;
                    }
                }
            }
        });

        // Mirrors the all-on listener step for step; only the requested status value differs.
        rlAllOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MyLog.d(TAG,"SHSocketManager.instance().isSocketConnect() = " +  SHSocketManager.instance().isSocketConnect());

                if(mAllDeviceSwitchDatas.size() > 0 && SHSocketManager.instance().isSocketConnect()) {

                    isShowDialog = true;
                    mUpdateSuccessNum = 0;

                    MyLog.d(TAG,"showProgressDialog = " +  mAllDeviceSwitchDatas.size());

                    showProgressDialog(getString(R.string.please_wait),true);
                }

                long delay = 0;
                for (final DeviceEntity i : mAllDeviceSwitchDatas) {

                    if(SHSocketManager.instance().isSocketConnect() && i != null) {

                        final UserEntity userEntity = imService.getLoginManager().getLoginInfo();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                imService.getDeviceManager().reqDeviceStatusControl(userEntity.getPeerId(),userEntity.getInRoomId(),i.getDeviceId(),1);
                            }
                        }, delay);
                        // Same 300 ms spacing as the all-on button.
                        delay += 300;

                    }
                }
            }
        });

        initRecyclerViews();
    }

    @Override
    protected void initData() {
        super.initData();

        MyLog.d(TAG,"mAllDeviceSwitchDatas => " + mAllDeviceSwitchDatas.size());


        // mDeviceSwitchAdapter is created in initRecyclerViews, so this depends on initViews
        // having run first.
        mDeviceSwitchAdapter.notifyDataSetChanged();
    }

    public void initRecyclerViews(){
        rvDeviceSwitch = (RecyclerView) findViewById(R.id.rv_device_switch);
        mLayoutManager = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL ,false);
        rvDeviceSwitch.setLayoutManager(mLayoutManager);
        // The handler is passed on so that row taps come back as CLICK_POSITION or EDIT_POSITION
        // messages.
        mDeviceSwitchAdapter = new DeviceSwitchRecyclerAdapter(this, mAllDeviceSwitchDatas, mHandler);
        rvDeviceSwitch.setAdapter(mDeviceSwitchAdapter);
    }


    @Subscribe
    public void onEventMainThread(DeviceEvent event){

        MyLog.d(TAG,"event = " + event + " event.getEvent() = " + event.getEvent());

        switch (event.getEvent()){

            case UPDATE_DEVICE_HISTORY_BY_SERVER:

                Message message = new Message();
                message.what = REFRESH_DEVICE_DATA_SERVER;
                message.obj = event.getDeviceEntity();
                mHandler.sendMessage(message);

                break;

            case UPDATE_DEVICE_HISTORY_BY_APP_FAIL: //更新失败

                // Failures count toward the same total as successes. For example, with 4 devices,
                // 3 OK replies and 1 failure bring the counter to 4, which hides the dialog and
                // clears both flags. If fewer replies arrive, the dialog stays open.
                if(isShowDialog) {

                    mUpdateSuccessNum++;

                    MyLog.d(TAG,"mUpdateFailNum = " + mUpdateSuccessNum);

                    if(mUpdateSuccessNum == mAllDeviceSwitchDatas.size()) {
                        hideProgressDialog();
                        mUpdateSuccessNum = 0;
                        isShowDialog = false;
                    }
                }

                break;

            case UPDATE_DEVICE_HISTORY_BY_APP_OK: //更新成功

                Message msg = new Message();
                // The list is refreshed for every successful reply, including single-device taps.
                // Only the counting below is limited to bulk requests.
                msg.what = REFRESH_DEVICE_DATA_MODIFY;
                msg.obj = event.getDeviceIdList();
                msg.arg1 = event.getDeviceHistoryStatus();
                mHandler.sendMessage(msg);

                if(isShowDialog) {

                    mUpdateSuccessNum++;

                    MyLog.d(TAG,"mUpdateSuccessNum = " + mUpdateSuccessNum);

                    if(mUpdateSuccessNum == mAllDeviceSwitchDatas.size()) {
                        hideProgressDialog();
                        mUpdateSuccessNum = 0;
                        isShowDialog = false;
                    }
                }

                break;

            case DEVICE_MODIFY_OK:

                showToast(R.string.modify_success);
                hideProgressDialog();

                // The new name is shown only after the server confirms it.
                mHandler.sendEmptyMessage(REFRESH_DEVICE_DATA_DODIFY_NAME);
                break;

            case DEVICE_MODIFY_FAIL:
                showToast(R.string.modify_fail);
                hideProgressDialog();
                break;

            case DEVICE_MODIFY_ING:

                showProgressDialog(getString(R.string.setting_modifying),true);
                break;

            case DEVICE_WORK_STATUS_UPDATE:

                Message workStatusMessage = new Message();
                workStatusMessage.what = REFRESH_DEVICE_WORK_STATUS;
                workStatusMessage.obj = event.getDeviceEntity();
                mHandler.sendMessage(workStatusMessage);
                break;
        }
    }

    private void showRenameDialog() {

        // The dialog is prefilled with the current name and cannot be dismissed by back or outside
        // taps. Cancel does nothing beyond closing the dialog.
        new RenameAlertDialog(DeviceSwitchListActivity.this)
                .builder()
                .setTitle(getString(R.string.operation_rename))
                .setFileName(mEditEntity.getDeviceName())
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.confirm),
                        new RenameAlertDialog.OnRenameListener() {
                            @Override
                            public void onRename(String fileName) {

                                // mEditEntity is the list's own object, so the new name is stored
                                // locally before the request is sent. DEVICE_MODIFY_OK later
                                // triggers the redraw.
                                mEditEntity.setDeviceName(fileName);

                                UserEntity userEntity = imService.getLoginManager().getLoginInfo();
                                imService.getDeviceManager().reqDeviceModifyRep(userEntity.getPeerId(),mEditEntity.getDeviceId(),fileName,"");

                            }
                        }).setNegativeButton(getResources().getString(R.string.cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Undoes the service connection and the EventBus registration made in setContentView.
        shServiceConnector.disconnect(this);

        EventBus.getDefault().unregister(this);
    }
}
