/*
 * Holds the settings for one JSON POST request: target URL, JSON body, timeout in milliseconds, a
 * retry count, and handler names for success or error. Each constructor fills a different subset
 * of fields, and the fields it skips keep their empty-string or zero defaults.
 */
package com.dornemex.glwiz.com;

import org.json.JSONObject;

public final class jsonPostParams {
    public int intTimeout = 15000;
    public String strURL = "";
    public JSONObject oJSON = new JSONObject();
    public String onSuccess = "";
    public String onSuccessJava = "";
    public String onError = "";
    public int tryConnectCount = 0;

    /**
     * Only this constructor sets tryConnectCount; the other two leave it at 0.
     */
    jsonPostParams(int TryCount, int Timeout, String URL, JSONObject oJSONobj, String action){
        tryConnectCount = TryCount;
        intTimeout = Timeout;
        strURL = URL;
        oJSON = oJSONobj;
        onSuccessJava = action;
    }

    jsonPostParams(int Timeout, String URL, JSONObject oJSONobj, String action){
        intTimeout = Timeout;
        strURL = URL;
        oJSON = oJSONobj;
        onSuccessJava = action;
    }

    /**
     * This form sets onSuccess and onError instead of onSuccessJava, which stays empty.
     */
    jsonPostParams(int Timeout, String URL, JSONObject oJSONobj, String success, String error){
        intTimeout = Timeout;
        strURL = URL;
        oJSON = oJSONobj;
        onSuccess = success;
        onError = error;
    }
}
