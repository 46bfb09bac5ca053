/*
 * Checks that AudioPlaybackService will not play without a signed-in session. A queue request is
 * turned down at once. A single stream is accepted and sent to the service as an intent, then
 * fails only when the service runs. The last test checks that the long video link lands in its own
 * intent extra and not in the agent extra.
 */
package com.dordevex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaybackGateTest {
    @Test
    public void queueIsNotAcceptedWithoutSession() {
        Application app = RuntimeEnvironment.getApplication();
        // A returned token of 0 means the queue was not taken.
        assertEquals(0L, AudioPlaybackService.playQueueWithToken(app,
                Collections.singletonList(new AudioPlaybackService.Entry("dQw4w9WgXcQ", "Canción", "Artista")), 0, false));
    }

    @Test
    public void streamWithoutSessionEndsInMembershipRequired() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // play only sends the start intent and returns true; the refusal shows up later in the
        // service's snapshot.
        assertTrue(AudioPlaybackService.play(app, "https://rr3---sn-abc.googlevideo.com/videoplayback?itag=140",
                "Canción", "Artista", "https://www.youtube.com/watch?v=dQw4w9WgXcQ"));
        Intent play = shadowOf(app).getNextStartedService();
        // Robolectric does not run started services by itself, so the captured intent is delivered
        // by hand through startCommand.
        Robolectric.buildService(AudioPlaybackService.class, play).create().startCommand(0, 1);
        // The loop drains the main looper and sleeps until the state turns ERROR or fifteen
        // seconds pass.
        long deadline = System.currentTimeMillis() + 15_000;
        while (AudioPlaybackService.snapshot().state != AudioPlaybackService.State.ERROR && System.currentTimeMillis() < deadline) {
            Screens.idle();
            Thread.sleep(20);
        }
        AudioPlaybackService.Snapshot snapshot = AudioPlaybackService.snapshot();
        assertEquals(AudioPlaybackService.State.ERROR, snapshot.state);
        assertEquals("membership_required", snapshot.errorCode);
    }

    @Test
    public void videoUrlTravelsAsVideoAndNotAsUserAgent() {
        Application app = RuntimeEnvironment.getApplication();
        // The video link is grown past 700 characters by repeating a query pair.
        StringBuilder video = new StringBuilder("https://rr3---sn-abc.googlevideo.com/videoplayback?itag=137");
        while (video.length() <= 700) video.append("&sig=0123456789abcdef");
        assertTrue(AudioPlaybackService.play(app, "https://rr3---sn-abc.googlevideo.com/videoplayback?itag=140",
                "Canción", "Artista", "https://www.youtube.com/watch?v=dQw4w9WgXcQ", video.toString()));
        Intent play = shadowOf(app).getNextStartedService();
        // The whole link arrives unchanged in the video extra and is not what the agent extra
        // holds.
        assertEquals(video.toString(), play.getStringExtra("video"));
        assertNotEquals(video.toString(), play.getStringExtra("agent"));
    }
}
