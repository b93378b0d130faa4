/*
 * Drives VideoManager under Robolectric with shadowed media players. setUp registers one playable
 * source and one whose data source throws, presets the texture support flags, and counts loaded
 * and error callbacks. Each test creates a texture and then calls drawFrameAndPrepare. That helper
 * runs one frame, polls until preparation has failed or queued its prepared event, and then idles
 * the main looper so the callbacks run on the test thread. The player map and the free-slot list
 * are private fields read by reflection, so renaming them breaks these tests.
 */
package com.evvivo.architect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Videos on textures, as on a device with GL_OES_EGL_image_external; the frames of the render
 * thread are called by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoManagerTest {

    private static final String URL = "http://127.0.0.1/clip.mp4";
    private static final String BAD_URL = "http://127.0.0.1/missing.mp4";

    private VideoManager manager;
    /**
     * Volatile because the polling loop reads these counts while another thread may be the one
     * that increments them.
     */
    private volatile int loaded;
    private volatile int errors;

    @Before
    public void setUp() {
        // MediaInfo takes a duration of 1000 ms and a preparation delay of 0, so the shadow
        // prepares at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(BAD_URL), new IOException("unreachable"));
        manager = new VideoManager(Robolectric.buildActivity(Activity.class).setup().get());
        // Presets both flags together, so the manager behaves as if support had already been
        // checked and found.
        ReflectionHelpers.setField(manager, "supportChecked", true);
        ReflectionHelpers.setField(manager, "supportsVideoOnTexture", true);
        manager.setVideoActionListener(new IVideoActionListener() {
            public void onVideoLoaded(long videoId) { loaded++; }
            public void onVideoStartsPlaying(long videoId, int remainingPlaytimes) {}
            public void onVideoFinishedPlaying(long videoId, int playerId) {}
            public void onVideoError(long videoId, String errorType) { errors++; }
            public void onUpdateVideoTextureId(long videoId, int textureId, float videoRatio, float[] textureMatrix) {}
        });
    }

    /** Draws a frame and waits until the preparation thread has failed or has posted its prepared event. */
    private MediaPlayer drawFrameAndPrepare(long id) throws InterruptedException {
        // A live reference to the manager's own map, so the polling loop sees the player as soon
        // as the preparation thread adds it.
        final Map<Long, MediaPlayer> players = ReflectionHelpers.getField(manager, "mediaId2Mediaplayer");
        final int errorsBefore = errors;
        manager.onDrawFrame();
        // Runs at most 500 rounds of 10 ms, about 5 seconds. It stops when the error count
        // changes, or when the player exists and its handler holds an undelivered MEDIA_EVENT,
        // which is the prepared event still waiting on the paused main looper.
        for (int i = 0; i < 500 && errors == errorsBefore && !(players.containsKey(id) && shadowOf(players.get(id)).getHandler().hasMessages(ShadowMediaPlayer.MEDIA_EVENT)); i++) {
            Thread.sleep(10);
        }
        // Delivers the queued prepared event, and any posted error, so onVideoLoaded or
        // onVideoError runs before the caller's assertions.
        shadowOf(Looper.getMainLooper()).idle();
        return players.get(id);
    }

    private int freeSlots() {
        // The tests expect 10 here whenever no player is held, so any slot returned twice would
        // show up as 11.
        return ReflectionHelpers.<List<Integer>>getField(manager, "freePlayers").size();
    }

    @Test
    public void aVideoStartsAgainAfterAStopAndAfterThePauseOfTheApp() throws Exception {
        manager.createVideoTexture(1, URL);
        drawFrameAndPrepare(1);
        assertEquals(1, loaded);
        manager.playVideo(1, 1);
        MediaPlayer player = ReflectionHelpers.<Map<Long, MediaPlayer>>getField(manager, "mediaId2Mediaplayer").get(1L);
        assertTrue(player.isPlaying());

        manager.stopVideo(1);
        // Replaying a stopped video may post work to the main looper, so the looper is idled
        // before the player is checked.
        manager.playVideo(1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        // A play count of 1 must leave the player not looping, both here and after the resume
        // below.
        assertFalse(player.isLooping());

        // the pause of the app resets the player; its resume prepares it again and plays on once
        manager.pause();
        manager.resume();
        // resume alone does not prepare the player again; that needs a new frame. The player is
        // fetched from the map again because it may be a different instance.
        player = drawFrameAndPrepare(1);
        assertTrue(player.isPlaying());
        assertFalse(player.isLooping());
    }

    @Test
    public void everyPlayerSlotGoesBackToThePoolOnce() throws Exception {
        // a source that cannot be set
        manager.createVideoTexture(1, BAD_URL);
        // Setting the data source throws the registered IOException, which must count exactly one
        // error and give the slot back.
        drawFrameAndPrepare(1);
        assertEquals(1, errors);
        assertEquals(10, freeSlots());

        // a video destroyed while playing
        manager.createVideoTexture(2, URL);
        drawFrameAndPrepare(2);
        manager.playVideo(2, 1);
        manager.destroyVideo(2);
        // One more frame runs after destroyVideo before the pool is counted.
        manager.onDrawFrame();
        assertEquals(10, freeSlots());

        // a video played to its end, then the app paused
        manager.createVideoTexture(3, URL);
        final MediaPlayer player = drawFrameAndPrepare(3);
        manager.playVideo(3, 1);
        // Simulates playback reaching its end; idling then runs the manager's completion handling
        // on the main looper.
        shadowOf(player).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        manager.pause();
        // The pause after completion must not return the same slot again, so the count stays at 10
        // and does not become 11.
        assertEquals(10, freeSlots());
    }
}
