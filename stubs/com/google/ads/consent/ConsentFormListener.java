// STAND-IN for Google's EU consent SDK: the consent form's events.
package com.google.ads.consent;

public abstract class ConsentFormListener {

    public void onConsentFormLoaded() {}

    public void onConsentFormOpened() {}

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {}

    public void onConsentFormError(String reason) {}
}
