/*
 * Checks the conversation actions against the local Backend: the full list, one conversation, an
 * answer that cannot be parsed and the offline case. Each test reads the last javascript: URL the
 * page got and the form fields the backend recorded.
 */
package com.belveZa.parlonsFr2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ConversationTest extends AppTest {

    @Test
    public void getListSendsEveryConversation() throws Exception {

        exec("getList");

        String js = lastJs();
        assertTrue(js, js.startsWith("javascript:getList([{"));
        // The backend joins every stored file, so each title must appear; their order is not
        // checked.
        assertTrue(js.contains("\"title\":\"Au café\"") && js.contains("\"title\":\"À la gare\"") && js.contains("\"title\":\"Au marché\""));
        Map<String, String> request = backend.requests.get(0);
        assertEquals("getListAll", request.get("action"));
        // The app's package name goes to the backend as pk.
        assertEquals("com.belveZa.parlonsFr2", request.get("pk"));
    }

    @Test
    public void getPlaySendsThatConversationAfterTheInterstitial() throws Exception {

        exec("getPlay", "2");

        // Passed through JSONObject so the expected text has the same serialised form as the page
        // call.
        String conversation = Files.readString(Paths.get("stubs/backend/2.json")).trim();
        assertEquals("javascript:getPlay(" + new JSONObject(conversation) + ", 'http://www.app-backend.example/Public/FrenchConversationsPart1_Expressions/')", lastJs());
        assertEquals("2", backend.requests.get(0).get("id"));
        // getPlay shows the interstitial before the conversation reaches the page.
        assertEquals(1, interstitial().showCount);
    }

    /**
     * The backend answers id 9 with an empty body; the plug-in fails to parse it and the
     * JSONException leaves exec, after preload was the only page call made.
     */
    @Test
    public void anAnswerThatIsNoConversationReachesNoScript() throws Exception {

        // THE BACKEND ANSWERS NOTHING FOR AN ID IT DOES NOT HOLD
        assertThrows(JSONException.class, () -> exec("getPlay", "9"));
        assertEquals("javascript:preload()", lastJs());
    }

    @Test
    public void offlineSendsNoRequest() throws Exception {

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is the state the plug-in must treat as offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        exec("getList");

        assertEquals("javascript:connectionInternetOffline()", lastJs());
        assertTrue(backend.requests.isEmpty());
    }
}
