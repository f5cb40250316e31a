/*
 * On each broadcast it receives, checks Wi-Fi and mobile-data connectivity and sends exactly one
 * follow-up broadcast naming the best available connection, so other receivers can react to it.
 */
package com.dornemex.glwiz.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo can return null for a network type the device lacks; null is treated as
        // disconnected.
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);


        boolean isConnectedWifi = false;
        boolean isConnectedMobile = false;

        if (wifi!=null && wifi.isConnected()) {
            //wifi connection available
            isConnectedWifi=true;
        }

        if (mobile!=null && mobile.isConnected()) {
            //mobile data connection available
            isConnectedMobile=true;
        }


        // Wi-Fi takes precedence: when both are connected, only CONNECTED_WIFI is sent; with
        // neither, CONNECTED_NOT is sent.
        if(isConnectedWifi) {

            context.sendBroadcast(new Intent("CONNECTED_WIFI"));

        }else if(isConnectedMobile){

            context.sendBroadcast(new Intent("CONNECTED_MOBILE"));

        }else{

            context.sendBroadcast(new Intent("CONNECTED_NOT"));

        }



    }
}
