/*
 * Builds the broadcast address of the current Wi-Fi network from the phone's Wi-Fi IP and the DHCP
 * netmask.
 */
package com.velrelin.cloud.wifi;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.util.IpUtil;

/**
 * 求 Wi-Fi 网络的广播地址
 */
public class GetBroadAddress {

    private static final String TAG = "GetBroadAddress";

    /** 255.255.255.0, 与 WifiInfo.getIpAddress() 同为低字节在前 */
    private static final int DEFAULT_NETMASK = 0x00FFFFFF;

    /**
     * Wi-Fi 地址与子网掩码求出的广播地址, 如 192.168.8.23/24 得 192.168.8.255;
     * 取不到掩码时按 /24 算, Wi-Fi 未开时返回 255.255.255.255
     */
    public static String getBroadAddress(Context context) {
        long ip = IpUtil.getWifiIp(context);
        if (ip == -1) {
            return "255.255.255.255";
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        int netmask = (dhcpInfo != null && dhcpInfo.netmask != 0) ? dhcpInfo.netmask : DEFAULT_NETMASK;
        // The AND keeps the network bits and OR-ing ~netmask sets every host bit to one. Both
        // values use the same byte order, so no swap is needed.
        int broadcast = ((int) ip & netmask) | ~netmask;
        // Masking to an unsigned long stops a negative int from sign-extending.
        String address = IpUtil.longToIp(broadcast & 0xFFFFFFFFL);
        MyLog.d(TAG, "broadcast address = " + address);
        return address;
    }
}
