/*
 * Call-state listener whose handler matches idle, off-hook, ringing and any other state but takes
 * no action in any of them; subclasses supply behaviour by overriding it.
 */
package com.dornemex.glwiz.com;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public abstract class MyPhoneStateListener extends PhoneStateListener {

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:
                break;

            case TelephonyManager.CALL_STATE_RINGING:
                break;

            default:
                break;
        }

    }
}
