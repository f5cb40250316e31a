/*
 * Runs one HTTP POST off the main thread: doInBackground sends the first params object's JSON as
 * UTF-8 and reads the whole reply, and onPostExecute passes the text and the same params to the
 * listener. The params live in a field, so each instance serves one request, as AsyncTask allows
 * one execute per instance.
 */
package com.dornemex.glwiz.com;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * POSTs the params' JSON to their URL and hands the answer's body, with the same params, to the
 * listener on the main thread. Any failure hands on a JSON object whose Error member names it.
 */
public class jsonPost extends AsyncTask<jsonPostParams, Void, String> {
    private onPostSuccess mListener;
    private jsonPostParams mParams;

    jsonPost(onPostSuccess listener) {
        mListener = listener;
    }

    @Override
    protected String doInBackground(jsonPostParams... params) {
        // Only the first params object is used.
        mParams = params[0];
        try {
            HttpURLConnection oConnection = (HttpURLConnection) new URL(mParams.strURL).openConnection();
            // One value in milliseconds limits both the connect and each read.
            oConnection.setConnectTimeout(mParams.intTimeout);
            oConnection.setReadTimeout(mParams.intTimeout);
            oConnection.setRequestMethod("POST");
            oConnection.setDoOutput(true);
            oConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = oConnection.getOutputStream();
            out.write(mParams.oJSON.toString().getBytes(StandardCharsets.UTF_8));
            out.close();

            InputStream in = oConnection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Reads 4 KB at a time until end of stream, so the whole body is collected before it
            // is decoded.
            byte[] buf = new byte[4096];
            int numRead;
            while ((numRead = in.read(buf)) != -1) {
                body.write(buf, 0, numRead);
            }
            in.close();
            oConnection.disconnect();
            return body.toString("UTF-8");
        } catch (Exception ex) {
            Log.i("jsonPost", mParams.strURL + " error: " + ex + " ------");
            return "{\"Error\":" + JSONObject.quote("Could not connect to " + mParams.strURL + ": " + ex.getMessage()) + "}";
        }
    }

    @Override
    protected void onPostExecute(String strResult) {
        mListener.onPostSuccess(strResult, mParams);
    }
}
