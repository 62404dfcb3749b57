/*
 * Stores and reads the app's settings as string key/value pairs through DatabaseManager, with a
 * process-wide in-memory cache in front of it. Typed getters turn the stored strings into
 * booleans, ints and defaults, and setters encode values back to strings. Every read goes through
 * getSetting and every write through saveSetting, which updates both the database and the cache.
 * Several getters pick an internal or external value from SmartHomeUtils.isOnHomeNetwork, so their
 * result follows the last network update made there.
 */
package tr.bradetec.smarthome;

import android.content.Context;

import java.util.HashMap;

import tr.bradetec.smarthome.database.DatabaseManager;
import tr.bradetec.smarthome.sip.SipManager;

public class AppSettings {
	
	/**
	 * Shared by all callers for the life of the process. It holds null for keys that were read but
	 * missing in the database, so a value written to the database by other code stays hidden until
	 * clearCache runs.
	 */
	private static HashMap<String,String> cache=new HashMap<String,String>();
	
	public static String getAlarmPassword(Context c){
			
		String ret=getSetting(c,"alarm_pwd");
		
		// A missing value and an empty one both fall back to the fixed default, so storing ""
		// through setAlarmPassword also yields the default.
		if (ret == null || ret.isEmpty())
			ret="1234";
		
		return ret;
	}

	public static boolean isUseLocalIp(Context c) {
		String v=getSetting(c,"USE_LOCAL_IP");
		// Only "1" or "true" in any case count as on; a missing value or any other text is off.
		// The next two flags use the same rule.
		return (v!=null && (v.equals("1") || v.equalsIgnoreCase("true")));
	}

	public static boolean isUseMultitek(Context c) {
		String v=getSetting(c,"USE_MULTITEK");
		return (v!=null && (v.equals("1") || v.equalsIgnoreCase("true")));
	}
	
	public static boolean isPreventSleep(Context c) {
		String v=getSetting(c,"prevent_sleep");
		return (v!=null && (v.equals("1") || v.equalsIgnoreCase("true")));
	}
	
	public static boolean isStartAppOnBoot(Context c) {
		String v=getSetting(c,"start_app_on_boot");
		// start_app_on_boot holds the three states written by setStartAppOnBoot: "0" off, "1"
		// start, "2" start in full mode. Both "1" and "2" mean the app starts on boot.
		return (v!=null && (v.equals("1") || v.equals("2")));
	}

	public static boolean isStartAppOnBootFull(Context c) {
		String v=getSetting(c,"start_app_on_boot");
		return (v!=null && v.equals("2"));
	}

	public static boolean isSipAutoSendVideo(Context c) {
		// Defaults to on: only an explicit "0" or "false" turns it off, so a missing key means
		// video is sent.
		boolean ret=true;
		String v=getSetting(c,"sip_auto_send_video");
		if (v!=null && (v.equals("0") || v.equalsIgnoreCase("false"))) {
			ret=false;
		}

		return ret;
	}

	public static String getReceptionSipId(Context c) {
		return getSetting(c,"reception_sip_id");
	}

	public static String getHomeWifiSsid(Context c) {
		String ret=getSetting(c,"home_wifi_ssid");
		if (ret==null) {
			ret="";
		}		
		return ret;
	}
	
	public static void clearCache() {
		cache.clear();
	}

	public static void setHomeWifiSsid(Context c,String value) {
		saveSetting(c,"home_wifi_ssid", value);		
	}
	
	private static void saveSetting(Context c,String key, String value) {
		// The database is written first and the cache second, so the next getSetting returns the
		// new value without a database read.
		DatabaseManager dbMgr = new DatabaseManager(c);
		dbMgr.setParam(key, value);
		cache.put(key, value);
	}
	
	public static void setUseLocalIp(Context c,boolean value) {
		saveSetting(c,"USE_LOCAL_IP",value ? "1" : "0");
	}

	public static void setStartAppOnBoot(Context c,boolean value,boolean full) {
		saveSetting(c,"start_app_on_boot",(value ? (full ? "2" : "1") : "0"));
	}

	public static String getSipPrivateId(Context c) {
		return getSetting(c,"sip_private_id");	
	}
	
	public static void setSipPrivateId(Context c,String id) {
		saveSetting(c,"sip_private_id", id);	
	}
	
	public static void setUseMultitek(Context c,boolean value) {
		saveSetting(c,"USE_MULTITEK",value ? "1" : "0");
	}
	
	public static String getSipUri(Context c) {
		String ret="";
		String sipId=getSipPrivateId(c);
		String realm=getSipRealm(c);
		// Returns "" unless both parts are set; for example, id "100" with realm "home" gives
		// "sip:100@home". The realm is the internal or external one, depending on the home network
		// flag.
		if (sipId!=null && realm !=null) {
			ret="sip:" + sipId + "@" + realm;
		}
		
		return ret;
	}
	
	public static void setSipPassword(Context c,String password) {
		saveSetting(c,"sip_password", password);	
	}
	
	public static void setPreventSleep(Context c,boolean value) {
		saveSetting(c,"prevent_sleep",value ? "1" : "0");
	}

	public static String getSipPassword(Context c) {
		String ret=getSetting(c,"sip_password");
		
		if (ret == null)
			ret="";
		
		return ret;
	}	
	
	public static void setSipRealmInternal(Context c,String value) {
		saveSetting(c,"sip_realm_internal", value);		
	}

	public static void setSipAutoSendVideo(Context c,boolean value) {
		saveSetting(c,"sip_auto_send_video",value ? "1" : "0");
		// Besides storing the flag, passes the new value to the SipManager singleton.
		SipManager.getInstance().setAutostartVideo(value);
	}
	
	public static String getSipRealmInternal(Context c) {
		return getSetting(c,"sip_realm_internal");	
	}
	
	public static void setSipRealmExternal(Context c,String value) {
		saveSetting(c,"sip_realm_external", value);		
	}

	public static String getSipRealmExternal(Context c) {
		return getSetting(c,"sip_realm_external");	
	}
	
	public static void setIntercomSipId(Context c,String id) {
		saveSetting(c,"intercom_sip_id", id);	
	}
	
	public static String getSipRealm(Context c) {
		// Chooses the internal realm when SmartHomeUtils reports the home network. That flag is
		// false until SmartHomeUtils.onNetworkChanged has run, so early calls get the external
		// value.
		return (SmartHomeUtils.isOnHomeNetwork() ? getSipRealmInternal(c) : getSipRealmExternal(c));
	}
	
	public static void setIntercomHttpUrlInternal(Context c,String url) {
		saveSetting(c,"intercom_http_url_internal", url);	
	}
	
	public static void setIntercomHttpUrlExternal(Context c,String url) {
		saveSetting(c,"intercom_http_url_external", url);	
	}
	
	public static boolean isLegacyMode(Context c) {
		return false;
	}
	
	public static String getSipRealmCurrent(Context c) {
		return getSipRealm(c);
	}
	
	public static void setIntercomHttpUser(Context c,String user) {
		saveSetting(c,"intercom_http_user", user);	
	}
	
	public static int getSipPort(Context c) {
		return 5060;
	}
	
	public static void setIntercomHttpPassword(Context c,String pwd) {
		saveSetting(c,"intercom_http_password", pwd);	
	}
	
	public static String getIntercomSipId(Context c) {
		return getSetting(c,"intercom_sip_id");
	}
	
	public static void setImServerIpInternal(Context c,String value) {
		saveSetting(c,"im_server_ip_internal", value);		
	}
	
	public static String getIntercomHttpUrlInternal(Context c) {
		return getSetting(c,"intercom_http_url_internal");	
	}

	public static void setImServerIpExternal(Context c,String value) {
		saveSetting(c,"im_server_ip_external", value);		
	}
	
	public static String getIntercomHttpUrlExternal(Context c) {
		return getSetting(c,"intercom_http_url_external");	
	}

	public static void setImServerPortInternal(Context c,String value) {
		saveSetting(c,"im_server_port_internal", value);		
	}	

	public static String getIntercomHttpUrl(Context c) {
		return (SmartHomeUtils.isOnHomeNetwork() ? getIntercomHttpUrlInternal(c) : getIntercomHttpUrlExternal(c));		
	}	
	
	public static void setImServerPortExternal(Context c,String value) {
		saveSetting(c,"im_server_port_external", value);		
	}	
	
	public static String getIntercomHttpUser(Context c) {
		return getSetting(c,"intercom_http_user");
	}
	
	public static void setImLoginName(Context c,String value) {
		saveSetting(c,"im_login_name", value);		
	}	
	
	public static String getIntercomHttpPassword(Context c) {
		return getSetting(c,"intercom_http_password");
	}
	
	public static void setImLoginPassword(Context c,String value) {
		saveSetting(c,"im_login_password", value);		
	}	
	
	public static String getSwitchUrl(Context c) {
		String ret=null;
		
		String intercomHttpUrl=AppSettings.getIntercomHttpUrl(c);
		// Returns null when no intercom URL is set for the current network; otherwise appends the
		// fixed switch-on query path.
		if (intercomHttpUrl != null && !intercomHttpUrl.isEmpty()) {
			ret=intercomHttpUrl+"/api/switch/ctrl?switch=1&action=on";
		}
		
		return ret;
	}

	public static void setAlarmPassword(Context c,String value) {
		saveSetting(c,"alarm_pwd", (value==null ? "" : value));		
	}	

	public static String getRootPassword(Context c){
		return getSetting(c,"root_pwd");
	}

	public static String getImServerIpInternal(Context c) {
		String ret=getSetting(c,"im_server_ip_internal");
		if(ret==null || ret.isEmpty())
			ret="";
		return ret;
	}
	
	public static void setReceptionSipId(Context c,String value) {
		saveSetting(c,"reception_sip_id", value);		
	}	
	
	public static String getImServerIpExternal(Context c) {
		String ret=getSetting(c,"im_server_ip_external");
		if(ret==null || ret.isEmpty())
			ret="";
		return ret;
	}
	
	private static String getSetting(Context c,String key) {
		String ret=null;
		
		// containsKey, not a null check, decides a hit. A key missing in the database is therefore
		// read from it only once and then served as null from the cache.
		if (cache.containsKey(key))
			ret=cache.get(key);
		else {
			DatabaseManager dbMgr = new DatabaseManager(c);
			ret= dbMgr.getParam(key);
			cache.put(key, ret);
		}
				
		return ret;		
	}
	
	public static String getImServerIp(Context c) {
		return (SmartHomeUtils.isOnHomeNetwork() ? getImServerIpInternal(c) : getImServerIpExternal(c));		
	}
	
	public static int getImServerPortInternal(Context c) {
		// Falls back to 1236 when the key is missing or is not an integer; parse errors are
		// swallowed.
		int ret=1236;
		String v=getSetting(c,"im_server_port_internal");
		if (v!=null) {
			try {
				ret = Integer.parseInt(v);
			}
			catch(Exception ex) {}
		}

		return ret;		
	}
	
	public static int getImServerPortExternal(Context c) {
		int ret=1236;
		String v=getSetting(c,"im_server_port_external");
		if (v!=null) {
			try {
				ret = Integer.parseInt(v);
			}
			catch(Exception ex) {}
		}

		return ret;		
	}
	
	public static int getImServerPort(Context c) {
		return (SmartHomeUtils.isOnHomeNetwork() ? getImServerPortInternal(c) : getImServerPortExternal(c));		
	}
	
	public static String getImLoginName(Context c) {
		return getSetting(c,"im_login_name");
	}
	
	public static String getImLoginPassword(Context c) {
		return getSetting(c,"im_login_password");
	}

	public static String getIpCamSnapshotUrl(Context c) {
		String intercomHttpUrl=AppSettings.getIntercomHttpUrl(c);
		String ret=null;
		if (intercomHttpUrl != null && !intercomHttpUrl.isEmpty()) {
			// An optional stored path overrides the default snapshot path. A leading slash is
			// stripped so the join below adds exactly one, e.g. "/cam.jpg" becomes "cam.jpg".
			String cameraUrlPart=getSetting(c,"intercom_ip_cam_url");
			if (cameraUrlPart!=null && !cameraUrlPart.isEmpty()) {
				if (cameraUrlPart.startsWith("/") && cameraUrlPart.length()>1)
					cameraUrlPart=cameraUrlPart.substring(1);
			}
			else {
				// With no stored path, an https base gets the API snapshot path and any other base
				// gets the plain image path.
				if(intercomHttpUrl.contains("https:"))
					cameraUrlPart="api/camera/snapshot?width=640&height=480";
				else
					cameraUrlPart="snapshot/view4.jpg";
			}

			// Joins base and path with one slash: a base ending in "/" is used as is, otherwise
			// "/" is inserted. Base "x/" or "x" with "cam.jpg" both give "x/cam.jpg".
			if (intercomHttpUrl.endsWith("/")) {
				ret=intercomHttpUrl+cameraUrlPart;
			}
			else {
				ret=intercomHttpUrl+"/"+cameraUrlPart;
			}
		}
		
		return ret;
	}
}
