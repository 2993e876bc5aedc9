// Stand-in for Google Mobile Ads' AdListener (an ad service, no network): the stand-in shows no
// ads, so it never calls it.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
