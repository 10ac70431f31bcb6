/*
 * Checks EngineApi's audio player against Robolectric's ShadowMediaPlayer: buffering progress,
 * playback ticks, line highlighting and the plain controls. Each test first creates the player on
 * a registered 10 s source, then drives it through exec and reads the javascript: URLs the page
 * gets. Tick updates arrive as tasks posted to the main thread from elsewhere, so tests poll the
 * main looper with pageCalls and pageReceives rather than idling once.
 */
package com.belveZa.parlonsFr2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class PlayerTest extends AppTest {

    /**
     * The plug-in's MediaPlayer, read by reflection in createMedia; null until then.
     */
    private MediaPlayer media;

    // A 10 s AUDIO ON THE BACKEND, LOADED AS THE PAGE LOADS IT
    private ShadowMediaPlayer createMedia() throws Exception {

        // MediaInfo(10000, 0) means 10 000 ms long with no preparation delay; the plug-in is
        // expected to build this URL from the backend URL, the audio folder and the file name.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(backend.getUrl() + "/Public/FrenchConversationsPart1_Audios/au_cafe.mp3"), new MediaInfo(10000, 0));
        exec("createMedia", "au_cafe.mp3");
        media = ReflectionHelpers.getField(engine(), "media");
        return shadowOf(media);
    }

    // EACH javascript: URL THE PAGE RECEIVES FROM THE TASKS QUEUED ON THE MAIN THREAD
    private List<String> pageCalls() {

        List<String> calls = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {

            // One task at a time, so each page call is recorded, not only the last.
            looper.runOneTask();
            calls.add(shadowOf(webView).getLastLoadedUrl());
        }
        return calls;
    }

    // WAITS FOR THESE PAGE CALLS (THE PLAYER TICKS ON ITS OWN THREAD)
    private boolean pageReceives(String... expected) throws InterruptedException {

        List<String> calls = new ArrayList<>();
        // 150 rounds of 20 ms: gives up after about 3 s.
        for (int i = 0; i < 150 && !calls.containsAll(Arrays.asList(expected)); i++) {

            Thread.sleep(20);
            calls.addAll(pageCalls());
        }
        return calls.containsAll(Arrays.asList(expected));
    }

    @Test
    public void bufferingDrivesTheBarsUntilTheAudioIsLoaded() throws Exception {

        createMedia();
        // Android's MediaPlayer keeps its buffering listener in this private field; calling it
        // directly fakes the player's buffering events.
        MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(media, "mOnBufferingUpdateListener");

        buffering.onBufferingUpdate(media, 50);
        assertEquals("javascript:$('#myLoader').css('width', '50%');", lastJs());

        // At 100% the play button is shown instead of a new bar width.
        buffering.onBufferingUpdate(media, 100);
        assertEquals("javascript:$('#play_button').css('display', 'block');", lastJs());

        // ONCE LOADED, NOTHING MORE
        buffering.onBufferingUpdate(media, 40);
        assertEquals("javascript:$('#play_button').css('display', 'block');", lastJs());
    }

    @Test
    public void playingHighlightsTheLineOfTheCurrentSecond() throws Exception {

        ShadowMediaPlayer player = createMedia();
        exec("lineActive", new JSONArray("[\"5\", \"7\"]"));
        exec("seekTo", 50);
        exec("playMedia");

        assertTrue(pageReceives("javascript:$('#audio_duration').html('00:05/00:10');", "javascript:$('#myBar').css('width', '50.0%');",
                "javascript:$('#tab-1 div.block div p#5').addClass('lineActive');"));

        // AN EMPTY LIST KEEPS THE OLD ONE
        exec("lineActive", new JSONArray());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(pageReceives("javascript:$('#tab-1 div.block div p#7').addClass('lineActive');"));

        // AT THE END
        player.invokeCompletionListener();
        // Read without idling the looper, so the completion's page call must arrive at once.
        assertEquals("javascript:$('#play_button').attr('src', './img/play.png');", shadowOf(webView).getLastLoadedUrl());
        assertEquals(1, interstitial().showCount);
    }

    @Test
    public void theTicksEndWithTheAudio() throws Exception {

        createMedia();
        exec("playMedia");
        exec("pauseMedia");
        exec("playMedia");
        assertTrue(pageReceives("javascript:$('#audio_duration').html('00:00/00:10');"));
        exec("destroyMedia");
        // Drains calls queued before destroyMedia, so only later ones are checked.
        pageCalls();

        // A SECOND LATER, NOTHING MORE
        Thread.sleep(1100);
        assertFalse(pageCalls().contains("javascript:$('#audio_duration').html('00:00/00:10');"));
    }

    @Test
    public void controlsActOnThePlayer() throws Exception {

        ShadowMediaPlayer player = createMedia();

        // Milliseconds, from the registered MediaInfo.
        assertEquals("10000", exec("getDuration"));
        exec("seekTo", 50);
        // Seconds played over total seconds: 50% of 10 s gives 5/10.
        assertEquals("5/10", exec("getPosition"));

        exec("setVolume", 1, 0);
        assertEquals(1f, player.getLeftVolume(), 0f);
        assertEquals(0f, player.getRightVolume(), 0f);

        exec("playMedia");
        exec("pauseMedia");
        assertEquals(State.PAUSED, player.getState());
        exec("stopMedia");
        assertEquals(State.STOPPED, player.getState());
        exec("destroyMedia");
        assertEquals(State.IDLE, player.getState());
    }

    @Test
    public void controlsBeforeCreateMediaDoNothing() throws Exception {

        for (String action : new String[] {"playMedia", "pauseMedia", "stopMedia", "destroyMedia", "getDuration", "getPosition"}) {

            // Null means the action sent no result to the callback.
            assertNull(exec(action));
        }
        // These send no result, so the test only needs them not to throw.
        exec("seekTo", 50);
        exec("setVolume", 1, 1);
    }
}
