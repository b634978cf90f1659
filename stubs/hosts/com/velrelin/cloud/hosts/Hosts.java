// Host-side helper of the runs (test scope, not app code): starts the stand-ins and sets up the phone's Wi-Fi.
package com.velrelin.cloud.hosts;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run (not app code): starts the stand-ins once per JVM (Samba, the device, the msg server,
 * the web hosts) and puts Robolectric's phone on a Wi-Fi network in 127.0.0.x, where a broadcast to 127.0.0.255
 * reaches the device stand-in. The fixed addresses the code names are not on this network: a connection
 * to one times out at once (nothing leaves the machine). Used by the start command (StartApp) and the tests.
 */
public final class Hosts {

    /** The phone's Wi-Fi address; the device stand-in answers from 127.0.0.1. */
    public static final String PHONE_IP = "127.0.0.2";

    public static final DeviceStandIn DEVICE = new DeviceStandIn();
    public static final MsgServerStandIn MSG = new MsgServerStandIn();
    public static final WebStandIn WEB = new WebStandIn();

    private static final List<String> FIXED_IPS = Arrays.asList("10.168.168.1", "10.10.0.1", "192.168.1.1", "203.0.113.20");

    private static boolean started;

    private Hosts() {
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        final ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (FIXED_IPS.contains(uri.getHost())) {
                    // every plain socket connect asks here first (socket://host:port)
                    Hosts.<RuntimeException>timeOut(new SocketTimeoutException("connect timed out: " + uri.getHost()));
                }
                return direct.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
                direct.connectFailed(uri, sa, e);
            }
        });
        DeviceStandIn.startSamba();
        DEVICE.start(DeviceStandIn.SHARE_DIR);
        MSG.start();
        WEB.start();
        started = true;
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void timeOut(Throwable e) throws E {
        throw (E) e;
    }

    /** Wi-Fi on and connected, with the address PHONE_IP. */
    public static void wifi(Application app) throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(PHONE_IP));
        shadowOf(info).setSSID("\"" + DEVICE.ssid + "\"");
        shadowOf(info).setBSSID(DEVICE.mac.toLowerCase());
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(net);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
    }
}
