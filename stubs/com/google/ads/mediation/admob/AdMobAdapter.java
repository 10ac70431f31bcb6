// STAND-IN for the AdMob SDK: the adapter class that keys AdMob's network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {}
