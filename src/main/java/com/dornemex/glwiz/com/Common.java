/*
 * Holds process-wide mutable static settings, such as playback state, app identity, ad unit and
 * timing values, server address lists and storage file names, plus helper routines that use them
 * or read the device. addAPIKeys stamps credentials, the action and app details onto a caller's
 * JSON object. The device helpers combine build constants with a MAC address taken from eth0, or
 * from Wi-Fi when eth0 yields nothing. The time, MAC and file helpers catch their own failures and
 * return zero or empty values instead of throwing.
 */
package com.dornemex.glwiz.com;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Common {
	public enum PlaybackState{
		STOPPED,
		PAUSED,
		PLAYING
	}
	
	/**
	 * Null until some code assigns it, since static reference fields start out null.
	 */
	public static PlaybackState mPlaybackState;
	public static int applicationType = 5;
	public static int deviceType = 5;
	public static String appVersion = "6.6";
	public static String pk = "";
	public static String ps = "";
	public static String appName = "GLWizAndroidMobile";
	public static int glAdPriority = 1;
	public static int googleAdPriority = 2;
	public static Boolean isPlaybackPaused = false;
	public static JSONObject deviceJSON = new JSONObject();
	
	//Ad options
	public static int useDFPBanner = 0;
	public static int useDFPInterstitial = 0;
	public static int useDFPVideo = 0;
	
	public static int interstitialSkip = 10;
	public static int interstitialSkipSeconds = 180;
	
	public static int prerollSkip = 10;
	public static int prerollSkipSeconds = 180;
	public static int midrollSkipSeconds = 900;
	public static int midrollSkipSecondsMovies = 900;
	
	public static int useVODFormula = 1;
	public static double vodYIntercept = 1.6;
	public static double vodYSlope = 0.06;
	
	public static String BannerAdID = "ca-app-pub-0000000000000000/0000000000";
	public static String InterstitialAdID = "ca-app-pub-0000000000000000/0000000000";
	public static String AdSenseURL = "https://googleads.g.doubleclick.net/pagead/ads?ad_type=video&client=ca-video-pub-0000000000000000&description_url=http%3A%2F%2Fmedia.example&videoad_start_delay=0&hl=en";
	
	public static String BannerAdIDDFP = "/00000000/Android_Banner";
	public static String InterstitialAdIDDFP = "/00000000/Mobile_Interstitial_dfp";
	public static String AdSenseURLDFP = "https://pubads.g.doubleclick.net/gampad/ads?sz=640x480&iu=/00000000/Android_Preroll&impl=s&gdfp_req=1&env=vp&output=vast&unviewed_position_start=1&url=http%3A%2F%2Fmedia.example&description_url=http%3A%2F%2Fmedia.example&correlator=[crltr]";
	public static String MidRollURLDFP = "https://pubads.g.doubleclick.net/gampad/ads?sz=640x480&iu=/00000000/Android_Midroll&impl=s&gdfp_req=1&env=vp&output=vast&unviewed_position_start=1&url=http%3A%2F%2Fmedia.example&description_url=http%3A%2F%2Fmedia.example&correlator=[crltr]";
	public static String adReplacementDFP = "https://pubads.g.doubleclick.net/gampad/live/ads?sz=640x480&iu=/00000000/Android_AdReplacement&impl=s&gdfp_req=1&env=vp&output=vast&unviewed_position_start=1&url=http%3A%2F%2Fmedia.example&description_url=http%3A%2F%2Fmedia.example&correlator=[crltr]";
	
	public static int bannerDuration = 20;
	public static int bannerInterval = 60;
	
	public static int skipConstant = 3000;
	public static int skipVariable = 900;
	
	public static String vodPreroll = "";
	public static String livePreroll = "";
	public static String vodMidroll = "";
	public static String midrollDefault = "";
	
	public static String shouldSkipFirstPreroll = "NO";
	public static double videoPrerollRatio = 0.8;
	
	public static String[] arIPs = {
		"https://www.media-one.example",
		"https://203.0.113.1",
		"https://203.0.113.2",
		"https://203.0.113.3",
		"https://203.0.113.4",
		"10"
	};
	
	
	public static String[] arIPStatus = {
		"yes",
		"yes",
		"yes",
		"yes",
		"yes"
	};
	
	public static String filePass = "mfpsystem";
	public static String fileKey = "mfksystem";
	public static String fileMac = "mfmacsystem";
	public static String fileSerial = "mfserialsystem";
	public static String fileDev = "mfdevsystem";
	public static String fileIPs = "fileips";
	public static String fileIPStatus = "fileipstatus";
	
	////Utility functions ////////////////////////////////////////////
	public static JSONObject addAPIKeys(JSONObject oJSON, String strAction ){
		// Puts the keys into the caller's object in place and returns that same object, so the
		// result can be passed straight on; a JSONException is only printed, keeping whatever keys
		// were put before it.
		try {
			oJSON.put("APIKey", pk);
			oJSON.put("APIPassword", ps);
			oJSON.put("action", strAction);
			
			//Extra application details
			oJSON.put("appVersion", Common.appVersion);
			oJSON.put("deviceType", Common.deviceType);
			oJSON.put("appName", Common.appName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return oJSON;
	}
	
	/**
	 * Returns the default zone's offset from UTC in seconds at the current instant, daylight
	 * saving included; for example a zone at UTC+5:30 gives 19800000 ms, divided to 19800. Any
	 * exception leaves 0.
	 */
	public static int getTimeZoneOffset(){
		int todiff = 0;
		try{
	    	TimeZone tz = TimeZone.getDefault();
	    	Date now = Calendar.getInstance().getTime();
	    	todiff = tz.getOffset(now.getTime()) / 1000;
		}catch(Exception e){
			e.printStackTrace();
		}
		return todiff;
	}
	
	//It will return the singleton instance.
   public static Common getInstance() {
       // The single instance is built eagerly by the static initializer below, and the private
       // constructor blocks any other.
       return instance;
   }
 
   //Cannot be instantiated. We will use a private constructor.
   private Common() { }
   private static Common instance = new Common();
   
   /**
    * Builds 20 characters, each drawn uniformly from codes 32 through 127 inclusive, since
    * nextInt(96) yields 0 to 95; a fresh Random is made on every call.
    */
   public static String getRandomString(){
       Random generator = new Random();
       StringBuilder randomStringBuilder = new StringBuilder();
      
       for(int i = 0; i < 20; i++){
    	   char tempChar = (char) (generator.nextInt(96) + 32);
           randomStringBuilder.append(tempChar);
       }
       return randomStringBuilder.toString();
   }
   
   /** Devices data */
   public static deviceProperties getDeviceProperties(Context oContext){
		// deviceInfo joins brand, device, hardware and SDK level with hyphens, in the form
		// brand-device-hardware-sdk.
		deviceProperties oProperties=new deviceProperties();
		oProperties.deviceFirmware=Build.VERSION.RELEASE;
		oProperties.deviceInfo=Build.BRAND+"-"+Build.DEVICE+"-"+Build.HARDWARE+"-"+Build.VERSION.SDK;
		oProperties.deviceModel=Build.MODEL;
		oProperties.macAddress=getMac(oContext);
		oProperties.serialNumber=getSerialNumber(oContext);
		return oProperties;
	}
	
	public static String getSerialNumber(Context oContext){
		String strSerialNumber=Build.SERIAL;
		return strSerialNumber;
	}
	
	/**
	 * Prefers the eth0 address from sysfs and uses the Wi-Fi address only when eth0 gives an empty
	 * string; both come back without colons, and each lookup swallows its own errors, so the
	 * result is empty when neither works.
	 */
	public static String getMac(Context oContext){
		String strEth0 = "";
		try{
			strEth0 = getMacAddr("eth0");
		}catch(Exception e){
		}
		String strWlan0 = "";
		try{
			WifiManager wifiMan = (WifiManager) oContext.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
    
		    // A null service, connection info or address throws here and is swallowed, leaving
		    // strWlan0 empty.
		    strWlan0 = wifiInf.getMacAddress().replaceAll(":", "");
		}catch(Exception e){
			
		}
		
	    String strToRet = strEth0;
	    if(strEth0.isEmpty())
	    	strToRet = strWlan0;
	    
		return strToRet;
	}
	
	private static String getMacAddr(String strETH){
		String strToRet = readSysFile("/sys/class/net/"+strETH+"/address");
		return strToRet;
	}
	
	/**
	 * Reads the whole file in chunks of up to 1024 characters, then strips every colon and
	 * newline, so a file holding aa:bb:cc:dd:ee:ff and a newline yields aabbccddeeff. A missing
	 * file or read error returns an empty string.
	 */
	public static String readSysFile(String strFolder){
		StringBuffer fileData = new StringBuffer(1000);
		String strToRet = "";
		try{ 
			BufferedReader reader = new BufferedReader(new FileReader(strFolder));
			char[] buf = new char[1024]; 
			int numRead=0;
			while((numRead=reader.read(buf)) != -1){
				String readData = String.valueOf(buf, 0, numRead);
				fileData.append(readData);
			}
			reader.close(); 
			strToRet = fileData.toString().replace(":", "").replace("\n", "");
		}catch(FileNotFoundException e){
			
		}catch(IOException e){
			
		}
		return strToRet;
	}
   
}
