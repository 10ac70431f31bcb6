// STAND-IN for the AdMob SDK: the banner size EngineApi asks for.
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize SMART_BANNER = new AdSize();
}
