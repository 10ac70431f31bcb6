/*
 * Runs Cordova's own start-up first, which reads the configuration and sets launchUrl, then shows
 * that page in the web view.
 */
package com.belveZa.parlonsFr2;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // LOAD THE PAGE NAMED IN config.xml
        loadUrl(launchUrl);
    }
}
