/*
 * Discovers devices on the local network and returns the chosen device's IP to the caller. It
 * sends one UDP datagram to the Wi-Fi broadcast address and lists each device that answers.
 * setContentView starts discovery through checkLocalServer, which opens a MulticastSocket and
 * hands sending and receiving to a background thread. Each matching reply is posted to mHandler,
 * which adds it to mDatas on the UI thread and refreshes the adapter. A delayed message shows a
 * hint if no packet arrives within 3 seconds, and onDestroy closes the socket, which ends the
 * receive loop.
 */
package com.velrelin.cloud.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.velrelin.cloud.R;
import com.velrelin.cloud.activity.lib.CustomActivity;
import com.velrelin.cloud.adapter.LanDeviceRecyclerAdapter;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.model.WifiDeviceInfo;
import com.velrelin.cloud.util.IpUtil;
import com.velrelin.cloud.wifi.GetBroadAddress;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * @Description 局域网络设备
 */
public class LanDeviceActivity extends CustomActivity {

    private static final String TAG = "LanDeviceActivity";

    public TextView tvConnect;

    public RecyclerView rvLanDevice;

    public LanDeviceRecyclerAdapter mAdapter;
    /**
     * Shared by reference with the adapter, so changes here must be followed by
     * notifyDataSetChanged; this class adds to it only inside mHandler.
     */
    public List<WifiDeviceInfo> mDatas = new ArrayList<>();
    /**
     * Message codes for mHandler: 101 is the 3-second no-reply timeout, and 102 carries one
     * discovered WifiDeviceInfo in msg.obj.
     */
    private static final int UDP_BROADCAST_FINISH = 101;
    private static final int UDP_FIND_DEVICE = 102;

    /**
     * Created in checkLocalServer and used from the background thread. It stays null when no Wi-Fi
     * IP is found, which is why onDestroy checks it.
     */
    private MulticastSocket mMulticastSocket;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_lan_device, true);

        setToolbarTitle(getString(R.string.ui_lan_device));
        setToolbarRight(getString(R.string.ui_common_help), null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyLog.d(TAG, "setToolbarRight - ");
            }
        });

        // Discovery starts here, once, when the layout is set; replies reach mHandler
        // asynchronously.
        checkLocalServer();
    }

    @Override
    protected void onBack() {
        onBackPressed();
    }

    /**
     * Returns the IP of the first selected device under the extra "lanIp", or an empty string when
     * none is selected. The result code is always RESULT_OK, so callers must test for the empty
     * string.
     */
    @Override
    public void onBackPressed() {

        // 处理返回获取选中数据，内部发送通知到调用点，刷新页面。
        String strSelectDevice = "";
        for (WifiDeviceInfo wifiDeviceInfo : mDatas) {
            if (wifiDeviceInfo.isSelect()) {
                strSelectDevice = wifiDeviceInfo.getIp();
                break;
            }
        }

        Intent intent = new Intent();
        intent.putExtra("lanIp", strSelectDevice);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Created with the activity on the main thread, so its messages run there. This lets the
     * background receive loop hand results to the list and adapter, which may only be touched on
     * the UI thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UDP_BROADCAST_FINISH:
                    // This message arrives only if no packet removed it within 3 seconds, so the
                    // hint appears only when nothing answered.
                    if (mDatas.size() == 0) {
                        showToast(getString(R.string.ui_lan_no_device_tip));
                    }
                    break;
                case UDP_FIND_DEVICE:
                    WifiDeviceInfo wifiDeviceInfo = (WifiDeviceInfo) msg.obj;

                    // A device whose IP equals GlobalConsts.HOSTNAME is preselected and every
                    // other reply is added unselected. Replies are not de-duplicated, so a device
                    // that answers twice is listed twice.
                    if (GlobalConsts.HOSTNAME.equals(wifiDeviceInfo.getIp())) {
                        wifiDeviceInfo.setSelect(true);
                    } else {
                        wifiDeviceInfo.setSelect(false);
                    }

                    mDatas.add(wifiDeviceInfo);
                    mAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void initViews() {
        super.initViews();

        tvConnect = (TextView) findViewById(R.id.tv_connect);

        // 点击连接按钮
        tvConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requires a selected device before leaving; onBackPressed then repeats the same
                // search and returns that device's IP.
                String strSelectDevice = "";
                for (WifiDeviceInfo wifiDeviceInfo : mDatas) {
                    if (wifiDeviceInfo.isSelect()) {
                        strSelectDevice = wifiDeviceInfo.getIp();
                        break;
                    }
                }
                if (TextUtils.isEmpty(strSelectDevice)) {
                    showToast(getString(R.string.ui_lan_no_device_connect_tip));
                } else {
                    onBackPressed();
                }
            }
        });

        initRecyclerViews();
    }

    /**
     * @Description 初始化列表
     */
    public void initRecyclerViews() {
        rvLanDevice = (RecyclerView) findViewById(R.id.rv_lan_device);

        LinearLayoutManager mLayoutManagerRundown = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        rvLanDevice.setLayoutManager(mLayoutManagerRundown);
        // The adapter gets mHandler and the same mDatas list, so rows show later additions once
        // notified.
        mAdapter = new LanDeviceRecyclerAdapter(this, mDatas, mHandler);
        rvLanDevice.setAdapter(mAdapter);
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops a pending timeout so the no-device toast is not posted after the activity is gone.
        if (mHandler.hasMessages(UDP_BROADCAST_FINISH)) {
            mHandler.removeMessages(UDP_BROADCAST_FINISH);
        }

        MyLog.d(TAG, "mMulticastSocket = " + mMulticastSocket);
        // Closing the socket makes the blocked receive in sendUDPBroadcast throw, which ends its
        // loop and the background thread.
        if (null != mMulticastSocket) {
            mMulticastSocket.close();
        }
    }

    private void checkLocalServer() {
        // A result of -1 from IpUtil.getWifiIp aborts discovery silently, and the socket stays
        // null.
        long nWifiIp = IpUtil.getWifiIp(this);
        if (nWifiIp == -1)
            return;

        // The local address is only logged; the broadcast target comes from GetBroadAddress.
        String sWifiIp = IpUtil.longToIp(nWifiIp);
        MyLog.d(TAG, "sWifiIp ==>>>>  " + sWifiIp);

        String sRemoteWifiIp = GetBroadAddress.getBroadAddress(this);

        MyLog.d(TAG, "sWifiIp ==  " + sWifiIp + "\tsRemoteWifiIp = " + sRemoteWifiIp);

        try {

            mMulticastSocket = new MulticastSocket();

            // Network I/O runs on a new thread because Android rejects it on the main thread, and
            // receive blocks.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 3秒没响应，显示处理
                    mHandler.sendEmptyMessageDelayed(UDP_BROADCAST_FINISH, 3*1000);

                    // The timeout is queued before sending so that even an immediate reply can
                    // cancel it.
                    sendUDPBroadcast(sRemoteWifiIp);
                }
            }).start();

        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }

    private void sendUDPBroadcast(String remoteIp) {
        try {

            // A TTL of 4 limits the datagram to four router hops.
            mMulticastSocket.setTimeToLive(4);
            String strSendServer = "velrelin_broadcast";
            byte[] bt = strSendServer.getBytes();
            // If the address cannot be resolved, the outer catch ends discovery, and the queued
            // timeout still shows the no-device hint.
            InetAddress firstNetInfo = InetAddress.getByName(remoteIp);

            MyLog.d(TAG, "isMulticastAddress ::: " + firstNetInfo.isMulticastAddress());

            // 构造UDP数据报
            DatagramPacket dp = new DatagramPacket(bt, bt.length, firstNetInfo, 8888);

            // 发送
            mMulticastSocket.send(dp);

            // 接收服务端返回消息
            byte[] receiveByte = new byte[1024];

            // Replies longer than 1024 bytes are cut to that size; getLength gives the number of
            // bytes actually received.
            DatagramPacket dp2 = new DatagramPacket(receiveByte, 1024);
            boolean flag = true;
            // No receive timeout is set, so the loop runs until receive throws, for example after
            // onDestroy closes the socket.
            while (flag) {
                try {
                    MyLog.d(TAG, "等待接收..." + mHandler.hasMessages(UDP_BROADCAST_FINISH));

                    mMulticastSocket.receive(dp2);

                    // Decoded with the platform default charset, matching getBytes on the sending
                    // side.
                    String receiveAck = new String(receiveByte, 0, dp2.getLength());
                    MyLog.d(TAG, "等待接收..." + receiveAck + "  = " + receiveAck.length() + "/" + dp2.getLength() + "="
                            + "000C43185519_velrelin_broadcast_ack".length());

                    // 指定获取消息
                    if (!TextUtils.isEmpty(receiveAck) && receiveAck.contains("velrelin_broadcast_ack_")) {
                        // Every occurrence of the marker is removed and the remainder becomes the
                        // name. For example, "velrelin_broadcast_ack_A1B2" yields "A1B2".
                        String mac = receiveAck.replaceAll("velrelin_broadcast_ack_", "");
                        MyLog.d(TAG, "mac = " + mac);

                        WifiDeviceInfo wifiDeviceInfo = new WifiDeviceInfo();
                        // The device IP is taken from the packet's source address, not from the
                        // payload.
                        wifiDeviceInfo.setIp(dp2.getAddress().getHostAddress());
                        wifiDeviceInfo.setName(mac);

                        // 通知界面更新
                        Message msg = new Message();
                        msg.what = UDP_FIND_DEVICE;
                        msg.obj = wifiDeviceInfo;
                        mHandler.sendMessage(msg);
                    }

                    // 取消
                    if (mHandler.hasMessages(UDP_BROADCAST_FINISH)) {
                        // Any received packet, matching or not, cancels the timeout, so the
                        // empty-list hint no longer appears.
                        mHandler.removeMessages(UDP_BROADCAST_FINISH);
                    }

                    MyLog.d(TAG, "接收到 receiveAck : " + receiveAck + "|   dp.getAddress() = " + dp2.getAddress().getHostAddress());

                } catch (Exception e) {
                    MyLog.e(TAG, e.getMessage() + "");
                    flag = false;
                }
            }

            MyLog.d(TAG, "接收结束");

            // 关闭多播套接字
            mMulticastSocket.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
