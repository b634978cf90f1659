/*
 * Wraps the system WifiManager behind one shared instance for scanning, joining saved or new
 * networks, reading the current link and driving the portable hotspot. Station calls go straight
 * to WifiManager, while hotspot calls reach non-public WifiManager methods through reflection and
 * fall back to a default value when those fail. Saved networks are matched by SSID in
 * double-quoted form, so the lookup and scan-matching methods add or strip quotes around the SSIDs
 * they compare or return. The cached WifiInfo is a snapshot: isWifiConnected, getCurrentSsid and
 * getCurrentBssid refresh it before reading, while getWifiInfo returns whatever was last fetched.
 */
package com.velrelin.cloud.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.velrelin.cloud.activity.GlobalConsts;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class WifiHelper {
	static final String TAG_LOG = "WifiHelper";

	/**
	 * Hotspot states as returned by the reflective getWifiApState call; the values run from 10 to
	 * 14, and getWifiApState returns FAILED itself when the call cannot be made.
	 */
	public static class WifiApState {
		public static final int WIFI_AP_STATE_DISABLING = 10;
		public static final int WIFI_AP_STATE_DISABLED = WIFI_AP_STATE_DISABLING + 1; // 11
		public static final int WIFI_AP_STATE_ENABLING = WIFI_AP_STATE_DISABLED + 1; // 12
		public static final int WIFI_AP_STATE_ENABLED = WIFI_AP_STATE_ENABLING + 1; // 13
		public static final int WIFI_AP_STATE_FAILED = WIFI_AP_STATE_ENABLED + 1; // 14
	}
	
	/**
	 * Security types for createWifiInfo and connectionWifi(ssid, password, type); these differ
	 * from the 0/1/2 codes that the hotspot setter compares against.
	 */
	public static class WifiType {
		public static final int WIFICIPHER_NOPASSWORD = 2014;
		public static final int WIFICIPHER_WEP = 2015;
		public static final int WIFICIPHER_WPA = 2016;
	}

	/**
	 * Maps a 2.4 GHz centre frequency in MHz to its channel: channels 1 to 13 sit 5 MHz apart
	 * starting at 2412, so 2437 gives 6, and 2484 alone gives 14. Any other frequency, including
	 * every 5 GHz one, returns 0.
	 */
	public static final int getChannel(int frequency) {
		int channel = 0;
		switch (frequency) {
		case 2412:
			channel = 1;
			break;
		case 2417:
			channel = 2;
			break;
		case 2422:
			channel = 3;
			break;
		case 2427:
			channel = 4;
			break;
		case 2432:
			channel = 5;
			break;
		case 2437:
			channel = 6;
			break;
		case 2442:
			channel = 7;
			break;
		case 2447:
			channel = 8;
			break;
		case 2452:
			channel = 9;
			break;
		case 2457:
			channel = 10;
			break;
		case 2462:
			channel = 11;
			break;
		case 2467:
			channel = 12;
			break;
		case 2472:
			channel = 13;
			break;
		case 2484:
			channel = 14;
			break;
		}
		return channel;
	}

	private WifiManager wifiManager;
	/**
	 * Shared instance, created lazily by getInstance; later calls ignore the Context they pass.
	 */
	private static WifiHelper wifiHelper;
	/**
	 * Snapshot from the last connectionWifi() refresh; may be null.
	 */
	private WifiInfo wifiInfo;

	public static WifiHelper getInstance(Context context) {
		if (wifiHelper == null) {
			wifiHelper = new WifiHelper(context);
		}
		return wifiHelper;
	}

	private WifiHelper(Context context) {
		// Only the WifiManager is kept, not the Context, and the first connection snapshot is
		// taken right away.
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		connectionWifi();
	}

	/**
	 * Starts or stops the hotspot with the code in GlobalConsts.Wifi.WIFICIPHER_WPA, which the
	 * four-argument overload compares against 0, 1 and 2.
	 */
	public boolean setWifiApEnabled(String ssid, String passWord, boolean enabled) {
		return setWifiApEnabled(ssid, passWord, GlobalConsts.Wifi.WIFICIPHER_WPA, enabled);
	}

	/**
	 * 热点加密类型: 0 无密码, 1 WPA, 2 WEP
	 */
	@SuppressWarnings("deprecation")
	public boolean setWifiApEnabled(String ssid, String passWord, int type, boolean enabled) {
		// Station Wi-Fi is switched off before the hotspot is turned on; when disabling, station
		// Wi-Fi is left as it is.
		if (enabled) {
			wifiManager.setWifiEnabled(false);
		}
		boolean retVal = false;
		try {
			// setWifiApEnabled is not public on WifiManager, so it is looked up by reflection; if
			// the lookup or the invoke throws, the method returns false.
			Method method1 = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
			WifiConfiguration netConfig = new WifiConfiguration();
			netConfig.SSID = ssid;
			netConfig.hiddenSSID = false;
			netConfig.status = WifiConfiguration.Status.ENABLED;

			// Open hotspot with no key and KeyMgmt.NONE.
			if (type == 0) {
				netConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
				netConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
				netConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
				netConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
				netConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
				netConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
				netConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
				netConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
				netConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				netConfig.preSharedKey = null;
			} else if (type == 1) {
				// WPA-PSK hotspot; unlike createWifiInfo, the SSID and key here are passed without
				// surrounding quotes.
				netConfig.preSharedKey = passWord;
				netConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				netConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
				netConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				netConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
				netConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
				netConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			} else if (type == 2) {
				// The WEP branch puts the quoted password in key slot 0. Any type other than 0, 1
				// or 2 sends a config with only SSID, hiddenSSID and status set.
				netConfig.wepTxKeyIndex = 0;
				netConfig.wepKeys[0] = "\"" + passWord + "\"";
				netConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
				netConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				netConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				netConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
				netConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
				netConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			}
			// The reflective result is unboxed to the boolean that is returned.
			retVal = (Boolean) method1.invoke(wifiManager, netConfig, enabled);
		} catch (Exception e) {

		}
		return retVal;
	}

	/**
	 * 得到当前Wifi热点状态
	 * 
	 * @return
	 */
	public int getWifiApState() {
		// The default is replaced by the reflective result; a failed lookup or call reports FAILED
		// (14) rather than DISABLED.
		int status = WifiApState.WIFI_AP_STATE_DISABLED;
		try {
			Method method2 = wifiManager.getClass().getMethod("getWifiApState");
			status = (Integer) method2.invoke(wifiManager);
		} catch (Exception e) {
			e.printStackTrace();
			status = WifiApState.WIFI_AP_STATE_FAILED;
		}
		return status;
	}

	/**
	 * 得到Wifi热点配置
	 * 
	 * @return
	 */
	public WifiConfiguration getWifiApConfiguration() {
		try {
			// Reflective read of the hotspot configuration; any failure is logged and yields null.
			Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
			return (WifiConfiguration) method.invoke(wifiManager);
		} catch (Exception e) {
			Log.e(this.getClass().toString(), "", e);
			return null;
		}
	}

	public boolean wifiApIsEnabled() {
		// Only ENABLED counts, so ENABLING or FAILED give false.
		return this.getWifiApState() == WifiApState.WIFI_AP_STATE_ENABLED;
	}

	private void connectionWifi() {
		// Refreshes the cached snapshot that the current-link getters read.
		wifiInfo = wifiManager.getConnectionInfo();
	}

	/**
	 * Does not refresh: it returns the snapshot from the last refresh, which may be stale.
	 */
	public WifiInfo getWifiInfo() {
		return wifiInfo;
	}

	public void openWifi() {
		// setWifiEnabled is called only when the state differs, so repeated calls do nothing.
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
	}

	public void closeWifi() {
		if (wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(false);
		}
	}

	public boolean isWifiConnected(Context context) {
		// Refreshes the snapshot, then treats a missing snapshot or an IP address of 0 as not
		// connected.
		connectionWifi();
		if (null == wifiInfo) {
			return false;
		}
		if (wifiInfo.getIpAddress() == 0) {
			return false;
		}
		return true;
	}

	/**
	 * 扫描网络
	 */
	public boolean startScan() {
		// Only requests a scan; the results come from getScanResult.
		return wifiManager.startScan();
	}

	/**
	 * 得到扫描结果
	 */
	public List<ScanResult> getScanResult() {
		return wifiManager.getScanResults();
	}

	/**
	 * 根据扫描到的无线网络信息得到一个无线网络SSID的列表
	 */
	public String[] getSsidList() {
		// Gives one entry per scan result in scan order, so duplicate SSIDs stay.
		List<ScanResult> scanResults = getScanResult();
		String[] ssidArray = new String[scanResults.size()];
		for (int i = 0; i < ssidArray.length; i++) {
			ssidArray[i] = scanResults.get(i).SSID;
		}
		return ssidArray;
	}

	/**
	 * Returns scan SSIDs other than s, without quotes and with duplicates kept; a null s excludes
	 * nothing.
	 */
	public ArrayList<String> getSsids(String s) {
		List<ScanResult> scanResults = getScanResult();
		ArrayList<String> array = new ArrayList<String>();
		for (ScanResult sc : scanResults) {
			if (!sc.SSID.equals(s)) {
				array.add(sc.SSID);
			}
		}
		return array;
	}

	/**
	 * Returns the saved networks that appear in the scan, skipping the SSID s, as Wifi objects
	 * with the quotes removed.
	 */
	public ArrayList<Wifi> getAvailableWifi(String s) {
		List<ScanResult> scanResults = getScanResult();
		ArrayList<String> array = new ArrayList<String>();
		for (ScanResult sc : scanResults) {
			if (!sc.SSID.equals(s)) {
				// The SSIDs are quoted so they match the quoted SSIDs stored in saved
				// configurations.
				array.add("\"" + sc.SSID + "\"");
			}
		}
		ArrayList<Wifi> array_wifis = new ArrayList<Wifi>();
		// When the scan yields nothing, the saved networks are not read at all.
		if (array.size() == 0)
			return array_wifis;
		List<WifiConfiguration> w = wifiManager.getConfiguredNetworks();
		for (WifiConfiguration c : w) {
			String ssid = c.SSID;
			// Example: scan SSID Home becomes "Home", matches a saved config with that SSID, and
			// yields a Wifi with SSID Home and that config's networkId.
			if (array.indexOf(ssid) != -1)
				array_wifis.add(new Wifi(ssid.replaceAll("\"", ""), c.networkId)); // 去除"符号
		}
		// Duplicates are removed through Wifi.equals and hashCode (same SSID and networkId); the
		// HashSet round trip loses the configured-network order.
		HashSet<Wifi> set = new HashSet<Wifi>(array_wifis);
		array_wifis.clear();
		array_wifis.addAll(set);
		return array_wifis;
	}

	/**
	 * Works like getAvailableWifi(String), but excludes no SSID and removes no duplicates.
	 */
	public ArrayList<Wifi> getAvailableWifi() {
		List<ScanResult> scanResults = getScanResult();
		ArrayList<String> array = new ArrayList<String>();
		for (ScanResult sc : scanResults) {
			array.add("\"" + sc.SSID + "\"");
		}
		ArrayList<Wifi> array_wifis = new ArrayList<Wifi>();
		if (array.size() == 0)
			return array_wifis;
		List<WifiConfiguration> w = wifiManager.getConfiguredNetworks();
		for (WifiConfiguration c : w) {
			String ssid = c.SSID;
			if (array.indexOf(ssid) != -1)
				array_wifis.add(new Wifi(ssid.replaceAll("\"", ""), c.networkId)); // 去除"符号
		}
		return array_wifis;
	}

	/**
	 * 使用接口过滤后的ScanResult
	 * 
	 */
	public String[] getSsidList(WifiFilter filter) {
		// Keeps the SSIDs the filter accepts, then removes duplicates; the result follows HashSet
		// iteration order, not scan order.
		List<ScanResult> results = getScanResult();
		ArrayList<String> array = new ArrayList<String>();
		for (ScanResult result : results) {
			String ssid = result.SSID;
			if (filter.accept(ssid)) {
				array.add(ssid);
			}
		}
		// 去除重复元素
		HashSet<String> set = new HashSet<String>(array);
		array.clear();
		array.addAll(set);
		// 转为数组
		return array.toArray(new String[array.size()]);
	}

	public void disConnectionWifi(int netId) {
		// The saved network is disabled first so it is no longer a candidate to rejoin, then the
		// current link is dropped.
		wifiManager.disableNetwork(netId);
		wifiManager.disconnect();
	}

	/**
	 * 已保存的网络直接连接，否则按类型创建配置后连接
	 * 
	 */
	public boolean connectionWifi(String ssid, String password, int type) {
		// A saved network is joined with its stored settings, so password and type are ignored
		// when a config for ssid already exists.
		WifiConfiguration config = getWifiConfigurationBySsid(ssid);
		if (config == null)
			return connectionWifi(createWifiInfo(ssid, password, type));
		else
			return connectionWifi(config.networkId);
	}

	/**
	 * 使用已知信息连接wifi
	 * 
	 */
	public boolean connectionWifi(String ssid) {
		// Returns false without touching Wi-Fi when ssid has no saved config.
		WifiConfiguration config = getWifiConfigurationBySsid(ssid);
		if (config == null)
			return false;
		else
			return connectionWifi(config.networkId);
	}

	/**
	 * id连接wifi
	 */
	public boolean connectionWifi(final int wifiId) {
		// enableNetwork with true asks the system to connect to this network and disables the
		// other saved networks.
		return wifiManager.enableNetwork(wifiId, true);
	}

	/**
	 * config连接wifi
	 */
	public boolean connectionWifi(WifiConfiguration config) {
		// addNetwork returns -1 when the config is rejected, so that case stops before
		// enableNetwork.
		int netId = wifiManager.addNetwork(config);
		if (netId == -1)
			return false;
		else
			return connectionWifi(netId);
	}

	/**
	 * 添加一个网络并连接
	 * 
	 */
	public boolean addNetwork(WifiConfiguration wcg) {
		// Same as connectionWifi(WifiConfiguration), except the new id goes straight to
		// enableNetwork.
		int wcgID = wifiManager.addNetwork(wcg);
		return connectionWifi(wcgID);
	}

	/**
	 * 检查网络连接状态
	 * 
	 */
	public boolean isWifiContected(Context context) {
		// Asks ConnectivityManager for the Wi-Fi network's connected state instead of using the IP
		// check in isWifiConnected.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
	}

	/**
	 * 获取无线网络连接的名称SSID
	 * 
	 */
	public String getCurrentSsid() {
		// Refreshes the snapshot, then strips the quotes, so "Home" becomes Home; returns null
		// when there is no snapshot or no SSID.
		connectionWifi();
		String result = null;
		if (wifiInfo == null)
			return result;
		result = wifiInfo.getSSID();
		if (result != null)
			result = result.replaceAll("\"", "");
		else
			result = null;
		return result;
	}

	/**
	 * 获取无线网络连接的Bssid
	 * 
	 */
	public String getCurrentBssid() {
		// Same pattern for the BSSID; a plain MAC-style value passes through the quote removal
		// unchanged.
		connectionWifi();
		String result = null;
		if (wifiInfo == null)
			return result;
		result = wifiInfo.getBSSID();
		if (result != null)
			result = result.replaceAll("\"", "");
		else
			result = null;
		return result;
	}

	public WifiConfiguration getWifiConfigurationBySsid(String ssid) {
		try {
			// Saved configs store SSIDs in quotes, so the argument is compared in quoted form, and
			// the first match wins.
			List<WifiConfiguration> w = wifiManager.getConfiguredNetworks();
			for (WifiConfiguration c : w) {
				if (c.SSID.equals("\"" + ssid + "\""))
					return c;
			}
			return null;
		} catch (Exception e) {
			// Any exception while reading or walking the saved list is reported the same way as no
			// match.
			return null;
		}
	}

	/**
	 * 根据SSID与Password创建WifiConfiguration对象
	 * 
	 */
	public WifiConfiguration createWifiInfo(String SSID, String Password, int Type) {
		WifiConfiguration config = new WifiConfiguration();
		// The quoted SSID is the form that getWifiConfigurationBySsid matches later.
		config.SSID = "\"" + SSID + "\"";
		config.hiddenSSID = false;
		config.status = WifiConfiguration.Status.ENABLED;
		// Open network: KeyMgmt.NONE with no key, with the protocol and cipher bits set as well.
		if (Type == WifiType.WIFICIPHER_NOPASSWORD) // WIFICIPHER_NOPASSWORD
		{

			config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

			config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.preSharedKey = null;
		} else if (Type == WifiType.WIFICIPHER_WEP) // WIFICIPHER_WEP
		{

			// The WEP key goes into slot 0, wrapped in quotes, and that slot is used for transmit.
			config.wepTxKeyIndex = 0;
			config.wepKeys[0] = "\"" + Password + "\"";

			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);

			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

		} else if (Type == WifiType.WIFICIPHER_WPA) // WIFICIPHER_WPA
		{

			// The passphrase is wrapped in quotes, the form used for an ASCII WPA key.
			config.preSharedKey = "\"" + Password + "\"";

			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

			// WPA and WPA2 with TKIP or CCMP are allowed here, like the hotspot WPA branch.
			config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

			config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

		}
		// A Type outside WifiType returns a config with only SSID, hiddenSSID and status set.
		return config;
	}
}
