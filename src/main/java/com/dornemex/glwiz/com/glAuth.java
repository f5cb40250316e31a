/*
 * Authenticates the device against a server whose host is picked from a saved list, and passes the
 * results to the page in a WebView through JavaScript-interface methods. startAuth probes hosts
 * one by one, the first host that answers without an Error becomes strURL, and then getAuthKeys,
 * onGetKeys and a checkLogin post lead to startDevice. Each post hands this object to jsonPost,
 * and replies enter onPostSuccess, which sends them to a named page callback or to jsonCallBack.
 * State is shared through static Common fields and small files handled by FileHandler.
 */
package com.dornemex.glwiz.com;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be built with a Context that is a MainActivity, since startDevice and setSubscription cast
 * it to reach setUpAds and oBanner.
 */
public class glAuth implements onPostSuccess {
    /**
     * In test mode the device cache expires after 10 seconds instead of 6 hours, and a successful
     * probe switches strURL to a fixed test address.
     */
    public boolean isInTestMode = false;
    /**
     * When set, startDevice keeps the DFP selectors, ad priorities, midroll skips, VOD formula and
     * skip values at their current Common values instead of taking the server settings.
     */
    public boolean isInTestAdMode = false;

    public WebView oWebView = null;

    /**
     * Current endpoint. tryToTestConnection overwrites it with the probed host plus
     * /getParams.aspx, and a successful probe rewrites that to authMobile.aspx. getAuthKeys,
     * jsonCall and getImgRoot derive their URLs from it by string replacement.
     */
    public String strURL = "https://www.auth-service.example/authMobile.aspx";
    private Context mContext;
    /**
     * The resp object of the started device as JSON text, which getDevice returns to the page; the
     * page can also replace it through setDevice.
     */
    private String strDeviceJSON = "";
    /**
     * Counts getAuthKeys posts; once three are made, getAuthKeys falls back to the stored device.
     * jsonCall resets it to zero.
     */
    private int numberOfTries = 0;

    /**
     * Guards startDevice so settings, ads and the onAuthResult callback run once; setSubscription
     * clears it before authenticating again.
     */
    private boolean isAppStarted = false;

    /**
     * Bound to the main looper in the constructor, so callJS and UI work can be posted from any
     * thread.
     */
    private Handler mHandler;

    private String strCallBack = "glAuth";

    public String strKey = "";
    public String strPW = "";

    /**
     * Hostname-verification retries spent on the current probe index; it is reset whenever the
     * probe moves on or succeeds.
     */
    private int intRetries = 0;

    /**
     * initIPArrays runs here, so saved host lists replace the Common defaults before startAuth
     * probes them.
     */
    glAuth(Context context, WebView webViewParam) {
        mContext = context;
        mHandler = new Handler(mContext.getMainLooper());
        oWebView = webViewParam;
        initIPArrays();

    }

    /**
     * A file is accepted only with exactly six hosts or five statuses; an empty, unreadable or
     * differently sized file leaves Common's arrays as they were. Entries are split on commas
     * only, so values written by saveArrayToFile keep their leading space.
     */
    private void initIPArrays() {
        String strArIPs = getFileContent(Common.fileIPs);
        if (strArIPs.length() > 0) {
            String[] arIPisFile = strArIPs.split(",");
            if (arIPisFile.length == 6) {
                Common.arIPs = arIPisFile;
            }
        }

        String strArIPStatus = getFileContent(Common.fileIPStatus);
        if (strArIPStatus.length() > 0) {
            String[] arIPStatusFile = strArIPStatus.split(",");
            if (arIPStatusFile.length == 5) {
                Common.arIPStatus = arIPStatusFile;
            }
        }
    }

    /**
     * strAction becomes onSuccessJava and decides what jsonCallBack does with the returned APIKey
     * and APIPassword: getAuthKeys goes on to onGetKeys, while getOnlyAuthKeys only stores them.
     * The counter is incremented before the request is built, so a request that fails to build
     * still uses up an attempt.
     */
    public void getAuthKeys(String strAction) {
        try {
            if (numberOfTries < 3) {
                numberOfTries = numberOfTries + 1;
                Log.i("getAuthKeys", strURL + " ------");
                JSONObject oJSON = getDeviceParamsJSON();
                // Removing and then putting replaces whatever action getDeviceParamsJSON set.
                oJSON.remove("action");
                oJSON.put("action", "getKeys");

                int intTimeOut = 10000; //10 Seconds
                // strURL is lower-cased before the replace, so authMobile.aspx in any letter case
                // maps to getparams.aspx; the whole URL, host included, is sent in lower case.
                jsonPostParams oParams = new jsonPostParams(intTimeOut, strURL.toLowerCase().replace("authmobile.aspx", "getparams.aspx"), oJSON, strAction);

                new jsonPost(this).execute(oParams);
            } else {

                // With no attempts left, start from the device record saved on disk, if there is
                // one.
                startAppWithStoredDevice();
            }
        } catch (Exception ex) {

        }

    }

    private void resetIpStatus() {
        // Marks all five hosts as worth trying; saveArrayToFile writes the file copy with
        // comma-space separators.
        String strIpStatus = "yes,yes,yes,yes,yes";
        saveArrayToFile(strIpStatus.split(","), Common.fileIPStatus);
        Common.arIPStatus = strIpStatus.split(",");
    }

    /**
     * Chooses among three ways to start. A recent cached device (saved less than intInterval
     * seconds ago, with deviceID above 100) starts directly. Otherwise the stored token and
     * password are checked with checkTokens, or full device details are posted when none are
     * stored. Example: DevStored 3,600,000 ms before now gives 3600 seconds, which is under 21600,
     * so a device with ID 250 starts from the cache.
     */
    private void onGetKeys() {
        strDeviceJSON = ""; //make sure we reset device JSON on every restart


        int intInterval = 21600; //6 hours in seconds

        if (isInTestMode) {
            intInterval = 10;
        }

        JSONObject jsonDev = new JSONObject(); //Initialize JSONObject So it is declared
        // Stays true on any read or parse failure, such as a missing DevStored or deviceID, so bad
        // cache data leads to a server check.
        boolean shouldReset = true;

        try {
            FileHandler oFile = new FileHandler(Common.fileDev, mContext);
            strDeviceJSON = oFile.read();
            int intSecsFromSave;
            if (strDeviceJSON.length() > 0) {
                //check if the saved time elapsed
                jsonDev = new JSONObject(strDeviceJSON);
                long devMillis = Long.parseLong(jsonDev.getJSONObject("resp").getString("DevStored"));
                // Integer division truncates to whole seconds before rounding.
                intSecsFromSave = Math.round((System.currentTimeMillis() - devMillis) / 1000);
                int intDeviceID = Integer.parseInt(jsonDev.getJSONObject("resp").getJSONObject("devicebox").getString("deviceID"));

                // if no device is set we check with server there may be a new one or we could be in an invalid state

                if (intSecsFromSave < intInterval
                        && intDeviceID > 100) {
                    shouldReset = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (!shouldReset) {
            startDevice(jsonDev);
        } else {

            // Null when either the password file or the token file is empty; setSubscription
            // causes this by clearing the password.
            JSONObject jsonKeys = getJsonKeys();
            if (jsonKeys == null) {
                //Here means initial installation no Keys have been saved save device info and log in
                getDeviceObjectWithDeviceParams();
            } else {
                //here means we will check  on device and theoretically should match one on db
                //however if the mac is changed then we have to re-authenticate.
                jsonKeys = Common.addAPIKeys(jsonKeys, "checkTokens");

                try {
                    jsonKeys.put("gmt", "" + Common.getTimeZoneOffset());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                int intTimeOut = 10000; //10 Seconds
                // Both branches post with onSuccessJava set to checkLogin, so jsonCallBack caches
                // the reply and starts the device.
                jsonPostParams oParams = new jsonPostParams(intTimeOut, strURL, jsonKeys, "checkLogin");
                new jsonPost(this).execute(oParams);
            }


        }
    }

    /**
     * Dispatches on onSuccessJava; the four values are distinct, so at most one branch handles a
     * given reply.
     */
    private void jsonCallBack(jsonPostParams oParams, JSONObject jsonData) {
        String strError;
        // A probe reply counts as success only when it has no Error key: getString then throws,
        // and the catch block takes the success path. An Error key, even one with an empty value,
        // is handled as a failure.
        if (oParams.onSuccessJava == "onTryConnect") {

            try {

                int tryConnectCount = oParams.tryConnectCount;

                strError = jsonData.getString("Error");

                Log.i("onTryConnect", "Attempt: " + tryConnectCount + " Error: " + strError + " -------");
                //Hostname verification errors are retried up to twice before the IP is marked as failed
                if (strError.contains("Hostname") && strError.contains("not verified") && intRetries < 2) {
                    //retry the same IP
                    intRetries = intRetries + 1;
                } else {
                    intRetries = 0;
                    // Marks this host as failed in memory; the status file is rewritten only on a
                    // later success or by resetIpStatus.
                    Common.arIPStatus[tryConnectCount] = "no";
                    tryConnectCount = tryConnectCount + 1;
                }

                // Recurses with the same index after a hostname retry, or with the next index
                // otherwise.
                tryToTestConnection(tryConnectCount);
            } catch (Exception ex) {
                intRetries = 0;
                Log.i("Exception", "Couldn't find error: " + ex.getMessage() + " -----");

                try {

                    int tryConnectCount = oParams.tryConnectCount;
                    //mark Ip status as yes this is what worked
                    Common.arIPStatus[tryConnectCount] = "yes";


                    Log.i("valid data: ", jsonData.toString() + " ------");

                    JSONArray jsonURLs = jsonData.getJSONArray("resp");

                    // A six-entry resp replaces the host list and marks every host usable again.
                    // Any other length keeps the current list and statuses, which are still saved
                    // below.
                    if (jsonURLs.length() == 6) {
                        int i = 0;
                        for (i = 0; i < 6; i++) {
                            Common.arIPs[i] = jsonURLs.getString(i);
                        }
                        // resetIpStatus overwrites the yes just set for this index with all yes
                        // values, so the status saved next is all yes.
                        resetIpStatus();
                    }
                    //store the IP lists
                    saveArrayToFile(Common.arIPs, Common.fileIPs);
                    saveArrayToFile(Common.arIPStatus, Common.fileIPStatus);
                } catch (Exception ex1) {
                    Log.i("array", "------ parse error: " + ex1.getMessage());
                }

                // now store this IP and try to get keys
                if (isInTestMode) {
                    strURL = "https://172.25.250.159/samsungssl/authMobile.aspx";
                } else {
                    // Reverses the getParams.aspx suffix set by tryToTestConnection, so strURL now
                    // names the auth endpoint on the host that answered.
                    strURL = strURL.replace("getParams.aspx", "authMobile.aspx");
                }
                // Also runs after a parse error on the success path, since it sits outside the
                // inner try.
                getAuthKeys("getAuthKeys");
            }
        }
        // Only stores the keys and no device start follows; this path comes from the connect-error
        // recovery in onPostSuccess.
        if (oParams.onSuccessJava == "getOnlyAuthKeys") {

            try {
                Common.pk = jsonData.getJSONArray("resp").getJSONObject(0).getString("APIKey");
                Common.ps = jsonData.getJSONArray("resp").getJSONObject(0).getString("APIPassword");
            } catch (Exception ex) {
                // parse error proceed with authentication
            }

        }
        if (oParams.onSuccessJava == "getAuthKeys") {

            try {
                Common.pk = jsonData.getJSONArray("resp").getJSONObject(0).getString("APIKey");
                Common.ps = jsonData.getJSONArray("resp").getJSONObject(0).getString("APIPassword");

                // onGetKeys runs only when both values parsed; a parse failure ends the key flow
                // here.
                onGetKeys();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (oParams.onSuccessJava == "checkLogin") {

            try {

                // isResponseError reports error replies to the page, and such replies are not
                // cached.
                if (isResponseError(jsonData) == false) {
                    //now we need to add added time here
                    long devMillis = System.currentTimeMillis();
                    // onGetKeys reads DevStored back to age the cache. The full reply is stored
                    // with its resp wrapper because onGetKeys and startAppWithStoredDevice expect
                    // that shape.
                    jsonData.getJSONObject("resp").put("DevStored", "" + devMillis);
                    //Now store it
                    FileHandler oFile = new FileHandler(Common.fileDev, mContext);
                    oFile.write(jsonData.toString());

                    startDevice(jsonData);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Probes hosts starting at tryConnectCount with a 5-second timeout and skips those marked no;
     * indexes 0 to 4 are probed, matching the five status flags. Skipped hosts recurse directly:
     * with statuses yes,no,no,yes,yes and a start of 1, index 3 is posted next.
     */
    private void tryToTestConnection(int tryConnectCount) {
        Log.i("tryToTestConnection", "---- tryConnetCount: " + tryConnectCount);
        if (tryConnectCount < 5) {

            //before we process our connection we check our status, ignoring case and surrounding spaces
            if (Common.arIPStatus[tryConnectCount].trim().equalsIgnoreCase("no")) {
                //this has been tried so we will skip it.

                Log.i("tryToTestConnection", "---- skipping tryConnetCount: " + tryConnectCount);
                tryToTestConnection(tryConnectCount + 1);
            } else {
                // strURL is replaced here, so later key requests go to the host that answered.
                strURL = Common.arIPs[tryConnectCount] + "/getParams.aspx";

                // Tells the page which index is being tried.
                callJS("oPage.showAttempt", tryConnectCount + "");
                try {

                    JSONObject oJSON = getDeviceParamsJSON();
                    oJSON.remove("action");
                    oJSON.put("action", "refreshIPs");
                    // Arrays.toString gives [a, b], and stripping the brackets sends a comma-space
                    // list.
                    oJSON.put("IPs", Arrays.toString(Common.arIPs).replace("[", "").replace("]", ""));
                    oJSON.put("IpStatus", Arrays.toString(Common.arIPStatus).replace("[", "").replace("]", ""));

                    // The index travels with the request, so jsonCallBack knows which status entry
                    // to update.
                    jsonPostParams oParams = new jsonPostParams(tryConnectCount, 5000, strURL, oJSON, "onTryConnect");

                    new jsonPost(this).execute(oParams);
                } catch (Exception ex) {

                }
            }
        } else {
            Log.i("tryTestConnection", "----- Failed to connect with any ip");
            String strMessage = "'Failed to connect. Please check your connection and restart application'";
            // The message carries its own single quotes, so callJS passes it as a JavaScript
            // string literal.
            callJS("oPage.showConnectionError", strMessage);

            //reset this so next time we start up we try them all again.
            resetIpStatus();
        }
    }

    /**
     * Entry point; setSubscription also calls it after the stored identity changes.
     */
    public void startAuth() {
        int tryConnectCount = 0;
        tryToTestConnection(tryConnectCount);
    }

    @Override
    public void onPostSuccess(String strJSON, jsonPostParams oParams) {

        try {

            JSONObject oJSON = new JSONObject(strJSON);

            try {
                // A connect error on any request other than the ip.aspx and getparams.aspx ones
                // clears the in-memory API keys and asks for new ones through getAuthKeys. Because
                // the test is indexOf > 0, the word must appear after the first character. A reply
                // without an Error key throws and falls through to normal handling.
                if (oJSON.getString("Error").indexOf("connect") > 0 && oParams.strURL.toLowerCase().indexOf("ip.aspx") < 0 && oParams.strURL.toLowerCase().indexOf("getparams.aspx") < 0) {
                    Common.pk = "";
                    Common.ps = "";
                    //the page's request still gets its error callback
                    if (oParams.onSuccess.length() > 0) {
                        callBackJS(oParams, oJSON);
                    }
                    //Here means that the main site might be expired see if the new Ips can get us keys
                    getAuthKeys("getOnlyAuthKeys");
                    return;
                }
            } catch (Exception ex) {

            }

            // A named page callback takes priority; only requests without one reach jsonCallBack.
            if (oParams.onSuccess.length() > 0) {
                callBackJS(oParams, oJSON);
            } else {
                jsonCallBack(oParams, oJSON);
            }
        } catch (JSONException e) {
            // Unparseable replies are logged and dropped, so no callback of either kind runs.
            Log.i("----- JSONException: ", e.getMessage());
        }
    }

    /**
     * Used when no token or password is stored: posts the full device parameter set to strURL and
     * handles the reply like a token check.
     */
    public void getDeviceObjectWithDeviceParams() {
        //Here means initial installation no Keys have been saved save device info and log in
        try {
            JSONObject oJSON = getDeviceParamsJSON();
            int intTimeOut = 10000;
            jsonPostParams oParams = new jsonPostParams(intTimeOut, strURL, oJSON, "checkLogin");
            new jsonPost(this).execute(oParams);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true only when resp.Error is non-empty, and in that case the page's onAuthResult
     * receives the whole reply. A missing resp or Error key returns false, so such replies are
     * treated as valid and cached.
     */
    private boolean isResponseError(JSONObject jsonData) {
        try {

            String strError = jsonData.getJSONObject("resp").getString("Error");
            int intLength = strError.length();
            if (intLength > 0) {

                int intTimeOut = 15000; //15 Seconds
                jsonPostParams oParams = new jsonPostParams(intTimeOut, "", null, "onAuthResult", "");
                callBackJS(oParams, jsonData);
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

    }

    /**
     * All three getters read devicebox.Settings from Common.deviceJSON and return the caller's
     * default, usually the current Common value, when the path or key is missing or cannot be
     * converted.
     */
    private String getCommonPropertyString(String strPropertyName, String strDefault) {
        String strProperty = strDefault;
        try {
            strProperty = Common.deviceJSON.getJSONObject("devicebox").getJSONObject("Settings").getString(strPropertyName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return strProperty;
    }

    private Integer getCommonPropertyInteger(String strPropertyName, int intDefault) {
        Integer intProperty = intDefault;
        try {
            intProperty = Common.deviceJSON.getJSONObject("devicebox").getJSONObject("Settings").getInt(strPropertyName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return intProperty;
    }


    private double getCommonPropertyDouble(String strPropertyName, double dblDefault) {
        double dblProperty = dblDefault;
        try {
            dblProperty = Common.deviceJSON.getJSONObject("devicebox").getJSONObject("Settings").getDouble(strPropertyName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dblProperty;
    }

    /**
     * Starts from the cached checkLogin reply whatever its age; an empty or unreadable file leaves
     * the app unstarted.
     */
    private void startAppWithStoredDevice() {
        if (!isAppStarted) {
            try {
                FileHandler oFile = new FileHandler(Common.fileDev, mContext);
                strDeviceJSON = oFile.read();

                try {
                    if (strDeviceJSON.length() > 0) {

                        JSONObject jsonDevice = new JSONObject(strDeviceJSON);
                        startDevice(jsonDevice);
                    }
                } catch (Exception ex) {

                }

            } catch (Exception ex) {

            }
        }
    }

    /**
     * Expects the checkLogin shape with a resp object. Its keys are written to disk and removed
     * before resp becomes Common.deviceJSON and the text served by getDevice.
     */
    public void startDevice(JSONObject jsonData) {
        try {

            if (!isAppStarted) {
                JSONObject jsonObject = jsonData.getJSONObject("resp");
                try {
                    //store the keys from the response, then drop them from the device JSON
                    refreshStoredKeys(jsonObject);

                    // Removal comes after refreshStoredKeys, so the token and password reach disk
                    // but not the device JSON given to the page.
                    jsonObject.remove("keys");


                } catch (Exception ex) {

                    ex.printStackTrace();
                }
                strDeviceJSON = jsonObject.toString();
                try {
                    //Start storing global variables here...
                    Common.deviceJSON = jsonObject;

                    Common.BannerAdID = getCommonPropertyString("BannerAdID", Common.BannerAdID);
                    Common.InterstitialAdID = getCommonPropertyString("InterstitialAdID", Common.InterstitialAdID);
                    Common.AdSenseURL = getCommonPropertyString("AdSenseURL", Common.AdSenseURL);


                    Common.BannerAdIDDFP = getCommonPropertyString("BannerAdIDDFP", Common.BannerAdIDDFP);
                    Common.InterstitialAdIDDFP = getCommonPropertyString("InterstitialAdIDDFP", Common.InterstitialAdIDDFP);
                    Common.AdSenseURLDFP = getCommonPropertyString("AdSenseURLDFP", Common.AdSenseURLDFP);
                    Common.MidRollURLDFP = getCommonPropertyString("MidRollURLDFP", Common.MidRollURLDFP);

                    Common.adReplacementDFP = getCommonPropertyString("adReplacementDFP", Common.adReplacementDFP);

                    Common.vodPreroll = getCommonPropertyString("vodPreroll", Common.vodPreroll);
                    Common.livePreroll = getCommonPropertyString("livePreroll", Common.livePreroll);
                    Common.vodMidroll = getCommonPropertyString("vodMidroll", Common.vodMidroll);
                    Common.midrollDefault = getCommonPropertyString("midrollDefault", Common.midrollDefault);

                    Common.shouldSkipFirstPreroll = getCommonPropertyString("shouldSkipFirstPreroll", Common.shouldSkipFirstPreroll);


                    Common.videoPrerollRatio = getCommonPropertyDouble("videoPrerollRatio", Common.videoPrerollRatio);

                    if (!isInTestAdMode) {
                        Common.useDFPBanner = getCommonPropertyInteger("useDFPBanner", Common.useDFPBanner);
                        Common.useDFPInterstitial = getCommonPropertyInteger("useDFPInterstitial", Common.useDFPInterstitial);
                        Common.useDFPVideo = getCommonPropertyInteger("useDFPVideo", Common.useDFPVideo);
                        Common.midrollSkipSeconds = getCommonPropertyInteger("midrollSkipSeconds", Common.midrollSkipSeconds);
                        Common.midrollSkipSecondsMovies = getCommonPropertyInteger("midrollSkipSecondsMovies", Common.midrollSkipSecondsMovies);

                        Common.bannerDuration = getCommonPropertyInteger("bannerDuration", Common.bannerDuration);
                        Common.bannerInterval = getCommonPropertyInteger("bannerInterval", Common.bannerInterval);


                        Common.glAdPriority = getCommonPropertyInteger("glAdPriority", Common.glAdPriority);
                        Common.googleAdPriority = getCommonPropertyInteger("googleAdPriority", Common.googleAdPriority);

                        Common.useVODFormula = getCommonPropertyInteger("useVODFormula", Common.useVODFormula);
                        Common.vodYSlope = getCommonPropertyDouble("vodYSlope", Common.vodYSlope);
                        Common.vodYIntercept = getCommonPropertyDouble("vodYIntercept", Common.vodYIntercept);
                        Common.skipConstant = getCommonPropertyInteger("skipConstant", Common.skipConstant);
                        Common.skipVariable = getCommonPropertyInteger("skipVariable", Common.skipVariable);
                    }

                    Common.interstitialSkip = getCommonPropertyInteger("interstitialSkip", Common.interstitialSkip);
                    Common.interstitialSkipSeconds = getCommonPropertyInteger("interstitialSkipSeconds", Common.interstitialSkipSeconds);

                    Common.prerollSkip = getCommonPropertyInteger("prerollSkip", Common.prerollSkip);
                    Common.prerollSkipSeconds = getCommonPropertyInteger("prerollSkipSeconds", Common.prerollSkipSeconds);

                } catch (Exception exSettings) {
                    exSettings.printStackTrace();
                }


                // setUpAds is posted to the main thread after these values are set, so it sees the
                // server settings.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity)mContext).setUpAds();
                    }
                });

                int intTimeOut = 15000;
                jsonPostParams oParams = new jsonPostParams(intTimeOut, "", null, "onAuthResult", "");
                // Passes resp, without its keys, to the page's onAuthResult.
                callBackJS(oParams, jsonObject);

                // Set last, so an exception before this point, such as a missing resp, leaves
                // startDevice able to run again.
                isAppStarted = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes pw to the password file and token to the key file. A missing keys object writes
     * nothing, and a missing token leaves only the password updated.
     */
    public void refreshStoredKeys(JSONObject jsonData) {
        try {
            FileHandler oFile = new FileHandler(Common.filePass, mContext);
            oFile.write(jsonData.getJSONObject("keys").getString("pw"));

            FileHandler oFile1 = new FileHandler(Common.fileKey, mContext);
            oFile1.write(jsonData.getJSONObject("keys").getString("token"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the registration payload. A stored MAC or serial longer than five characters, saved
     * through setSub, takes precedence over the value read from the device.
     */
    public JSONObject getDeviceParamsJSON() {
        deviceProperties oProperties = Common.getDeviceProperties(mContext);

        JSONObject oJSON = Common.addAPIKeys(new JSONObject(), "checkNewDevice");
        try {
            //applicationType
            oJSON.put("applicationType", "" + Common.applicationType);
            //deviceType
            oJSON.put("deviceType", "" + Common.deviceType);
            //appVersion
            oJSON.put("appVersion", Common.appVersion);
            //add gmt offset time to know more about user location or something.
            oJSON.put("gmt", "" + Common.getTimeZoneOffset());
            oJSON.put("deviceFirmware", oProperties.deviceFirmware);
            oJSON.put("deviceInfo", oProperties.deviceInfo);
            oJSON.put("deviceModel", oProperties.deviceModel);
            oJSON.put("appName", Common.appName);

            FileHandler oFile = new FileHandler(Common.fileMac, mContext);
            String strStoredMac = oFile.read();
            if (strStoredMac.length() > 5) {
                oJSON.put("macAddress", strStoredMac);
            } else {
                oJSON.put("macAddress", oProperties.macAddress);
            }

            FileHandler oFile1 = new FileHandler(Common.fileSerial, mContext);
            String strStoredSerial = oFile1.read();
            if (strStoredSerial.length() > 5) {
                oJSON.put("serialNumber", strStoredSerial);
            } else {
                oJSON.put("serialNumber", oProperties.serialNumber);
            }

        } catch (JSONException e) {
            e.printStackTrace();

        }
        return oJSON;
    }

    /**
     * Returns null rather than an empty object when either file is empty or unreadable; callers
     * treat null as no stored login.
     */
    public JSONObject getJsonKeys() {
        JSONObject oJSON = new JSONObject();
        try {
            FileHandler oFile = new FileHandler(Common.filePass, mContext);
            String strPass = oFile.read();
            if (strPass.length() == 0) {
                throw new Exception("Pass is empty");
            }
            FileHandler oFile1 = new FileHandler(Common.fileKey, mContext);
            String strKey = oFile1.read();
            if (strKey.length() == 0) {
                throw new Exception("Key is empty");
            }

            oJSON.put("token", strKey);
            oJSON.put("pw", strPass);
        } catch (Exception e) {
            oJSON = null;
        }
        return oJSON;
    }

    /**
     * removeCallbacks drops only a pending post of the same Runnable instance; callers pass new
     * instances, so each call still posts once.
     */
    private void runOnUiThread(Runnable r) {
        mHandler.removeCallbacks(r);
        mHandler.post(r);
    }

    /**
     * Uses onError when the reply has a non-empty top-level Error and onSuccess otherwise, then
     * calls that page function with the reply as an object literal.
     */
    private void callBackJS(jsonPostParams oParams, JSONObject jsonData) {
        try {

            String ajaxCallBack = oParams.onSuccess;
            try {
                if (jsonData.getString("Error").length() > 0) {
                    ajaxCallBack = oParams.onError;
                }
            } catch (Exception ex) {

            }

            callJS(ajaxCallBack, toScriptLiteral(jsonData));
        } catch (Exception ex) {

        }
    }

    /**
     * The JSON text goes inside a javascript: URL, so % is escaped to keep it from being read as a
     * percent-escape. U+2028 and U+2029 are escaped because JavaScript treats them as line
     * terminators inside string literals.
     */
    private String toScriptLiteral(JSONObject jsonData) {
        return jsonData.toString()
                .replace("%", "\\u0025")
                .replace(String.valueOf((char) 0x2028), "\\u2028")
                .replace(String.valueOf((char) 0x2029), "\\u2029");
    }

    private void callJS(final String functionName, final String functionParams) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // functionParams is inserted as raw script, so callers pass JSON text or an
                // already quoted string.
                String strCall = "javascript:" + functionName + "(" + functionParams + ")";
                oWebView.loadUrl(strCall);
            }
        });
    }

    /**
     * Turns the query part into JSON fields on top of the stored token and password, then adds API
     * keys for the value of f. Example: x?f=getList&id=5&flag gives token, pw, f=getList, id=5 and
     * an empty flag. Values are not URL-decoded, a=b=c keeps only b, a repeated name keeps its
     * last value, and without an f field addAPIKeys is skipped.
     */
    public JSONObject getJSONFromQuery(String strQuery) {
        // With no question mark, indexOf returns -1 and the whole string is parsed.
        int intQMarkIx = strQuery.indexOf("?");
        String[] qsPairs = strQuery.substring(intQMarkIx + 1, strQuery.length()).split("&");

        JSONObject oJSON = getJsonKeys();
        if (oJSON == null) {

            oJSON = new JSONObject();
        }

        try {
            for (int i = 0; i < qsPairs.length; i++) {
                String[] qsPair = qsPairs[i].split("=");
                String strValue = "";

                try {

                    strValue = qsPair[1];
                } catch (Exception ex) {

                }

                oJSON.put(qsPair[0], strValue);
            }


            oJSON = Common.addAPIKeys(oJSON, oJSON.getString("f"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return oJSON;
    }

    /**
     * Clearing the device file makes the next onGetKeys skip the cache and ask the server.
     */
    private void resetDeviceData() {
        Log.i("resetDeviceData", "----------");
        FileHandler oFile = new FileHandler(Common.fileDev, mContext);
        oFile.write("");
    }

    @JavascriptInterface
    public void resetData() {
        try {
            resetDeviceData();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @JavascriptInterface
    public void jsonCall(String strQuery, String onSuccess, String onError) {
        try {
            // Each page request renews the three attempts that getAuthKeys allows after a connect
            // error.
            numberOfTries = 0; // reset tries, now we try 3 times again

            String URLToCall = strURL;
            // Because the test is indexOf > 0, this matches only when f=getCurrentIP is not at the
            // very start of the query.
            if (strQuery.indexOf("f=getCurrentIP") > 0) {
                URLToCall = URLToCall.replace("/authMobile.aspx", "/ip.aspx");
            }

            JSONObject oJSON = getJSONFromQuery(strQuery);
            int intTimeOut = 10000; //10 Seconds
            jsonPostParams oParams = new jsonPostParams(intTimeOut, URLToCall, oJSON, onSuccess, onError);
            new jsonPost(this).execute(oParams);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @JavascriptInterface
    public String getDevice() {
        // Empty until startDevice runs or the page calls setDevice.
        return strDeviceJSON;
    }

    @JavascriptInterface
    public String getImgRoot() {
        String strImgURL = strURL.replace("authMobile.aspx", "");
        if (strImgURL.indexOf("www") < 0) {
            strImgURL = strImgURL.replace("https", "http"); //images from non-www hosts are loaded over http
        }
        return strImgURL + "web";
    }

    @JavascriptInterface
    public void setDevice(String strDevice) {
        strDeviceJSON = strDevice;
    }

    @JavascriptInterface
    public void setCallBack(String callBackFunction) {
        strCallBack = callBackFunction;
    }

    @JavascriptInterface
    public void setSub(String strMac, String strSer) {
        setSubscription(strMac, strSer);
    }

    /**
     * Stores the new MAC and serial, then clears the cached device and the password, so onGetKeys
     * finds no cache and getJsonKeys returns null. This forces a full registration when startAuth
     * runs again, and clearing isAppStarted lets startDevice apply the new result.
     */
    private void setSubscription(String macAddress, String strSerial) {

        FileHandler oFile = new FileHandler(Common.fileMac, mContext);
        oFile.write(macAddress);

        FileHandler oFile1 = new FileHandler(Common.fileSerial, mContext);
        oFile1.write(strSerial);


        FileHandler oFile2 = new FileHandler(Common.fileDev, mContext);
        oFile2.write("");

        FileHandler oFile3 = new FileHandler(Common.filePass, mContext);
        oFile3.write("");
        isAppStarted = false;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) mContext).oBanner.hide();
            }
        });

        startAuth(); //restart auth
    }

    /**
     * Any read failure returns an empty string, which initIPArrays treats as no saved list.
     */
    private String getFileContent(String fileName) {
        String strContent = "";
        try {
            FileHandler oFile = new FileHandler(fileName, mContext);
            strContent = oFile.read();
        } catch (Exception ex) {

        }
        return strContent;
    }

    /**
     * Example: {yes, no} is stored as yes, no, with a space after each comma.
     */
    private void saveArrayToFile(String[] arrayToSave, String fileName) {
        String strToSave = Arrays.toString(arrayToSave).replace("[", "").replace("]", "");
        FileHandler oFile = new FileHandler(fileName, mContext);
        oFile.write(strToSave);
    }
}
