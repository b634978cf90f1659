/*
 * Holds the addresses and fixed values the app uses to reach the device. These are a current host,
 * the HTTP base URL built from it on port 8080, SMB share paths and device-API endpoint URLs, plus
 * grouped constants for tabs, modes, Wi-Fi ciphers, UDP broadcast and intent extra keys. The
 * host-dependent strings are mutable statics shared by the whole process. initIP rewrites all of
 * them from one IP, setting HTTP_URL before the groups that read it. Until initIP runs, each
 * nested group holds values computed from HOSTNAME when that group was first loaded.
 */
package com.velrelin.cloud.activity;

import android.content.Context;

import com.velrelin.cloud.R;
import com.velrelin.cloud.log.MyLog;

import java.io.File;

public abstract class GlobalConsts {
	/**
	 * Log tag used by initIP and SmbPath.init.
	 */
	private static final String TAG = "GlobalConsts";
	
	//默认无线网卡IP
	public static final String DEFAULT_IP = "10.168.168.1";
	
	//默认有线网卡IP
	public static final String REMOTE_IP = "10.10.0.1";
	
	//当前网卡的IP
	public static String HOSTNAME = DEFAULT_IP;
	public static String PORT = "";
	
	//当前HTTP地址
	public static String HTTP_URL = "http://" + HOSTNAME + ":8080";
	
	/**
	 * Points everything back at the default host by running the full initIP sequence with
	 * DEFAULT_IP. Both methods lock the class, and the nested call is allowed because Java
	 * monitors are reentrant.
	 */
	public static synchronized void resetIP() {
		initIP(DEFAULT_IP);
	}
	
	public static synchronized void initIP(String ip) {
		MyLog.v(TAG, "init ip: " + ip);
		GlobalConsts.HOSTNAME = ip;
		GlobalConsts.HTTP_URL = "http://" + ip + ":8080";
		// SmbPath builds from the ip argument plus PORT, not from HTTP_URL, so its place in this
		// sequence does not matter.
		SmbPath.init(ip);
		Download.init();
		//固件更新
		Firmware.UPDATE_PATH = "smb://" + ip + "/public/.update/";
		// This list repeats each field initializer in Firmware, and UPDATE_PATH above leaves PORT
		// out, unlike SmbPath. An endpoint added to Firmware must also be added here, or it keeps
		// the host that was current when Firmware was first loaded.
		Firmware.GET_CARD_URL = GlobalConsts.HTTP_URL +"/goform/getCardStatus";                  //获得设备SD卡状态                           
		Firmware.SET_CARDWORK_URL = GlobalConsts.HTTP_URL +"/goform/setStorageMode";             //设置设备工作模式设置                        
		Firmware.GET_CARDWORK_MODE_URL = GlobalConsts.HTTP_URL +"/goform/getStorageMode";        //获得SD卡工作模式设置                        
		Firmware.GET_SSID_URL = GlobalConsts.HTTP_URL +"/goform/getSSID";                        //获得SSID,返回设备网络名称                   
		Firmware.SET_SSID_URL = GlobalConsts.HTTP_URL +"/goform/setSSID";                        //设置设备网络名称                           
		Firmware.GET_PRODUCT_INFO_URL = GlobalConsts.HTTP_URL +"/goform/getDeviceInfo";           //获得设备产品信息                           
		Firmware.GET_DEVICE_MAC_URL = GlobalConsts.HTTP_URL +"/goform/getDeviceMacAddress";      //获得设备MAC地址                            
		Firmware.GET_MOUTS_URL = GlobalConsts.HTTP_URL +"/goform/getMountStatus";                //获得移动存储挂在状态                        
		Firmware.GET_AP_LIST_URL = GlobalConsts.HTTP_URL +"/goform/getApList";                   //获得AP列表                                 
		Firmware.GET_MAC_URL = GlobalConsts.HTTP_URL +"/goform/getLocalWifiMacAddress";          //获得设备wifi的MAC地址                      
		Firmware.GET_BATT_URL = GlobalConsts.HTTP_URL +"/goform/getBattery";                     //获得设备电池信息                            
		Firmware.GET_WIFIKEY_URL = GlobalConsts.HTTP_URL +"/goform/getWifiKey";                  //获得设备的wifi密钥                          
		Firmware.SET_WIFIKEY_URL = GlobalConsts.HTTP_URL +"/goform/setWifiKey";                  //设置设备的wifi密钥                          
		Firmware.SET_WIFIKEY_SSID_URL = GlobalConsts.HTTP_URL +"/goform/setWifiKeyAndSSID";      //设置设备的wifi密钥和设备名称                 
		Firmware.GET_FLASH_SIZE_URL = GlobalConsts.HTTP_URL +"/goform/getStorageSize";           //获得设备闪存的大小                          
		Firmware.GET_STORAGE_INFO_URL = GlobalConsts.HTTP_URL +"/goform/getStorageInfo";          //获取设备存储信息                            
		Firmware.UP_FIRM_WARE_URL = GlobalConsts.HTTP_URL +"/goform/upGradefirmware";             //设备固件升级                               
		Firmware.SET_CHARG_CURRENT = GlobalConsts.HTTP_URL +"/goform/setChargCurrent";            //设置设备USB充电电流                         
		Firmware.GET_CHARG_CURRENT = GlobalConsts.HTTP_URL +"/goform/getChargCurrent";            //获得设备USB充电电流                         
		Firmware.SET_WDS = GlobalConsts.HTTP_URL +"/goform/setWdsConnect";                        //设备连接到无线中断指令                      
		Firmware.GET_WDS = GlobalConsts.HTTP_URL +"/goform/getWdsStatus";                         //获得设备的wds连接状态                       
		Firmware.EXIT_WDS = GlobalConsts.HTTP_URL +"/goform/exitWdsMode";                         //从连接已断开状态设备supmon发送                
		Firmware.SET_DATE_TIME = GlobalConsts.HTTP_URL +"/goform/setDateTime";                    //设置设备时间                               
		Firmware.FILELIST_UPDATE = GlobalConsts.HTTP_URL +"/goform/filelistUpdate";               //目录列表更新通知指令                        
		Firmware.TURN_OFF_POWER = GlobalConsts.HTTP_URL +"/goform/turnOffPower";                  //关闭系统电源指令                            
		Firmware.GET_AUTO_POWER_OFF_TIME = GlobalConsts.HTTP_URL +"/goform/getAutoPowerOffTime";  //获得自动休眠时间                            
		Firmware.SET_AUTO_POWER_OFF_TIME = GlobalConsts.HTTP_URL +"/goform/setAutoPowerOffTime";  //设置自动休眠时间                            
		Firmware.GET_ETH_STATUS = GlobalConsts.HTTP_URL +"/goform/getEth1Status";                 //获得以太网网卡eth1的状态                    
		Firmware.TURN_ON_NAS = GlobalConsts.HTTP_URL +"/goform/turnOnNas";                    //启动NAS功能                                
		Firmware.TURN_OFF_NAS = GlobalConsts.HTTP_URL +"/goform/turnOffNas";                  //NAS下线                                    
		// GET_NAS_STATUS is the last endpoint Firmware declares, so after this line every Firmware
		// field matches the new host.
		Firmware.GET_NAS_STATUS = GlobalConsts.HTTP_URL +"/goform/getNasStatus";
		
	}
	
	/**
	 * A static final constant is inlined by the compiler into the code that reads it, so changing
	 * it requires recompiling those callers.
	 */
	public static class Config {
		public static final boolean DEBUG = true;
	}
	
	/**
	 * Position values, with MY_DEVICE_INDEX at 0 and WIRELESS_DISK_INDEX at 1.
	 * DEFAULT_OFFSCREEN_PAGES is a count, not an index.
	 */
	public static class Tab {
		public final static int WIRELESS_DISK_INDEX = 1;
		public final static int MY_DEVICE_INDEX = 0;
		public static final int DEFAULT_OFFSCREEN_PAGES = 2;
	}
	
	/**
	 * Plain int codes 0 and 1, so callers compare against these values rather than a type.
	 */
	public static class WorkMode {
		public final static int WIRELESS_MODE = 0;
		public final static int PC_MODE = 1;
	}
	
	public static class Path {
		/**
		 * File.separator is "/" on Android, so SDCARD_PATH evaluates to /sdcard.
		 */
		public final static String ROOT_PATH = File.separator;
		public final static String SDCARD_PATH = ROOT_PATH + "sdcard";
	}
	
	/**
	 * Default share credentials as plain constants. They do not depend on HOSTNAME and are not
	 * touched by initIP.
	 */
	public static class SMB {
		public final static String DEFAULT_USERNAME = "admin";
		public final static String DEFAULT_PASSWORD = "admin";
	}
	
	public static class Server {
		public final static String APK_URL = "";
		public final static String FIRMWARE_URL = "";
	}
	
	/**
	 * Cipher codes 0, 1 and 2 for no password, WPA and WEP. Callers pass these ints rather than an
	 * enum, so a new value must not reuse these numbers.
	 */
	public static class Wifi {
		public static final int WIFICIPHER_NOPASSWORD = 0;
		public static final int WIFICIPHER_WPA = 1;
		public static final int WIFICIPHER_WEP = 2;
	}
	
	/**
	 * Fixed values for UDP broadcast use, with two distinct ports. None of them depend on
	 * HOSTNAME, so initIP leaves them alone.
	 */
	public static class Broadcast {
		public static final int TIMEOUT = 5000;
		public static final int TARGET_PORT = 9083;
		public static final int SOURCE_PORT = 9999;
		
		public static final String UDP_TAG = "www.mobilecloud.com";
		public static final int UDP_ID = 10;
	}
	
	/**
	 * SMB share locations on the device. The initializers run when the class is first touched,
	 * using HOSTNAME and PORT at that moment. init then overwrites all three, so after any initIP
	 * they follow the latest ip.
	 */
	public static class SmbPath {
		
		/**
		 * Private, and read only through getCameraPath, which appends localized folder names.
		 */
		private static String SMB_CAMERA_PATH = "smb://" + HOSTNAME + PORT + "/public/";
		public static String SMB_CONTACTS_PATH = "smb://" + HOSTNAME + PORT + "/public/.backup/.contacts/";
		public static String SMB_CALENDAR_EVENTS_PATH = "smb://" + HOSTNAME + PORT + "/public/.backup/.events/";
		
		public static void init(String ip){
			MyLog.v(TAG, "init SMB ip: " + ip);
			SMB_CAMERA_PATH = "smb://" + ip + PORT + "/public/";
			SMB_CONTACTS_PATH = "smb://" + ip + PORT + "/public/.backup/.contacts/";
			SMB_CALENDAR_EVENTS_PATH = "smb://" + ip + PORT + "/public/.backup/.events/";
		}
		
		public static String getCameraPath(Context context) {
			return new StringBuffer().append(SMB_CAMERA_PATH)
									.append(context.getString(R.string.naming_backup))
									.append("/")
									.append(context.getString(R.string.naming_album))
									.append("/")
									.append(context.getString(R.string.naming_camera))
									.append("/")
									.toString();
		}
		
	}

	
	/**
	 * Download-task endpoints. Like Firmware, their initializers capture HTTP_URL at class load,
	 * and init must run after HTTP_URL changes.
	 */
	public static class Download{
		
		public static String ADD_DOWNLOAD_URL = GlobalConsts.HTTP_URL +"/goform/fileDownLoad";
		public static String LIST_DOWNLOAD_URL = GlobalConsts.HTTP_URL +"/goform/fileDownLoadList";
		public static String OPERATION_DOWNLOAD_URL = GlobalConsts.HTTP_URL +"/goform/fileDownLoadOperation";
		
		
		
		/**
		 * Takes no argument and reads GlobalConsts.HTTP_URL, which is why initIP sets HTTP_URL
		 * first.
		 */
		public static void init(){
			ADD_DOWNLOAD_URL = GlobalConsts.HTTP_URL +"/goform/fileDownLoad";
			LIST_DOWNLOAD_URL = GlobalConsts.HTTP_URL +"/goform/fileDownLoadList";
			OPERATION_DOWNLOAD_URL = GlobalConsts.HTTP_URL +"/goform/fileDownLoadOperation";
		}
    }
	/**
	 * Device HTTP API endpoints under /goform/, plus the update share path. They are non-final so
	 * initIP can rewrite them, and the same suffixes appear both here and in initIP, so the two
	 * must stay identical.
	 */
	public static class Firmware{ 
		
		public static String UPDATE_PATH = "smb://" + HOSTNAME + "/public/.update/";

		/** 获得设备SD卡状态 */
		public static String GET_CARD_URL = GlobalConsts.HTTP_URL +"/goform/getCardStatus";
		
		/** 设置设备工作模式设置 */
		public static String SET_CARDWORK_URL = GlobalConsts.HTTP_URL +"/goform/setStorageMode";
		
		/** 获得SD卡工作模式设置 */
		public static String GET_CARDWORK_MODE_URL = GlobalConsts.HTTP_URL +"/goform/getStorageMode";
		
		/** 获得SSID,返回设备网络名称 */
		public static String GET_SSID_URL = GlobalConsts.HTTP_URL +"/goform/getSSID";
		
		/** 设置设备网络名称 */
		public static String SET_SSID_URL = GlobalConsts.HTTP_URL +"/goform/setSSID";
		
		/** 获得设备产品信息 */
		public static String GET_PRODUCT_INFO_URL = GlobalConsts.HTTP_URL +"/goform/getDeviceInfo";
		
		/** 获得设备MAC地址 */
		public static String GET_DEVICE_MAC_URL = GlobalConsts.HTTP_URL +"/goform/getDeviceMacAddress";
		
		/** 获得移动存储挂在状态 */
		public static String GET_MOUTS_URL = GlobalConsts.HTTP_URL +"/goform/getMountStatus";
		
		/** 获得AP列表 */
		public static String GET_AP_LIST_URL = GlobalConsts.HTTP_URL +"/goform/getApList";
		
		/** 获得设备wifi的MAC地址 */
		public static String GET_MAC_URL = GlobalConsts.HTTP_URL +"/goform/getLocalWifiMacAddress";
		
		/** 获得设备电池信息 */
		public static String GET_BATT_URL = GlobalConsts.HTTP_URL +"/goform/getBattery";
		
		/** 获得设备的wifi密钥 */
		public static String GET_WIFIKEY_URL = GlobalConsts.HTTP_URL +"/goform/getWifiKey";
		
		/** 设置设备的wifi密钥 */
		public static String SET_WIFIKEY_URL = GlobalConsts.HTTP_URL +"/goform/setWifiKey";
		
		/** 设置设备的wifi密钥和设备名称 */
		public static String SET_WIFIKEY_SSID_URL = GlobalConsts.HTTP_URL +"/goform/setWifiKeyAndSSID";
		
		/** 获得设备闪存的大小 */
		public static String GET_FLASH_SIZE_URL = GlobalConsts.HTTP_URL +"/goform/getStorageSize";
		
		/** 获取设备存储信息 */
		public static String GET_STORAGE_INFO_URL = GlobalConsts.HTTP_URL +"/goform/getStorageInfo";
		
		/** 设备固件升级 */
		public static String UP_FIRM_WARE_URL = GlobalConsts.HTTP_URL +"/goform/upGradefirmware";
		
		/** 设置设备USB充电电流 */
		public static String SET_CHARG_CURRENT = GlobalConsts.HTTP_URL +"/goform/setChargCurrent";
		
		/** 获得设备USB充电电流 */
		public static String GET_CHARG_CURRENT = GlobalConsts.HTTP_URL +"/goform/getChargCurrent";
		
		/** 设备连接到无线中断指令 */
		public static String SET_WDS = GlobalConsts.HTTP_URL +"/goform/setWdsConnect";
		
		/** 获得设备的wds连接状态 */
		public static String GET_WDS = GlobalConsts.HTTP_URL +"/goform/getWdsStatus";
		
		/** 从连接已断开状态设备supmon发送 */
		public static String EXIT_WDS = GlobalConsts.HTTP_URL +"/goform/exitWdsMode";
		
		/** 设置设备时间 */
		public static String SET_DATE_TIME = GlobalConsts.HTTP_URL +"/goform/setDateTime";
		
		/** 目录列表更新通知指令 */
		public static String FILELIST_UPDATE = GlobalConsts.HTTP_URL +"/goform/filelistUpdate";
		
		/**关闭系统电源指令*/
		public static String TURN_OFF_POWER = GlobalConsts.HTTP_URL +"/goform/turnOffPower";
		
		/** 获得自动休眠时间  */
		public static String GET_AUTO_POWER_OFF_TIME = GlobalConsts.HTTP_URL +"/goform/getAutoPowerOffTime";
		
		/**设置自动休眠时间  */
		public static String SET_AUTO_POWER_OFF_TIME = GlobalConsts.HTTP_URL +"/goform/setAutoPowerOffTime";
		
		/** 获得以太网网卡eth1的状态 */
		public static String GET_ETH_STATUS = GlobalConsts.HTTP_URL +"/goform/getEth1Status";
		
		/** 启动NAS功能 */
		public static String TURN_ON_NAS = GlobalConsts.HTTP_URL +"/goform/turnOnNas";
		
		/** NAS下线 */
		public static String TURN_OFF_NAS = GlobalConsts.HTTP_URL +"/goform/turnOffNas";
		
		/** 查看NAS状态 */
		public static String GET_NAS_STATUS = GlobalConsts.HTTP_URL +"/goform/getNasStatus";

		
	}
	
	/**
	 * Keys for Intent extras. IMAGES carries the image path list that ImageGridActivity reads and
	 * passes on to ImagePagerActivity.
	 */
	public static class Extra {
		public final static String WEB_CONTENT= "com.metaarchit.yp.WebContent";
		public final static String WEB_TITLE= "com.metaarchit.yp.WebTitle";
		public final static String WEB_URL= "com.metaarchit.yp.WebUrl";
		public final static String WEB_JS_ENABLED = "com.metaarchit.yp.WebJavaScriptEnabled";
		public final static String SUBTITLE_FILE ="mc_subtitle_file";
		public final static String IMAGES = "mc_image_list";
		public final static String AUDIOS = "mc_audio_list";
		public final static String FILE_CATEGORY = "FileCategory";
		
	}
	
}
