// Stand-in for the IMA SDK's ad error (an ad service, not served here).
package com.google.ads.interactivemedia.v3.api;

public class AdError extends Exception {
    AdError(String message) {
        super(message);
    }
}
