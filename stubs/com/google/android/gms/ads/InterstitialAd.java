// STAND-IN for the AdMob SDK: an interstitial that loads at once and, when shown, is opened then closed by the user.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    /** Seen by tests **/

    public int loadCount;

    public int showCount;

    public AdRequest lastRequest;

    private AdListener listener;

    private boolean loaded = false;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) {}

    public void setAdListener(AdListener listener) {

        this.listener = listener;
    }

    public void loadAd(AdRequest request) {

        loadCount++;
        lastRequest = request;
        loaded = true;
    }

    public void show() {

        if (!loaded) {

            return;
        }
        loaded = false;
        showCount++;
        listener.onAdOpened();
        // Closes within show(), not when the user closes it.
        listener.onAdClosed();
    }
}
