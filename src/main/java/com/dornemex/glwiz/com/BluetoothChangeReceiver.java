/*
 * Maps the system's Bluetooth link events to the app's own actions; an intent with any other
 * action, or with none, sends nothing.
 */
package com.dornemex.glwiz.com;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Rebroadcasts a Bluetooth device's connection and disconnection as BLUETOOTH_CONNECTED and
 * BLUETOOTH_LOST.
 */
public class BluetoothChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();

        // Comparing from the constant means a null action falls through both branches instead of
        // throwing.
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {

            context.sendBroadcast(new Intent("BLUETOOTH_CONNECTED"));

        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {

            context.sendBroadcast(new Intent("BLUETOOTH_LOST"));

        }
    }
}
