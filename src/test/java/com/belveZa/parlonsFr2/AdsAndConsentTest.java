/*
 * Checks EngineApi's handling of interstitials, the banner and EU consent by calling its actions
 * as the page does and reading its private fields by reflection. Consent is stored before the
 * first exec, which is what first reaches the plug-in, so the plug-in's start-up sees that status.
 */
package com.belveZa.parlonsFr2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class AdsAndConsentTest extends AppTest {

    // BEFORE THE PLUG-IN'S FIRST USE, AS A PREVIOUS RUN LEFT IT
    private ConsentInformation consent() {

        // A new object on each call, but every one reads and writes the same SharedPreferences
        // file, so a status set here is the one the plug-in reads.
        return ConsentInformation.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void interstitialIsShownThenLoadedAgainAndTheClosedBannerLeaves() throws Exception {

        exec("showInterstitial");
        assertEquals(1, interstitial().showCount);
        // One load comes at start-up and one after the show; this InterstitialAd opens and closes
        // the ad inside show.
        assertEquals(2, interstitial().loadCount);

        // Child 1 of the web view's parent is the banner laid out below it.
        AdView banner = (AdView) ((ViewGroup) webView.getParent()).getChildAt(1);
        banner.getAdListener().onAdClosed();
        assertNull(banner.getParent());
    }

    @Test
    public void consentEUInTheEeaAsksAgain() throws Exception {

        consent().setConsentStatus(ConsentStatus.PERSONALIZED);
        exec("showInterstitial");
        assertNull(interstitial().lastRequest.getNetworkExtrasBundle(AdMobAdapter.class));
        // With PERSONALIZED stored, the request carries no AdMob extras and no consent form is
        // built.
        assertNull(ReflectionHelpers.getField(engine(), "form"));

        // This ConsentInformation counts the place as in the EEA unless told otherwise, so
        // consentEU answers true, clears the status and opens the form.
        assertEquals("true", exec("consentEU"));
        assertEquals(ConsentStatus.UNKNOWN, consent().getConsentStatus());
        assertTrue(((ConsentForm) ReflectionHelpers.getField(engine(), "form")).isShowing());
    }

    @Test
    public void consentEUOutsideTheEeaAnswersFalseWithoutForm() throws Exception {

        consent().setRequestLocationInEeaOrUnknown(false);

        assertEquals("false", exec("consentEU"));
        assertNull(ReflectionHelpers.getField(engine(), "form"));
    }

    @Test
    public void nonPersonalizedEuUserGetsNonPersonalizedAds() throws Exception {

        consent().setConsentStatus(ConsentStatus.NON_PERSONALIZED);

        exec("showInterstitial");
        // NON_PERSONALIZED must give npa "1" under the AdMob adapter's key.
        assertEquals("1", interstitial().lastRequest.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }
}
