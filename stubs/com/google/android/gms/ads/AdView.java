// STAND-IN for the AdMob SDK: a banner view; no ad server here, so every load succeeds at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    private AdListener listener;

    public AdView(Context context) {

        super(context);
    }

    public void setAdUnitId(String adUnitId) {}

    public void setAdSize(AdSize adSize) {}

    public void setAdListener(AdListener listener) {

        this.listener = listener;
    }

    public AdListener getAdListener() {

        return listener;
    }

    /**
     * Throws if no listener is set, unlike the SDK.
     */
    public void loadAd(AdRequest request) {

        listener.onAdLoaded();
    }
}
