// Stand-in for the Google Mobile Ads SDK's PublisherInterstitialAd (an ad service, not served
// here): the app only declares a field of this type.
package com.google.android.gms.ads.doubleclick;

public class PublisherInterstitialAd {
}
