/*
 * Drives SoundManager against Robolectric's fake MediaPlayer. Sounds are registered with a fixed
 * length or a load error, and time on the main looper is advanced by hand. The listener turns each
 * callback into a string of event and media id on a blocking queue. The tests read that queue in
 * order to check how players are returned to the pool.
 */
package com.evvivo.architect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Activity;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {

    private static final String CHIME = "http://sounds.example/chime.mp3";
    private static final String MUSIC = "http://sounds.example/music.mp3";
    private static final String MISSING = "http://sounds.example/missing.mp3";

    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    private SoundManager manager;

    @Before
    public void setUp() {
        // the chime ends after one second, the music plays on through the test
        ShadowMediaPlayer.addMediaInfo(toDataSource(CHIME), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A length of 1,000,000 ms never ends within the one-second steps these tests advance.
        ShadowMediaPlayer.addMediaInfo(toDataSource(MUSIC), new ShadowMediaPlayer.MediaInfo(1000000, 0));
        // Setting this data source throws, which the manager is expected to report as an error
        // event for the sound's id.
        ShadowMediaPlayer.addException(toDataSource(MISSING), new IOException("not found"));
        manager = new SoundManager(Robolectric.buildActivity(Activity.class).setup().get(), new ISoundActionListener() {
            public void onSoundFinishedLoading(String uri) {
            }

            public void onSoundStartsPlaying(String uri, int mediaId, int remainingLoops) {
                events.add("start " + mediaId);
            }

            public void onSoundFinishedPlaying(String uri, int mediaId, int playerId) {
                events.add("finish " + mediaId);
            }

            public void onSoundError(String uri, int mediaId, String message) {
                events.add("error " + mediaId);
            }
        });
    }

    private String nextEvent() throws InterruptedException {
        // Polling times out after five seconds and returns null, so a missing event fails the next
        // assertEquals instead of hanging the test.
        return events.poll(5, TimeUnit.SECONDS);
    }

    /** Waits for the sound's preparation thread to start it and let go of the pool. */
    private void assertStarts(int mediaId) throws InterruptedException {
        assertEquals("start " + mediaId, nextEvent());
        manager.pauseAudio(-1);
    }

    private static void playOneSecond() {
        // One second of main-looper time is exactly the chime's length, so its completion is
        // delivered during this call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void everyEndedSoundGivesItsPlayerBackToThePool() throws Exception {
        // one round more than the pool has players
        for (int i = 0; i < 16; i++) {
            // Each round ends four sounds in different ways: a failed load, a stop, a destroy and
            // a finished loop. Repeating the rounds past the pool's size only passes if every one
            // of these ways frees its player.
            final int missing = manager.playAudio(MISSING);
            assertEquals("error " + missing, nextEvent());

            final int stopped = manager.playAudio(CHIME);
            assertStarts(stopped);
            manager.stopAudio(stopped);

            final int destroyed = manager.playAudio(MUSIC);
            assertStarts(destroyed);
            manager.destroyAudio(MUSIC);

            final int looped = manager.playAudioLoop(CHIME, 2);
            assertStarts(looped);
            playOneSecond();
            // The second play of the loop reports the next id, looped + 1, and the finish event
            // carries that later id.
            assertStarts(looped + 1);
            playOneSecond();
            assertEquals("finish " + (looped + 1), nextEvent());
        }
    }

    @Test
    public void anEndedSoundsIdNoLongerReachesThePlayerOfALaterSound() throws Exception {
        // the music holds all players but one
        for (int i = 0; i < 14; i++) {
            assertStarts(manager.playAudio(MUSIC));
        }
        // With the music holding all the other players, this chime and the later one must share
        // the one free player.
        final int ended = manager.playAudio(CHIME);
        assertStarts(ended);
        playOneSecond();
        assertEquals("finish " + ended, nextEvent());

        final int later = manager.playAudio(CHIME);
        assertStarts(later);
        // The ended chime's id is used after its player has passed to the later chime. The finish
        // expected next shows the stop did not reach that player.
        manager.stopAudio(ended);
        playOneSecond();

        assertEquals("finish " + later, nextEvent());
    }
}
