// STAND-IN for Google's EU consent SDK: a consent form that loads at once and opens when shown.
package com.google.ads.consent;

import android.content.Context;

import java.net.URL;

public class ConsentForm {

    private final ConsentFormListener listener;

    private boolean showing = false;

    private ConsentForm(ConsentFormListener listener) {

        this.listener = listener;
    }

    public void load() {

        listener.onConsentFormLoaded();
    }

    public void show() {

        showing = true;
        listener.onConsentFormOpened();
    }

    public boolean isShowing() {

        return showing;
    }

    public static class Builder {

        private ConsentFormListener listener;

        /**
         * Drops the context and privacy-policy URL, which Google's builder keeps to build and link
         * the form's page.
         */
        public Builder(Context context, URL privacyPolicyUrl) {}

        public Builder withListener(ConsentFormListener listener) {

            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {

            return this;
        }

        public Builder withNonPersonalizedAdsOption() {

            return this;
        }

        public ConsentForm build() {

            return new ConsentForm(listener);
        }
    }
}
