/*
 * Shows a horizontal row of scene modes and a vertical list of devices, one row per MAC address,
 * and opens a MAC's device group when a row is chosen. The view, a connection to SHService and an
 * EventBus registration for DeviceEvent are set up in onCreateView and undone in onDestroyView.
 * Every list change runs in mHandler: GET_DEVICE_DATA, sent on resume and when the service
 * connects, asks the device manager for devices, and the LOAD_OK event feeds the reply into
 * REFRECH_DEVICE_DATA. Both lists are shared by reference with their adapters, so each change is
 * followed by notifyDataSetChanged.
 */
package com.velrelin.cloud.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrelin.cloud.DB.entity.DeviceEntity;
import com.velrelin.cloud.DB.entity.SceneModeEntity;
import com.velrelin.cloud.DB.entity.UserEntity;
import com.velrelin.cloud.DB.sp.LoginSp;
import com.velrelin.cloud.R;
import com.velrelin.cloud.activity.BridgingWifiActivity;
import com.velrelin.cloud.activity.DeviceSwitchListActivity;
import com.velrelin.cloud.activity.IntentBuilder;
import com.velrelin.cloud.activity.LoginActivity;
import com.velrelin.cloud.activity.MyMainActivity;
import com.velrelin.cloud.adapter.DeviceRecyclerAdapter;
import com.velrelin.cloud.adapter.SimpleSceneRecyclerAdapter;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.shservice.event.DeviceEvent;
import com.velrelin.cloud.shservice.manager.SHLoginManager;
import com.velrelin.cloud.shservice.manager.SHSocketManager;
import com.velrelin.cloud.shservice.service.SHService;
import com.velrelin.cloud.shservice.support.SHServiceConnector;
import com.velrelin.cloud.util.AndroidUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ControlFragment extends Fragment {
    private static final String TAG = "ControlFragment";
    protected Activity mActivity;
    private View mRootView;
    public RecyclerView rvSceneMode;
    public LinearLayoutManager mLayoutManager;
    public SimpleSceneRecyclerAdapter mAdapter;
    /**
     * Backing list handed by reference to SimpleSceneRecyclerAdapter; any change here must be
     * followed by notifyDataSetChanged on mAdapter.
     */
    public List<SceneModeEntity> mAllSceneModeDatas = new ArrayList<>();

    public RecyclerView rvDevice;
    public LinearLayoutManager mLayoutManagerDevice;
    public DeviceRecyclerAdapter mDeviceAdapter;
    /**
     * Holds the first DeviceEntity seen for each MAC, in arrival order, and is the list
     * mDeviceAdapter shows; message code 100 treats arg1 as a position in it.
     */
    public List<DeviceEntity> mAllDeviceDatas = new ArrayList<>();

    /**
     * Groups every loaded DeviceEntity by MAC, including those not shown as rows; rebuilt together
     * with mAllDeviceDatas and read when a row is opened.
     */
    public Map<String, List<DeviceEntity>> deviceMap = new HashMap<>();

    /**
     * Message codes for mHandler; code 100, handled below, has no constant.
     */
    public static final int SWTICH_SCENE_MODE = 1;
    public static final int GET_DEVICE_DATA = 2;
    public static final int REFRECH_DEVICE_DATA = 3;
    public static final int REFRECH_DEVICE_DATA_MODIFY = 4;
    public static final int REFRECH_DEVICE_WORK_STATUS = 5;

    private RelativeLayout rlLogin = null;
    private Button btnLogin = null;

    private TextView tvNoConnectWifi = null;

    private RelativeLayout rlNoDeviceTip = null;

    private SHService imService;

    /**
     * A Handler built without a Looper binds to the thread that constructs the fragment, so
     * handleMessage runs there and all list and view edits stay on that one thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SWTICH_SCENE_MODE:
                {
                    // Only redraws the scene row; the data must already be in mAllSceneModeDatas.
                    mAdapter.notifyDataSetChanged();

                    break;
                }
                case GET_DEVICE_DATA: {

                    MyLog.d(TAG, "imService ==> " + imService);
                    if (imService != null) {
                        UserEntity userEntity = imService.getLoginManager().getLoginInfo();
                        MyLog.d(TAG, "reqDevices userEntity ==> " + userEntity);
                        //判断是否网络连接成功，并且获取用户信息
                        if (SHSocketManager.instance().isSocketConnect() && userEntity != null) {
                            // Connected and logged in: show both lists, hide the login panel and
                            // request devices; the reply arrives later as a LOAD_OK DeviceEvent.
                            rvSceneMode.setVisibility(View.VISIBLE);
                            rvDevice.setVisibility(View.VISIBLE);
                            rlLogin.setVisibility(View.GONE);
                            MyLog.d(TAG, "userEntity inRoomId = " + userEntity.getInRoomId() + " " + imService.getLoginManager().getLoginId()
                                    + "  getPeerId = " + userEntity.getPeerId());
                            imService.getDeviceManager().reqDevices(userEntity.getPeerId(), userEntity.getInRoomId(), 0, 0L);
                        } else {

                            // Socket down or no login info: clear the device rows so stale devices
                            // are not shown, hide both lists and offer the login panel.
                            mAllDeviceDatas.clear();
                            mDeviceAdapter.notifyDataSetChanged();
                            MyLog.d(TAG, "rlLogin = " + rlLogin);
                            rvSceneMode.setVisibility(View.GONE);
                            rvDevice.setVisibility(View.GONE);
                            rlLogin.setVisibility(View.VISIBLE);
                        }
                    }else
                    {
                        // Without a bound service nothing can be requested; only the login panel
                        // is shown until onSHServiceConnected sends this message again.
                        rlLogin.setVisibility(View.VISIBLE);
                    }

                }
                break;
                case REFRECH_DEVICE_DATA: {
                    // The list comes from the LOAD_OK event; a null list leaves rows, map and tip
                    // untouched.
                    List<DeviceEntity> deviceEntityList = (List<DeviceEntity>) msg.obj;
                    MyLog.d(TAG, "deviceEntityList = " + deviceEntityList);
                    if (deviceEntityList != null) {
                        MyLog.d(TAG, "deviceEntityList.size() = " + deviceEntityList.size());
                        // Both collections are rebuilt from scratch so devices missing from the
                        // new list disappear.
                        deviceMap.clear();
                        mAllDeviceDatas.clear();
                        for (DeviceEntity deviceEntity : deviceEntityList) {
                            String mac = deviceEntity.getMac();

                            MyLog.d(TAG, "deviceEntity = " + deviceEntity.getDeviceId() +" getMac = " + deviceEntity.getMac() + " " + deviceEntity.getDeviceName() + "  HistoryStatusType = " + deviceEntity.getDeviceHistoryStatusType());
                            // The first entity for a MAC becomes the visible row and later ones
                            // only join its group: for A and B on m1 and C on m2, deviceMap
                            // becomes {m1:[A,B], m2:[C]} and mAllDeviceDatas [A, C].
                            if (!deviceMap.containsKey(mac)) {
                                List<DeviceEntity> deviceEntityListSub = new ArrayList<>();
                                deviceEntityListSub.add(deviceEntity);
                                deviceMap.put(mac, deviceEntityListSub);
                                mAllDeviceDatas.add(deviceEntity);
                            } else {
                                List<DeviceEntity> deviceEntityListSub = deviceMap.get(mac);
                                deviceEntityListSub.add(deviceEntity);
                                deviceMap.put(mac, deviceEntityListSub);

                            }
                        }
                        mDeviceAdapter.notifyDataSetChanged();

                        if (mAllDeviceDatas.size() == 0)
                        {
                            rlNoDeviceTip.setVisibility(View.VISIBLE);
                        }else
                        {
                            rlNoDeviceTip.setVisibility(View.GONE);
                        }
                    }
                    break;
                }
                case REFRECH_DEVICE_DATA_MODIFY: {

                    // msg.obj is a list of device ids and arg1 the history status to set on them.
                    List<Long> deviceIdList = (List<Long>) msg.obj;
                    int historyStutus = msg.arg1;
                    MyLog.d(TAG, "historyStutus = " + historyStutus + "  deviceIdList = " + deviceIdList);
                    if (!deviceIdList.isEmpty()) {
                        // Each id updates the first row with that id; only the visible first
                        // entity of each MAC group is searched, so other members of a group keep
                        // their old history status.
                        for (Long deviceId : deviceIdList) {
                            for (DeviceEntity deviceEntity : mAllDeviceDatas) {
                                if (deviceId.longValue() == deviceEntity.getDeviceId()) {
                                    deviceEntity.setDeviceHistoryStatusType(historyStutus);
                                    break;
                                }
                            }
                        }
                        mDeviceAdapter.notifyDataSetChanged();
                    }
                    break;
                }
                case REFRECH_DEVICE_WORK_STATUS: {
                    // Copies only the work status type onto the first row whose gateway id
                    // matches; a null entity changes nothing.
                    DeviceEntity workDeviceEntity = (DeviceEntity) msg.obj;
                    if (workDeviceEntity != null) {
                        MyLog.d(TAG, "workDeviceEntity = " + workDeviceEntity.getGatewayId() + "  DeviceWorkStatusType = " + workDeviceEntity.getDeviceWorkStatusType());
                        for (DeviceEntity deviceEntity : mAllDeviceDatas) {
                            if (workDeviceEntity.getGatewayId() == deviceEntity.getGatewayId()) {
                                deviceEntity.setDeviceWorkStatusType(workDeviceEntity.getDeviceWorkStatusType());
                                break;
                            }
                        }
                        mDeviceAdapter.notifyDataSetChanged();
                    }

                    break;
                }
                case 100: {
                    // When the socket is connected and the row's work status type is 1, the row's
                    // whole MAC group is opened; when connected with any other status a disconnect
                    // toast is shown; when the socket is down nothing happens.
                    DeviceEntity deviceEntity = mAllDeviceDatas.get(msg.arg1);
                    //判断是否网络连接成功
                    if (SHSocketManager.instance().isSocketConnect() && deviceEntity != null) {
                        MyLog.d(TAG, "deviceEntity = " + deviceEntity.getDeviceId() + " getMac = " + deviceEntity.getMac() + " " + deviceEntity.getDeviceName() + "  WorkStatusType = " + deviceEntity.getDeviceWorkStatusType());
                        if (deviceEntity.getDeviceWorkStatusType() == 1) {
                            if (deviceMap.containsKey(deviceEntity.getMac())) {
                                List<DeviceEntity> deviceEntityList = deviceMap.get(deviceEntity.getMac());
                                List<DeviceEntity> deviceEntityListSort = new ArrayList<>();

                                Intent intent = new Intent();
                                intent.setClass(getActivity(), DeviceSwitchListActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                Bundle bundle = new Bundle();
                                // Group lists are always ArrayLists built in REFRECH_DEVICE_DATA,
                                // which is why the Serializable cast holds; the list travels under
                                // the DEVICE_LIST key.
                                bundle.putSerializable("DEVICE_LIST", (Serializable) deviceEntityList);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        } else {
                            AndroidUtils.showToast(mActivity, getString(R.string.ui_device_disconnect));
                        }
                    }

                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Public no-argument constructor, which Android uses whenever it recreates the fragment.
     */
    public ControlFragment() {

    }

    /**
     * The Context argument is ignored; the annotation silences the lint check on non-default
     * fragment constructors.
     */
    @SuppressLint("ValidFragment")
    public ControlFragment(Context cnt) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyLog.d(TAG, "-onCreateView-");
        mActivity = getActivity();
        mRootView = inflater.inflate(R.layout.fragment_control, container, false);

        // Binding starts here; onSHServiceConnected later stores imService and asks for devices.
        shServiceConnector.connect(mActivity);

        // Paired with the unregister in onDestroyView; EventBus throws if one subscriber registers
        // twice, so a recreated view relies on that pairing.
        EventBus.getDefault().register(this);

        // Must run before the view is returned so the handler's cases find their widgets and
        // adapters.
        init();
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        MyLog.d(TAG, "onResume");

        // Re-checks the wireless tip each time the fragment returns to the foreground, since the
        // global config may have changed meanwhile.
        refreshWifiStatus();

        // Requests devices on every resume; if imService is still null the handler only shows the
        // login panel.
        mHandler.sendEmptyMessage(GET_DEVICE_DATA);
    }

    private void refreshWifiStatus() {
        // Shows the tip only when a wireless connection is reported and no bridging SSID is set;
        // the early return covers calls made before init has found the view.
        if (tvNoConnectWifi == null) {
            return;
        }
        boolean bnnectedWifi = MyMainActivity.getGlobalConfig().connectedWireless;
        if (bnnectedWifi && TextUtils.isEmpty(MyMainActivity.getGlobalConfig().bridgingSSID)) {
            tvNoConnectWifi.setVisibility(View.VISIBLE);
        } else {
            tvNoConnectWifi.setVisibility(View.GONE);
        }
    }

    private void init() {

        rlLogin = (RelativeLayout) mRootView.findViewById(R.id.rl_login);
        rlNoDeviceTip = (RelativeLayout) mRootView.findViewById(R.id.rl_no_device_tip);
        btnLogin = (Button) mRootView.findViewById(R.id.btn_login);
        tvNoConnectWifi = (TextView) mRootView.findViewById(R.id.tv_no_connect_wifi);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentBuilder.startActivity(getActivity(), LoginActivity.class);
            }
        });

        tvNoConnectWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentBuilder.startActivity(getActivity(), BridgingWifiActivity.class);
            }
        });

        initData();
        initRecyclerViews();
    }

    private void initData() {

    }

    /**
     * Each adapter receives the same list object that handleMessage edits, plus mHandler.
     */
    public void initRecyclerViews() {
        rvSceneMode = (RecyclerView) mRootView.findViewById(R.id.rv_scene_mode);
        mLayoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false);
        rvSceneMode.setLayoutManager(mLayoutManager);
        mAdapter = new SimpleSceneRecyclerAdapter(mActivity, mAllSceneModeDatas, mHandler);
        rvSceneMode.setAdapter(mAdapter);


        rvDevice = (RecyclerView) mRootView.findViewById(R.id.rv_device);
        mLayoutManagerDevice = new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false);
        rvDevice.setLayoutManager(mLayoutManagerDevice);
        mDeviceAdapter = new DeviceRecyclerAdapter(mActivity, mAllDeviceDatas, mHandler);
        rvDevice.setAdapter(mDeviceAdapter);
    }

    /**
     * Although delivered on the main thread, changes are still posted to mHandler so every edit of
     * mAllDeviceDatas and deviceMap goes through handleMessage in queue order.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DeviceEvent event) {
        switch (event.getEvent()) {
            case LOAD_OK: {
                MyLog.d(TAG, "event = " + event.getEvent());
                Message message = new Message();
                message.what = REFRECH_DEVICE_DATA;
                message.obj = event.getDeviceEntityList();
                mHandler.sendMessage(message);
            }
            break;
            // A connection status change only re-evaluates the wireless tip.
            case DEVICE_CONNECT_STATUS: {
                refreshWifiStatus();
                break;
            }
            case DEVICE_WORK_STATUS_UPDATE: {
                Message msg = new Message();
                msg.what = REFRECH_DEVICE_WORK_STATUS;
                msg.obj = event.getDeviceEntity();
                mHandler.sendMessage(msg);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the connect and register done in onCreateView, keeping them balanced across view
        // recreation.
        shServiceConnector.disconnect(mActivity);
        EventBus.getDefault().unregister(this);
        MyLog.i(TAG, "=======onDestroyView=======");
    }

    /**
     * Created with the fragment, so it already exists when onCreateView calls connect.
     */
    private SHServiceConnector shServiceConnector = new SHServiceConnector()
    {
        @Override
        public void onServiceDisconnected()
        {
            MyLog.d(TAG, "onServiceDisconnected");
        }

        @Override
        public void onSHServiceConnected()
        {

            MyLog.d(TAG, "onSHServiceConnected");
            // imService is stored before GET_DEVICE_DATA is sent, because the handler reads it.
            imService = shServiceConnector.getIMService();
            if (imService != null)
            {
                MyLog.d(TAG, "getDeviceManager = " + imService.getDeviceManager());
                SHLoginManager loginManager = imService.getLoginManager();
                LoginSp loginSp = imService.getLoginSp();
                MyLog.d(TAG, "loginManager:" + loginManager + "     loginSp::" + loginSp.getLoginIdentity());

                // Covers the case where onResume ran before the service was bound and found
                // imService null.
                mHandler.sendEmptyMessage(GET_DEVICE_DATA);
            }
        }
    };

}
