/*
 * Bridges a web page and native Android features. The page calls execute with an action name. List
 * and item data come from the backend through a blocking form POST, and the answers are pushed
 * back by running JavaScript in the web view. Streamed audio plays through one shared MediaPlayer,
 * and a once-per-second TimerTask sends its progress to the page. Banner and interstitial ads are
 * set up with an EU consent check. initialize must run before everything else: it sets the backend
 * address and ad IDs, builds the ads, and assigns consentInformation before reading it.
 */
package com.belveZa.parlonsFr2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EngineApi extends CordovaPlugin {

    /**
     * Log tag for the debug messages written by the receiver, the consent flow and ServiceHandler
     * callers.
     */
    private String TAG = "EngineApi_TAG";

    /** Url **/

    private String url = "http://www.app-backend.example";

    /** ServiceHandler - Api **/

    private ServiceHandler service = new ServiceHandler();

    /** Timer **/

    private Timer timer = new Timer();

    /**
     * The current once-per-second progress task, kept so createMedia, playMedia and destroyMedia
     * can cancel it before starting or dropping a player.
     */
    private TimerTask timerTask;

    /** String - Contains result **/

    private String result = "";

    /** AdMob **/

    private AdView adView;

    private AdRequest.Builder builder;

    /**
     * Default unit ID, replaced in initialize before loadInterstitial reads it.
     */
    private String INTERSTITIAL_ID = "ca-app-pub-3940256099942544/1033173712";

    /**
     * Default unit ID, replaced in initialize before adBanner reads it.
     */
    private String BANNER_ID = "ca-app-pub-3940256099942544/6300978111";

    /**
     * Assigned inside a UI-thread runnable, so it stays null until that runnable runs;
     * showInterstitial checks for this.
     */
    private InterstitialAd interstitialAd;

    /**
     * False keeps the banner appended after the web view, which puts it at the bottom of the
     * vertical layout.
     */
    private boolean bannerAtTop = false;

    /**
     * Container the banner is added to; it is set on the first banner load and becomes splitLayout
     * when the web view had to be rewrapped.
     */
    private ViewGroup parentView;

    /**
     * Vertical wrapper built only when the web view's original parent is not already a
     * LinearLayout.
     */
    private LinearLayout splitLayout = null;

    /** AdMob RGPD UE **/

    private ConsentForm form;
    /**
     * Assigned by checkConsentUE; initialize reads it right after that call, so the call order
     * there matters.
     */
    private ConsentInformation consentInformation;

    /** Mediaplayer **/

    private MediaPlayer media;

    /** Test **/

    private boolean isTestingInterstitial = true;

    // CHECK IF IT'S UE AREA
    private boolean isEUArea = false;

    /** audioLoadingBug **/
    private boolean audioLoaded = false;

    /** To check Platform **/
    private boolean oldVersion = false;

    /** lineActive **/

    private JSONArray lineActive = new JSONArray();

    /** BroadcastReceiver - ConnectionAPI **/

    private BroadcastReceiver br;

    /**
     * Order matters here: the ad IDs are overwritten before adBanner and loadInterstitial read
     * them, and checkConsentUE must run before consentInformation is read for the EU test.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {

        super.initialize(cordova, webView);

        // BACKEND ADDRESS FROM config.xml
        url = preferences.getString("BackendUrl", url);

        // CHECK IF INTERNET IS AVAILABLE
        checkInternetConnection();

        // AD UNIT IDS
        BANNER_ID ="ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

        INTERSTITIAL_ID ="ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY";

        // BANNER AD
        adBanner();

        // INTERSTITIAL AD
        loadInterstitial();

        // CONSENT
        checkConsentUE();

        // EU Test
        if (consentInformation.isRequestLocationInEeaOrUnknown()) {

            // EU AREA DETECTED - MAKE APPROPRIATE ACTION
            isEUArea = true;
        }

        // Check Version Plateform
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            // OLD PLATFORM
            oldVersion = true;
            // 4.4.4 IS TREATED AS A NEWER PLATFORM
            if (Build.VERSION.RELEASE.equals("4.4.4")) {
                // Example: an API 19 device reporting release 4.4.2 keeps oldVersion true, so
                // createMedia skips its listeners. Any API above 19 never enters this block and
                // keeps the default false.
                oldVersion = false;
            } else {
                oldVersion = true;
            }
        }
    }

    @Override
    public void onStop(){

        super.onStop();

        // The receiver is unregistered only when the activity is really finishing, so a plain
        // stop, such as moving to the background, keeps connectivity events flowing to the page.
        if (cordova.getActivity().isFinishing()) {

            cordova.getContext().unregisterReceiver(br);
        }
    }

    /**
     * Registers one connectivity receiver for the plugin's lifetime; the null check stops a second
     * receiver from being registered if this runs again.
     */
    private void checkInternetConnection() {

        if (br == null) {

            br = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // Reads the network state carried by the connectivity broadcast under the
                    // "networkInfo" extra key.
                    NetworkInfo networkInfo = intent.getExtras().getParcelable("networkInfo");

                    NetworkInfo.State status = networkInfo.getState();
                    Log.d(TAG, networkInfo.toString() + " " + status.toString());

                    // Only the CONNECTED state counts as online; connecting, disconnected and
                    // other states all end up calling the offline handler.
                    if (status == NetworkInfo.State.CONNECTED) {

                        sendResultToJavascript("connectionInternetOnline()");

                        return;
                    }

                    sendResultToJavascript("connectionInternetOffline()");
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            cordova.getContext().registerReceiver(br, filter);
        }
    }

    /**
     * Asks the page to run its preload() function, called before each backend request in execute.
     */
    private void callPreloadFunctionJavascript() {

        final String script = "javascript:preload()";

        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                webView.loadUrl(script);
            }
        });
    }

    /**
     * Runs a JavaScript snippet in the page: "connectionInternetOffline()" becomes
     * "javascript:connectionInternetOffline()". loadUrl is posted to the UI thread because web
     * view calls must happen there, which lets the timer thread and the listeners use this method
     * too.
     */
    private void sendResultToJavascript(final String function) {

        final String script = "javascript:" + function;

        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                webView.loadUrl(script);
            }
        });
    }

    /**
     * Checks connectivity on demand, unlike the receiver: no active network counts as offline, and
     * a network that is still connecting counts as active.
     */
    private boolean isConnectionActive() {

        ConnectivityManager cm = (ConnectivityManager) cordova.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Builds the banner once, because the adView null check ignores repeated calls; the view is
     * placed in the layout only when an ad has loaded.
     */
    private void adBanner() {

        Log.e("BANNER ID", BANNER_ID);

        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (adView == null) {

                    adView = new AdView(cordova.getActivity());

                    adView.setAdUnitId(BANNER_ID);

                    adView.setAdListener(new AdListener() {
                        // Resolved when the listener is created, so the same view is moved in
                        // onAdLoaded and used as a fallback in onAdClosed.
                        View mainView = getWebView();

                        @Override
                        public void onAdLoaded() {

                            Log.w("AdMob", "BannerAdLoaded");

                            if (mainView == null) {
                                Log.e("GenericAdPlugin", "Error: could not get main view");
                                return;
                            }
                            // Parent of main view
                            parentView = (ViewGroup) mainView.getParent();

                            // Migrate to LinearLayout
                            if (!(parentView instanceof LinearLayout)) {
                                // The web view leaves its old parent and goes into a new vertical
                                // LinearLayout. Its weight of 1 fills the space left over, so the
                                // banner takes only its own height.
                                parentView.removeView(mainView);

                                splitLayout = new LinearLayout(cordova.getActivity());
                                splitLayout.setOrientation(LinearLayout.VERTICAL);

                                LinearLayout.LayoutParams wrapLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.0f);
                                splitLayout.setLayoutParams(wrapLayout);

                                // Size main view
                                LinearLayout.LayoutParams main = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
                                mainView.setLayoutParams(main);
                                splitLayout.addView(mainView);

                                // Set content view
                                cordova.getActivity().setContentView(splitLayout);

                                // Later loads find parentView already a LinearLayout and skip the
                                // rewrap, so the layout is built only once.
                                parentView = splitLayout;
                            }
                            // Detach AdMob view from any previous parent
                            if (adView.getParent() != null) {
                                ((ViewGroup) adView.getParent()).removeView(adView);
                            }
                            // Add AdMob as top or bottom view
                            if (bannerAtTop)
                                parentView.addView(adView, 0);
                            else
                                parentView.addView(adView);
                            // Bring layout to front
                            parentView.bringToFront();
                            // Refresh layout
                            parentView.requestLayout();

                            adView.setVisibility(View.VISIBLE);
                            mainView.requestFocus();
                        }

                        @Override
                        public void onAdClosed() {

                            // Remove AdMob view
                            if (parentView == null)
                                parentView = (ViewGroup) mainView.getParent();
                            // Removes the banner from the layout once it is closed.
                            parentView.removeView(adView);
                        }

                        @Override
                        public void onAdOpened() {
                        }
                    });

                    // Smart banner size fits the ad to the screen width.
                    adView.setAdSize(AdSize.SMART_BANNER);

                    AdRequest adRequest = new AdRequest.Builder().build();

                    adView.loadAd(adRequest);
                }
            }
        });
    }

    /**
     * Gets the web view's Android View by calling a getView method through reflection, because the
     * engine type is not known here; if that lookup or call fails, it casts the web view object
     * itself.
     */
    private View getWebView() {
        try {
            Class<?> webViewClass = webView.getClass();
            Method getViewMethod = webViewClass.getMethod("getView");
            return (View) getViewMethod.invoke(webView);
        } catch (Exception e) {
            return (View) webView;
        }
    }

    /**
     * Each call creates a new interstitial and requests its first ad. The close listener requests
     * the next ad, so an ad is usually ready for the next show.
     */
    private void loadInterstitial() {

        Log.e("INTERSTITIAL ID", INTERSTITIAL_ID);

        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                interstitialAd = new InterstitialAd(cordova.getActivity());

                interstitialAd.setAdUnitId(INTERSTITIAL_ID);

                interstitialAd.loadAd(buildAdRequest());

                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {

                        // Builds a new request on each reload, so consent changes made after the
                        // first load apply to later ads.
                        interstitialAd.loadAd(buildAdRequest());
                    }
                });
            }
        });
    }

    /**
     * Does nothing while the interstitial has not been created yet. show() is posted to the UI
     * thread because Cordova callers may run on other threads.
     */
    private void showInterstitial() {

        if (interstitialAd == null) {

            return;
        }

        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                interstitialAd.show();
            }
        });
    }

    /**
     * Network extras with "npa" set to "1", the AdMob adapter flag for non-personalized ads.
     */
    private Bundle getNonPersonalizedAdsBundle() {

        Bundle npa = new Bundle();
        npa.putString("npa", "1");

        return npa;
    }

    /**
     * Example: isEUArea true and a stored status of NON_PERSONALIZED give a request with the npa
     * extras. Any other combination, such as PERSONALIZED or UNKNOWN, gives a plain request.
     */
    private AdRequest buildAdRequest() {

        // Non-personalized ads for EU users who chose them

        if (isEUArea) {

            if (ConsentInformation.getInstance(cordova.getContext()).getConsentStatus() == ConsentStatus.NON_PERSONALIZED) {

                return new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class,  getNonPersonalizedAdsBundle()).build();
            }
        }

        return new AdRequest.Builder().build();
    }

    /**
     * Asks the consent library for the current status. Known statuses are stored again. An UNKNOWN
     * status inside the EEA, or when the location is unknown, loads a form offering both ad
     * options and shows it once loaded. Outside the EEA, UNKNOWN is stored as is.
     */
    private void checkConsentUE() {

        consentInformation = ConsentInformation.getInstance(cordova.getContext());

        String[] publisherIds = {"pub-XXXXXXXXXXXXXXXX"};

        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {

                switch (consentStatus) {

                    case PERSONALIZED:

                        // Requests personalized ads

                        ConsentInformation.getInstance(cordova.getContext()).setConsentStatus(ConsentStatus.PERSONALIZED);

                        break;


                    case NON_PERSONALIZED:

                        // Requests non-personalized ads

                        ConsentInformation.getInstance(cordova.getContext()).setConsentStatus(ConsentStatus.NON_PERSONALIZED);

                        break;

                    case UNKNOWN:

                        // Checked again inside the callback because the location answer comes from
                        // the update that just finished.
                        if (ConsentInformation.getInstance(cordova.getContext()).isRequestLocationInEeaOrUnknown()) {

                            // Ask for consent with a form
                            URL privacyUrl = null;
                            try {
                                // If building the URL fails, the error is only printed and
                                // privacyUrl stays null when it is passed to the form builder.
                                privacyUrl = new URL("http://www.app-backend.example/privacy_policy_parlonsfr.html");
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            }

                            form = new ConsentForm.Builder(cordova.getContext(), privacyUrl)
                                    .withListener(new ConsentFormListener() {
                                        @Override
                                        public void onConsentFormLoaded() {

                                            Log.e("AdMob", "Consent EU Show");

                                            // The form is shown on the UI thread, and only after
                                            // it has loaded.
                                            cordova.getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    showForm();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onConsentFormOpened() {

                                        }

                                        @Override
                                        public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {

                                            // Logs the status as stored by the library after the
                                            // user's choice; nothing else is updated here.
                                            Log.d(TAG, "Form===>" + ConsentInformation.getInstance(cordova.getContext()).getConsentStatus());
                                        }

                                        @Override
                                        public void onConsentFormError(String s) {

                                        }
                                    })
                                    .withPersonalizedAdsOption()
                                    .withNonPersonalizedAdsOption()

                                    .build();

                            // Loading is asynchronous; showing happens in onConsentFormLoaded.
                            form.load();

                        } else {

                            Log.d(TAG, "UNKNOWN ELSE");

                            ConsentInformation.getInstance(cordova.getContext()).setConsentStatus(ConsentStatus.UNKNOWN);

                        }

                        break;
                }
            }

            // A failed consent update is ignored, so the stored status and isEUArea stay as they
            // were.
            @Override
            public void onFailedToUpdateConsentInfo(String error) {

            }

            // A helper of the update listener, reached from the form listener; it shows the form
            // only when one has been built.
            private void showForm() {

                if (form == null) {

                    Log.d(TAG, "Consent form is null");
                }

                if (form != null) {

                    Log.d(TAG, "Showing consent form");

                    form.show();

                } else {

                    Log.d(TAG, "Not Showing consent form");
                }
            }
        });

    }

    // Plugin Handle - Js/NATIVE

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

        // Each action is compared against every if block in turn, so one call runs only the block
        // whose name matches. getList sends a form POST with action=getListAll and the package
        // name, and the reply is stored in result by ServiceHandler before the next line reads it.
        if(action.equals("getList")) {

            if (isConnectionActive()) {

                callPreloadFunctionJavascript();

                List<NameValuePair> params = new ArrayList<NameValuePair>(2);

                params.add(new BasicNameValuePair("action", "getListAll"));

                params.add(new BasicNameValuePair("pk", cordova.getActivity().getPackageName()));

                service.makeServiceCall(url + "/api_frenchConversationsPart1.php", ServiceHandler.POST, params);

                // A null result means the request failed; throwing sends the error to Cordova
                // instead of calling the page.
                if (result == null)
                    throw new JSONException("No answer from the backend");

                // THE ANSWER REACHES THE PAGE AS DATA ONLY
                sendResultToJavascript(action + "(" + new JSONArray("[" + result + "]") + ")");

            } else {

                sendResultToJavascript("connectionInternetOffline()");
            }
        }

        if(action.equals("getPlay")) {

            // Resets the loading flag so the next buffering updates drive the progress bar again.
            audioLoaded = false;

            // The interstitial is shown whether or not there is a connection.
            showInterstitial();

            if (isConnectionActive()) {

                callPreloadFunctionJavascript();

                List<NameValuePair> params = new ArrayList<NameValuePair>(3);

                params.add(new BasicNameValuePair("action", "getPlay"));

                params.add(new BasicNameValuePair("pk", cordova.getActivity().getPackageName()));

                // The item id is the first argument from the page.
                params.add(new BasicNameValuePair("id", args.getString(0)));

                service.makeServiceCall(url + "/api_frenchConversationsPart1.php", ServiceHandler.POST, params);

                if (result == null)
                    throw new JSONException("No answer from the backend");

                // Runs getPlay with the parsed item object and the base address of the expression
                // files as its second argument.
                sendResultToJavascript(action + "(" + new JSONObject(result) + ", 'http://www.app-backend.example/Public/FrenchConversationsPart1_Expressions/')");

            } else {

                sendResultToJavascript("connectionInternetOffline()");
            }
        }

        // Shared

        if (action.equals("sharedAction")) {

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);

            sharingIntent.setType("text/plain");

            // Argument 0 is the subject; arguments 1 and 2 are joined with a newline to form the
            // body.
            String shareBody = args.getString(1) + "\n" + args.getString(2);

            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, args.getString(0));

            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

            cordova.getActivity().startActivity(Intent.createChooser(sharingIntent,"Choose sharing method"));
        }

        // MediaPlayer

        // MediaPlayer - Create

        if (action.equals("createMedia")) {

            // Order: the old tick task is cancelled and the old player released first, so no task
            // keeps polling a released player and only one player holds resources at a time.
            try {

                // THE PREVIOUS PLAYER AND ITS TICKS END HERE
                if (timerTask != null)
                    timerTask.cancel();
                if (media != null)
                    media.release();

                media = new MediaPlayer();

                // The file name from argument 0 is added to the backend's audio folder.
                media.setDataSource(url + "/Public/FrenchConversationsPart1_Audios/" + args.getString(0));

                // Returns at once; preparing and buffering continue in the background and are
                // reported through the listeners.
                media.prepareAsync();

                // Buffering and completion listeners only on newer platforms
                if (!oldVersion) {

                    // Listeners are attached on the UI thread after prepareAsync has started.
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            media.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                                @Override
                                public void onBufferingUpdate(MediaPlayer mp, int percent) {

                                /** - Progress bar - /**/

                                if (!audioLoaded) {

                                    sendResultToJavascript("$('#progressBar_1').css('width', '" + percent + "%');");

                                    sendResultToJavascript("$('#myLoader').css('width', '" + percent + "%');");

                                    // When buffering first reaches 100 percent, the duration is
                                    // shown, the slider and play button appear, and audioLoaded
                                    // blocks any later updates until getPlay resets it.
                                    if (percent == 100) {

                                        sendResultToJavascript("$('#audio_duration').html('" + displayTimeMedia(media.getCurrentPosition()) + "/" + displayTimeMedia(media.getDuration()) + "');");
                                        sendResultToJavascript("$('.range-slider').removeClass('hidden');");

                                        sendResultToJavascript("$('#loading_button').css('display', 'none');");
                                        sendResultToJavascript("$('#play_button').css('display', 'block');");

                                        audioLoaded = true;
                                    }
                                }
                                }
                            });

                            // When playback ends, the page's stat variable is set to pause, the
                            // button icon goes back to play, and an interstitial is shown.
                            media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {

                                    sendResultToJavascript("var stat = 'pause';");

                                    sendResultToJavascript("$('#play_button').attr('src', './img/play.png');");

                                    showInterstitial();
                                }
                            });
                        }
                    });

                } else {

                    // Old platforms get no listeners; the page controls are revealed right away,
                    // using whatever position and duration the player reports at this point.
                    sendResultToJavascript("$('#audio_duration').html('" + displayTimeMedia(media.getCurrentPosition()) + "/" + displayTimeMedia(media.getDuration()) + "');");
                    sendResultToJavascript("$('.range-slider').removeClass('hidden');");
                    sendResultToJavascript("$('#loading_button').css('display', 'none');");
                    sendResultToJavascript("$('#play_button').css('display', 'block');");
                }

            } catch (IllegalArgumentException | IllegalStateException | IOException e) {

                // Setup failures go back through the Cordova error callback; no other action here
                // reports errors this way.
                callbackContext.error(e.getMessage());
            }
        }

        // Starts or resumes playback and starts one progress task. The shared Timer runs it every
        // 1000 ms with no first delay, on the Timer's own thread.
        if (action.equals("playMedia")) {

            if (media != null) {

                media.start();

                // ONE TICK TASK AT A TIME
                if (timerTask != null)
                    timerTask.cancel();

                // The new task is stored while it is scheduled, so later actions can cancel it.
                timer.scheduleAtFixedRate(timerTask = new TimerTask() {
                    @Override
                    public void run() {

                        /** - Duration audio - /**/

                        sendResultToJavascript("$('#audio_duration').html('" + displayTimeMedia(media.getCurrentPosition()) + "/" + displayTimeMedia(media.getDuration()) + "');");

                        /** - Progress bar between range - /**/

                        float progressPercent = ((float) media.getCurrentPosition() / media.getDuration()) * 100;

                        // Example: position 30000 ms of 120000 ms gives 25.0, sent as width
                        // '25.0%'.
                        sendResultToJavascript("$('#myBar').css('width', '" + progressPercent + "%');");

                        // Highlight the line for the current second

                        int currentTime = media.getCurrentPosition() / 1000;

                        // Matches against the JSON text, so only string entries count. At 30 s,
                        // ["12","30"] contains "30" and that line is highlighted, while a number
                        // entry 30 would not match.
                        if (lineActive.toString().contains("\"" + currentTime + "\"")) {

                            sendResultToJavascript("$('#tab-1 div.block div p').removeClass('lineActive');;");

                            sendResultToJavascript("$('#tab-1 div.block div p#" + currentTime + "').addClass('lineActive');");
                        }
                    }
                }, 0, 1000);
            }
        }

        // Pauses only while playing; on a paused or idle player this does nothing.
        if (action.equals("pauseMedia")) {

            if (media != null) {

                if (media.isPlaying()) {

                    media.pause();
                }
            }
        }

        // An empty array is ignored, so the previous list of highlight seconds stays in use.
        if (action.equals("lineActive")) {

            // CHECK DATA
            if (args.getJSONArray(0).length() > 0) {

                lineActive = args.getJSONArray(0);
            }
        }

        if (action.equals("stopMedia")) {

            if (media != null) {

                media.stop();
            }
        }

        // Cancels the ticks and resets the player to idle; the object is kept, and the next
        // createMedia releases it.
        if (action.equals("destroyMedia")) {

            if (media != null) {

                if (timerTask != null)
                    timerTask.cancel();

                media.reset();
            }
        }

        if (action.equals("getDuration")) {

            if (media != null) {

                // Duration in milliseconds, returned as an integer.
                callbackContext.success(media.getDuration());
            }
        }

        if (action.equals("getPosition")) {

            if (media != null) {

                // Whole seconds as "position/duration". Example: 65432 ms of 180000 ms gives
                // "65/180".
                callbackContext.success((media.getCurrentPosition() / 1000) + "/" + (media.getDuration() / 1000));
            }
        }

        if (action.equals("setVolume")) {

            if (media != null) {

                // Left and right volumes arrive as integers, so only whole values reach the
                // player: 0 mutes a channel and 1 is full volume.
                media.setVolume(args.getInt(0), args.getInt(1));
            }
        }

        if (action.equals("seekTo")) {

            if (media != null) {

                double percent = args.getDouble(0);

                // Example: 25 percent of a 200000 ms track seeks to 50000 ms.
                media.seekTo((int) Math.round((percent / 100) * media.getDuration()));
            }
        }

        // Show interstitial

        if (action.equals("showInterstitial")) {

            showInterstitial();
        }

        // CONSENT
        if (action.equals("consentEU")) {

            // Clearing the status to UNKNOWN lets checkConsentUE show the form again for users in
            // the EEA.
            ConsentInformation.getInstance(cordova.getContext()).setConsentStatus(ConsentStatus.UNKNOWN);

            checkConsentUE();

            // Returns the isEUArea value from initialize as "true" or "false"; the check started
            // above finishes later and does not change it.
            callbackContext.success(String.valueOf(isEUArea));

        }

        // HANDLED ACTIONS ARE VALID, OTHERS GO TO CORDOVA
        return action.matches("getList|getPlay|sharedAction|createMedia|playMedia|pauseMedia|lineActive|stopMedia|destroyMedia"
                + "|getDuration|getPosition|setVolume|seekTo|showInterstitial|consentEU") || super.execute(action, args, callbackContext);
    }

    // Formats milliseconds as mm:ss

    private String displayTimeMedia(int milliseconds) {

        // Integer division, with / and % applied left to right. Example: 125000 ms gives 125 s, so
        // 2 minutes and 5 seconds, formatted as "02:05".
        int minutes = milliseconds / 1000 / 60;
        int sec = milliseconds / 1000 % 60;

        return String.format("%02d", minutes) + ":" + String.format("%02d", sec);
    }

    // HTTP helper storing the response body in result, null when the request fails

    private class ServiceHandler {

        /**
         * Body of the last reply, cleared at the start of each call; it is copied into the
         * plugin's result field, which execute reads right after the call.
         */
        private String response = null;

        private static final int GET = 1;
        private static final int POST = 2;

        /**
         * Each call makes a new DefaultHttpClient and blocks the calling thread until the reply
         * has been read or an error occurs.
         */
        public ServiceHandler() {}

        public void makeServiceCall(String url, int method) {

            // Same as the three-argument call with no parameters: no form body for POST and no
            // query string for GET.
            this.makeServiceCall(url, method, null);
        }

        public void makeServiceCall(String url, int method, List<NameValuePair> params) {

            // Cleared first, so any caught failure leaves null in result instead of an older
            // reply.
            response = null;

            try {

                DefaultHttpClient httpClient = new DefaultHttpClient();

                HttpEntity httpEntity = null;

                HttpResponse httpResponse = null;

                if (method == POST) {

                    HttpPost httpPost = new HttpPost(url);

                    if (params != null) {

                        // The parameters are sent as a URL-encoded form body.
                        httpPost.setEntity(new UrlEncodedFormEntity(params));
                    }

                    httpResponse = httpClient.execute(httpPost);

                } else if (method == GET) {

                    if (params != null) {

                        String paramString = URLEncodedUtils.format(params, "utf-8");

                        // Example: the parameters action=getPlay and id=7 turn url into
                        // url?action=getPlay&id=7.
                        url += "?" + paramString;
                    }

                    HttpGet httpGet = new HttpGet(url);

                    httpResponse = httpClient.execute(httpGet);
                }

                httpEntity = httpResponse.getEntity();

                // Reads the whole response body into a string, whatever the HTTP status code.
                response = EntityUtils.toString(httpEntity);

            } catch (UnsupportedEncodingException e) {

                e.printStackTrace();

            } catch (ClientProtocolException e) {

                e.printStackTrace();

            } catch (IOException e) {

                e.printStackTrace();
            }

            // Written on every path that gets here: the reply body on success, or null after any
            // of the caught exceptions.
            result = response;
        }
    }
}
