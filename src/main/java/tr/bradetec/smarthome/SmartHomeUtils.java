/*
 * Static helpers shared across the app, the main one being network state. onNetworkChanged
 * recomputes whether the device counts as on the home network, its local IP and a status summary.
 * AppSettings and getPort read that state to choose internal or external addresses. The class also
 * caches the main menu entries from the database for isEntryEnabled, and offers date parsing, size
 * formatting, Wi-Fi list sorting and small view helpers that post work to the UI thread.
 */
package tr.bradetec.smarthome;

import knx.model.FunctionCategory;
import knx.model.GatewayInfo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import tr.bradetec.smarthome.database.DatabaseManager;

public class SmartHomeUtils {
	
	private static final PrefixedLogger log=new PrefixedLogger("MyGlobal");
    
	private static String localIp=null;
	/**
	 * False until updateNetworkState first runs, so until then every caller gets external
	 * addresses and ports.
	 */
	private static boolean onHomeNetwork = false;

	/**
	 * A human-readable summary, rebuilt from scratch on each network update with one line per
	 * fact, and returned by getStatusText.
	 */
	private static String statusText="";
	
	private static List<FunctionCategory> cachedEntries=null;
	
	private static final Locale turkishLocale=new Locale("tr","TR");
	
	public static String getLocalIp() {
		return localIp;
	}
	
	public static String formatSize(long bytes) {
		String ret="";
		if(bytes<1024) {
			ret = bytes + "bytes";
		}
		else if (bytes < 1048576){
			 // Uses binary units: 1536 bytes gives 1536/1024 = 1.5, so "1.5 KB". Below 1024 the
			 // result has no space, e.g. "512bytes". String.format uses the default locale, so the
			 // decimal separator may be a comma.
			 ret = String.format("%.1f KB" ,bytes / 1024f);
		}
		else if (bytes < 1073741824){
			ret = String.format("%.1f MB" ,bytes / 1048576f);
		}
		else {
			ret = String.format("%.1f GB" ,bytes / 1073741824f);
		}
		
		return ret;
	}
	
	public static String getLocalOrExternalValue(GatewayInfo info) {
		if (info==null) return null;
		if (onHomeNetwork) return info.getIpAddress("LOCAL"); 
		return info.getIpAddress("EXTERNAL");		
	}
	
	public static Date parseDate(String dateStr) {
		// Missing or unparsable input returns this earliest representable Date, so the result is
		// never null.
		Date ret=new Date(Long.MIN_VALUE);
		if (dateStr!=null) {
			String pattern="yyyy-MM-dd HH:mm:ss";
			// The pattern is chosen by length: 5 → "HH:mm" (e.g. "08:30"), 8 → "HH:mm:ss", 13 →
			// date plus hour, 16 → date plus minutes, and any other length the full 19-character
			// form. SimpleDateFormat uses the default locale and time zone.
			if (dateStr.length()==5)
				pattern="HH:mm";
			else if(dateStr.length()==8)
				pattern="HH:mm:ss";
			else if(dateStr.length()==13)
				pattern="yyyy-MM-dd HH";
			else if(dateStr.length()==16)
				pattern="yyyy-MM-dd HH:mm";
			try {
				ret = new SimpleDateFormat(pattern).parse(dateStr);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
    	
    	return ret;
	}

	public static Date parseDateWithFormat(String dateStr, String pattern) {
		Date ret=new Date(Long.MIN_VALUE);
		if (dateStr!=null) {

			try {
				ret = new SimpleDateFormat(pattern).parse(dateStr);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		return ret;
	}
	public static void onNetworkChanged(Context context) {
		log.info("network state changed");
		
		updateNetworkState(context);
	}

	public static void savePhoto(Context context,Bitmap bitmap,String filename){
		try{
			ByteArrayOutputStream stream = new ByteArrayOutputStream();

			// The quality value is ignored for lossless PNG. The bytes kept in stream are what is
			// written to the file.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

			byte[] resizedBuffer=stream.toByteArray();
			// The PNG is decoded back only to log its dimensions next to the original's.
			Bitmap resizedBitmap=BitmapFactory.decodeStream(new ByteArrayInputStream(resizedBuffer));

			log.debug("Original   dimensions:"+bitmap.getWidth()+" "+bitmap.getHeight());
			log.debug("Compressed dimensions:"+resizedBitmap.getWidth()+" "+resizedBitmap.getHeight());

			// MODE_PRIVATE replaces any existing file of that name in the app's private storage.
			// Any failure, including one from decoding, is logged and not rethrown.
			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);

			stream.writeTo(fos);
			stream.close();
			fos.close();
		}
		catch(Exception ex){
			log.logExceptionDetails("SavePhoto e",ex,true);
		}

	}
	
	public static void refreshStatusView(Context c,TextView statusView) {
	}
	
	private static void loadEntries(Context context,boolean refresh) {
		// Reads the menu list from the database only on the first call, after resetEntries, or
		// when refresh is true; later calls reuse the cached list.
		if (cachedEntries == null || refresh) {
			
			DatabaseManager dbMgr=new DatabaseManager(context);
			cachedEntries=dbMgr.getMainMenus();
		}
	}
	
	public static void addPressEffect(View v) {
		
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				Drawable background = view.getBackground();
				// A Button with no background gets the effect on its top compound drawable, or
				// else on its bottom one; getCompoundDrawables returns left, top, right, bottom.
				if (background==null && view instanceof Button) {
					Drawable[] compoundDrawables = ((Button)view).getCompoundDrawables();
					if (compoundDrawables[1] != null) {
				        background = compoundDrawables[1];			
					}
					else if (compoundDrawables[3] != null) {
				        background = compoundDrawables[3];			
					}
				}
				switch (event.getAction()) {
			    case MotionEvent.ACTION_DOWN: {
    			    if (background != null) {
    			        // Tints the drawable on press and clears the tint on release or cancel,
    			        // invalidating the view each time so it redraws.
    			        background.setColorFilter(0xe0f47521, PorterDuff.Mode.SRC_ATOP);
    			        view.invalidate();
    			    }
			        break;
			    }
			    case MotionEvent.ACTION_CANCEL:
			    case MotionEvent.ACTION_UP: {
    			    if (background != null) {
			            background.clearColorFilter();
			            view.invalidate();
			        }
			    break;
			    }
				}
				// Returning false leaves the event unconsumed, so the view's normal click and
				// press handling still runs.
				return false;
			}
		});
	}
	public static void postVisibility(final View v,final int visibility) {
		// Posting to the view's queue runs the change on the UI thread, so these helpers may be
		// called from background threads.
		v.post(new Runnable() {
        	public void run() { v.setVisibility(visibility); } 
        });		
	}
	
	public static void postTextAndColor(final TextView v,final String text,final int color) {
		v.post(new Runnable() {
        	public void run() { 
        		v.setText(text);
        		v.setTextColor(color);
        		} 
        });
	}
	public static boolean isEntryEnabled(Context context,String entryName) {
		loadEntries(context,false);
		if (cachedEntries!=null)
			for (FunctionCategory fc:cachedEntries) {
				// Uses the first entry with that name, which counts as enabled only when its count
				// is exactly 1. An unknown name or a missing list gives false.
				if (fc.getName().equals(entryName))
					return fc.getCount() == 1;
			}
		
		return false;
	}
	
	public static String[] getSortedWifiSsids(Context context,final List<String> ssids) {
	    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	    List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
	    String[] ret=null;
	    if (configs!=null && configs.size()!=0) {
	    	Collections.sort(configs, new Comparator<WifiConfiguration>() {
				
	    		private boolean isInSsids(String config) {
	    			// Configured SSIDs are stored in quotes, so the quotes are stripped before
	    			// matching the plain names in ssids.
	    			return (ssids!=null && ssids.contains(config.replace("\"","")));
	    		}
	    		
	    		// Returns -1 when only c1 is listed, 1 when only c2 is, 2 when both are and 0 when
	    		// neither is. Both 2 and 0 mean the same group and fall through to status and
	    		// name.
	    		private int homeRank(WifiConfiguration c1,WifiConfiguration c2) {
	    			int ret=0;
	    			if(!isInSsids(c1.SSID) && isInSsids(c2.SSID))
	    				ret=1;
	    			else if(isInSsids(c1.SSID) && !isInSsids(c2.SSID))
	    				ret=-1;
	    			else if(isInSsids(c1.SSID) && isInSsids(c2.SSID))
	    				ret=2;
	    			
	    			return ret;	    			
	    		}
	    		private int compareConfigurations(WifiConfiguration c1, WifiConfiguration c2) {
	    			int homeRank=homeRank(c1,c2);
	    			int ret=homeRank;
			    	if (homeRank==0 || homeRank==2) {
		    			// Within a group, differing statuses put c1 first when c2 is disabled or
		    			// c1 is the current network, and c2 first otherwise. Equal statuses sort
		    			// by SSID ignoring case. For example, a listed "Home" sorts before an
		    			// unlisted "Cafe".
		    			if (c1.status != c2.status) {
		    				if (c2.status==WifiConfiguration.Status.DISABLED)
		    					ret = -1;
		    				else if (c1.status ==WifiConfiguration.Status.CURRENT)
		    					ret = -1;
		    				else
		    					ret = 1;
			    		} else {
			    			if (homeRank==0 || homeRank==2) {
			    				ret = c1.SSID.compareToIgnoreCase(c2.SSID);
			    			}
			    		}
			    	}
			    	else {
			    		ret=homeRank;
			    	}
					
					return ret;
	    		}

				@Override
				public int compare(WifiConfiguration object1, WifiConfiguration object2) {
					return compareConfigurations(object1,object2);
				}
			});

	    	// Returns plain SSIDs in the sorted order, or an empty array when no networks are
	    	// configured or the list is unavailable.
	    	ret=new String[configs.size()];
	    	for (int i=0;i<configs.size();i++) {
	    		ret[i]=configs.get(i).SSID.replace("\"", "");
	    	}
	    }
	    else {
	    	ret=new String[0];
	    }
	   
		return ret;
	}

	public static int getPort(GatewayInfo info) {
		// 0 means no port; it is returned for null info or for a port string that is not an
		// integer.
		int ret=0;
		
		if (info!=null) {
			try {
				if (onHomeNetwork)
					ret=Integer.parseInt(info.getPort("LOCAL"));
				else
					ret=Integer.parseInt(info.getPort("EXTERNAL"));
			}
			catch(Exception ex) {}
		}
		return ret;
	}	
	
	private static void updateNetworkState(Context context) {
    	 
		// All three values are reset first, so nothing from the previous network survives if a
		// branch below does not set it.
		onHomeNetwork=false;
		localIp=null;
		statusText = "";
		
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mn = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean mobileNetworkConnected = mn != null ? mn .isConnectedOrConnecting() : false;
		if (mn != null) log.debug("mobile network state : " + mn .getState());
		NetworkInfo wn = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean wifiNetworkConnected = wn != null ? wn .isConnectedOrConnecting() : false;
		if (wn != null) log.debug("wifi network state : " + wn .getState());
		// Wi-Fi takes precedence over mobile data when both report connected or connecting.
		if (wifiNetworkConnected) {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			log.info("wifi ssid: " + wifiInfo.getSSID());
			statusText+="wifi ssid: "+wifiInfo.getSSID()+"\n";
						
			// The home setting may hold several SSIDs separated by ";", so "Home;Office" matches
			// either name. The connection SSID's quotes are stripped before comparing.
			if (Arrays.asList(AppSettings.getHomeWifiSsid(context).split(";")).contains(wifiInfo.getSSID().replace("\"", ""))) {
				onHomeNetwork = true;
				log.info("home SSID");
			}
			
			int ip = wifiManager.getConnectionInfo().getIpAddress();
			
			// WifiInfo packs the IPv4 address with the first octet in the low byte. On
			// little-endian hosts the bytes are reversed so the array below is in network order.
			if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
				ip = Integer.reverseBytes(ip);
			}
	
			byte[] ipByteArray = BigInteger.valueOf(ip).toByteArray();
	
			try {
				localIp = InetAddress.getByAddress(ipByteArray).getHostAddress();
				log.info("local ip adres: " + localIp);
			} catch (UnknownHostException ex) {
				log.error("Unable to get host address. " + ex.getMessage());
			}
		}
		else if (mobileNetworkConnected) {
			statusText+="3G network\n";
			try {
				interfaces: for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
					NetworkInterface intf = en.nextElement();
				
					// Skips p2p0 and takes the first non-loopback address of 7 to 16 characters.
					// That length range admits dotted IPv4 text (7 to 15 characters) and skips
					// longer IPv6 text; the labelled break stops both loops.
					if (intf.getName() != null && intf.getName().equals("p2p0")) 
						continue; 

					for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						if (!inetAddress.isLoopbackAddress()) {
							
							String hostAdd=inetAddress.getHostAddress();
							if (hostAdd.length()<=16 && hostAdd.length()>=7) {
								localIp=hostAdd; // try to get mobile ip if possible
								log.info("mobile local IP: " + localIp);
								break interfaces;
							}
							else {
								log.warn("hostAdd ignored:"+hostAdd);
								continue;
							}
						}
					}
				}
			
			} catch (SocketException ex) {
				log.error("error obtaining mobile local ip. " + ex.getMessage());
			}
		}
		else {
			statusText+="no network\n";
			log.warn("no network connection");
		}
		if(onHomeNetwork) {
			statusText+="HOME_NETWORK\n";
		}
		else
			statusText+="NOT HOME_NETWORK\n";
		
		if (localIp==null) 
			statusText+="NO IP\n";
		else
			statusText+="local ip "+localIp+"\n";
		
		// USE_LOCAL_IP forces home mode after the status lines are written, so statusText can then
		// read "NOT HOME_NETWORK" followed by "USE_LOCAL_IP".
		if(AppSettings.isUseLocalIp(context)) {
			onHomeNetwork = true;
			statusText+="USE_LOCAL_IP\n";
		}
	}

	public static boolean isOnHomeNetwork() {
		return onHomeNetwork;
	}

	public static boolean openOtherApp(Context context, String packageName) {
		// Returns true only when a launch intent exists and startActivity does not throw;
		// otherwise a toast is shown and false is returned.
		boolean ret=false;
		PackageManager pm = context.getPackageManager();
		try {
		    Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
		    
		    if (launchIntent == null) {
		        Log.e("MyGlobal", "could not found packageName");
		        Toast.makeText(context, "Veltora uygulamasına dönülemedi.",Toast.LENGTH_SHORT).show();
		    }
		    else {
		    	launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		    	context.startActivity(launchIntent);
		    	ret=true;
		    }
		} catch (Exception e) {
		    e.printStackTrace();
	        Toast.makeText(context, "Veltora uygulamasına dönülürken hata oluştu." + e.getMessage(),Toast.LENGTH_SHORT).show();
		}
		
		return ret;
	}

	public static boolean isBlank(String str) {
	    return (str == null || str.isEmpty());
	}
	
	public static String getStatusText() {
		return statusText;
	}

	public static String normalizeText(String s) {
		//Remove extra spaces and make lowercase
	    return s.trim().replaceAll(" +"," ").toLowerCase(turkishLocale);
	}

	public static String getVersion() {
		return "v2.4.0 / 25";
	}

	public static void resetEntries() {
		// The next isEntryEnabled call reloads the entries from the database.
		cachedEntries=null;		
	}
}
