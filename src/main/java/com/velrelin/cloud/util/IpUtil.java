/*
 * Converts dotted IPv4 strings to and from long values and finds the device address. Two byte
 * orders are used. ipToLong and getLocalIpAddress put the first octet in the highest byte.
 * longToIp, getWifiIp and getIpAddr put the first octet in the lowest byte, as WifiInfo reports
 * it.
 */
package com.velrelin.cloud.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class IpUtil {
    /**
     * Fallback address; getIpAddr byte-swaps it into the Wi-Fi order before returning it.
     */
    private static String defauftIpAddr = "192.168.1.1";

    public static long ipToLong(String strIp) {
        String[] parts = strIp.split("\\.");
        long ip = 0L;
        // The first part goes to the highest byte
        for (int i = 3; i >= 0; i--) {
            ip |= Long.parseLong(parts[3 - i]) << i * 8;
        }
        return ip;
    }

    public static String longToIp(long longIp) {
        StringBuffer sb = new StringBuffer(15);
        // The lowest byte is written first
        for (int i = 0; i < 4; i++) {
            sb.append(Long.toString(longIp & 0xFFL));
            if (i < 3) {
                sb.append(".");
            }
            longIp >>= 8;
        }
        return sb.toString();
    }

    public static long getWifiIp(Context ctx) {
        // -1 stands for Wi-Fi being off, and getIpAddr tests for exactly this value.
        long ip = -1;
        WifiManager wifiManager = (WifiManager) ctx
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // The int is widened with sign extension, so an address whose last octet is 128 or
            // more becomes a negative long.
            ip = wifiInfo.getIpAddress();
            Log.d("IpUtil", "getWifiIp:: " + IpUtil.longToIp(ip));
        }
        return ip;
    }

    /**
     * Returns the first non-loopback IPv4 address of any interface. Returns -1 when there is none or
     * the interfaces cannot be listed.
     */
    public static long getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        Log.d("IpUtil", "getLocalIpAddress: " + inetAddress.getHostAddress().toString());
                        return ipToLong(inetAddress.getHostAddress().toString());
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("WifiPreference IpAddress", ex.toString());
        }
        return -1;
    }

    public static long getIpAddr(Context ctx) {
        long ip = getWifiIp(ctx);
        if (ip == -1) {
            // Puts the fallback into the Wi-Fi order: 0xC0A80101 reversed is 0x0101A8C0, which
            // longToIp reads back as 192.168.1.1.
            ip = Integer.reverseBytes((int) IpUtil.ipToLong(defauftIpAddr));
        }
        return ip;
    }
}
