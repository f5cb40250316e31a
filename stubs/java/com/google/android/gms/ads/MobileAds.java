// Stand-in for the Google Mobile Ads SDK's MobileAds (an ad service, not served here): there is no
// ad server to set up, so initializing does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
