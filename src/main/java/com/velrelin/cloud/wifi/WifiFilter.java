/*
 * Callback that decides whether a scanned SSID is kept by getSsidList.
 */
package com.velrelin.cloud.wifi;

public interface WifiFilter {
	
	public boolean accept(String ssid);

}
