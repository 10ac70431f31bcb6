// STAND-IN for the AdMob SDK (not served by any registry here): the ad events EngineApi listens to.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {}

    public void onAdClosed() {}

    public void onAdOpened() {}
}
