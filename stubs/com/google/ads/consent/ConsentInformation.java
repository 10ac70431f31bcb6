// STAND-IN for Google's EU consent SDK: the status is kept in the app's SharedPreferences;
// with no consent server the place is unknown (so treated as in the EEA) unless a test sets it.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

public class ConsentInformation {

    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {

        prefs = context.getSharedPreferences("consent", Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {

        return new ConsentInformation(context);
    }

    public ConsentStatus getConsentStatus() {

        return ConsentStatus.valueOf(prefs.getString("status", ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus status) {

        prefs.edit().putString("status", status.name()).commit();
    }

    public boolean isRequestLocationInEeaOrUnknown() {

        return prefs.getBoolean("inEeaOrUnknown", true);
    }

    public void setRequestLocationInEeaOrUnknown(boolean inEeaOrUnknown) {

        prefs.edit().putBoolean("inEeaOrUnknown", inEeaOrUnknown).commit();
    }

    /**
     * Answers at once from the stored status, ignoring publisherIds; the SDK asks its server.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {

        listener.onConsentInfoUpdated(getConsentStatus());
    }
}
