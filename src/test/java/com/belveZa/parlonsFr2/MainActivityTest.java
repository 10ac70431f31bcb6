/*
 * Checks what first reaching the plug-in sets up: the split layout, the first interstitial load,
 * the consent form and the connectivity receiver.
 */
package com.belveZa.parlonsFr2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;

import com.google.ads.consent.ConsentForm;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends AppTest {

    @Test
    public void startSetsUpThePlugin() {

        // CREATED FROM config.xml ON FIRST USE
        EngineApi engine = engine();

        // BANNER AFTER THE WEBVIEW IN A VERTICAL LINEARLAYOUT
        LinearLayout split = (LinearLayout) webView.getParent();
        assertEquals(LinearLayout.VERTICAL, split.getOrientation());
        assertSame(webView, split.getChildAt(0));
        assertTrue(split.getChildAt(1) instanceof AdView);

        // Loaded once at start-up and not yet shown.
        assertEquals(1, interstitial().loadCount);
        // The stored consent starts UNKNOWN and in the EEA, so the form opens at once.
        assertTrue(((ConsentForm) ReflectionHelpers.getField(engine, "form")).isShowing());
        // This receiver is what lets network changes reach the page.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("android.net.conn.CONNECTIVITY_CHANGE")));
    }
}
