// STAND-IN for Google's EU consent SDK: the user's consent.
package com.google.ads.consent;

public enum ConsentStatus {

    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
