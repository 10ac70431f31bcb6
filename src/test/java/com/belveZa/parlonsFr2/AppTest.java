/*
 * Launches MainActivity under Robolectric, points the plug-in's BackendUrl preference at a local
 * Backend, and gives subclasses helpers that run EngineApi actions and read what reached the page.
 * The backend starts after the activity but before any test reaches the plug-in, and it is stopped
 * after each test.
 */
package com.belveZa.parlonsFr2;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import backend.Backend;

import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

// SHARED SET-UP: the app launched as Android starts it, EngineApi reached as the page reaches it
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Records the form fields of every request, so tests can check what the plug-in sent.
     */
    protected Backend backend;

    protected ActivityController<MainActivity> controller;

    protected SystemWebView webView;

    protected CordovaWebView cordovaWebView;

    @Before
    public void launch() throws Exception {

        // setup() takes the activity through create, start and resume, as a launch would.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = controller.get().findViewById(100);
        cordovaWebView = webView.getCordovaWebView();

        // BACKEND ON THE STAND-IN, BEFORE THE PLUG-IN'S FIRST USE
        backend = new Backend(0, new File("stubs/backend"));
        cordovaWebView.getPreferences().set("BackendUrl", backend.getUrl());
    }

    @After
    public void stopBackend() {

        backend.stop();
    }

    protected EngineApi engine() {

        return (EngineApi) cordovaWebView.getPluginManager().getPlugin("EngineApi");
    }

    protected InterstitialAd interstitial() {

        return ReflectionHelpers.getField(engine(), "interstitialAd");
    }

    // RUNS AN ACTION, ANSWERS WHAT IT SENT TO ITS CALLBACK
    protected String exec(String action, Object... args) throws JSONException {

        // A one-element array, because the anonymous callback can only write to an effectively
        // final local.
        final String[] answer = {null};
        engine().execute(action, new JSONArray(Arrays.asList(args)), new CallbackContext("test", cordovaWebView) {

            @Override
            public void sendPluginResult(PluginResult result) {

                // Text results come as the string message; booleans and ints only as the encoded
                // message, e.g. "true" or "10000". The answer stays null if the action sends no
                // result.
                answer[0] = result.getStrMessage() == null ? result.getMessage() : result.getStrMessage();
            }
        });
        // Runs the tasks the action posted to the main thread, so their page calls and results are
        // in before returning.
        shadowOf(getMainLooper()).idle();
        return answer[0];
    }

    // THE LAST javascript: URL THE PAGE RECEIVED
    protected String lastJs() {

        // Only the last URL is kept, so earlier page calls are lost; PlayerTest.pageCalls records
        // each one.
        shadowOf(getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }
}
