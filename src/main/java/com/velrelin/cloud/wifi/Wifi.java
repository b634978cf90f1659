/*
 * Holds one configured Wi-Fi network: its SSID without quotes, the system network id, and a
 * connection state that starts at UNKNOW.
 */
package com.velrelin.cloud.wifi;

public class Wifi {

	public static final int UNKNOW = -1; //状态未知
	public static final int NOT_CONNECT = 0; //未连接
	public static final int CONNECTING = 1; //连接中
	public static final int CONNECTED = 2; //已连接
	
	public String ssid;
	public int networkId;
	public int state = UNKNOW;

	public Wifi(String ssid, int networkId) {
		super();
		this.ssid = ssid;
		this.networkId = networkId;
	}

	/**
	 * Two objects are equal when both SSID and networkId match, which lets a HashSet drop
	 * duplicates; otherwise identity decides, and hashCode combines the same two fields.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof Wifi) {
			Wifi wifi = (Wifi) o;
			if (ssid.equals(wifi.ssid) && networkId == wifi.networkId)
				return true;
		}
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		return 31 * (ssid == null ? 0 : ssid.hashCode()) + networkId;
	}
}
