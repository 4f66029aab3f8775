/*
 * Tests of the intent extras XMPlayer.startPlayer builds for MediaPlayerActivity, reading each
 * launched intent from the activity's shadow.
 */
package com.zalbenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XMPlayerTest {
    @Test
    public void streamUrlIsForOneLaunchAndCharsetStays() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        XMPlayer.setSmiCharset("cp949");
        // The stream URL set here reaches only the next launch, while the charset stays for both,
        // as the asserts below check.
        XMPlayer.setStreamUrl("http://cdn/v.mp4");
        XMPlayer.startPlayer((Context) a, "s", "v.mp4", "h", 10, "1.1.1.1", 1, "p", "2.2.2.2", 2, "q");
        Intent first = shadowOf(a).getNextStartedActivity();
        XMPlayer.startPlayer(a, "s", "v.mp4", "h", 10, "1.1.1.1", 1, "p", "2.2.2.2", 2, "q");
        Intent second = shadowOf(a).getNextStartedActivity();
        assertEquals("http://cdn/v.mp4", first.getStringExtra("extra.video_url"));
        assertEquals("", second.getStringExtra("extra.video_url"));
        for (Intent i : new Intent[]{first, second}) {
            assertEquals("cp949", i.getStringExtra("extra.smi_charset"));
            assertEquals("2.2.2.2", i.getStringExtra("extra.idc_smi_ip"));
            assertEquals(2, i.getIntExtra("extra.idc_smi_port", 0));
            assertEquals(10, i.getLongExtra("extra.file_size", 0));
        }
        // Restores the charset, since it stays set for later tests in the run.
        XMPlayer.setSmiCharset("auto");
    }

    @Test
    public void gridPlayWithoutMembersNeedsALiveUrl() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // With no URL this launch starts nothing at all.
        XMPlayer.startPlayer((Context) a, "s", "v.mp4", "nohash", 10, null, "");
        assertNull(shadowOf(a).getNextStartedActivity());
        XMPlayer.startPlayer((Context) a, "s", "v.mp4", "nohash", 10, "http://live/1", "");
        Intent live = shadowOf(a).getNextStartedActivity();
        // With a URL the player gets an empty webhash, so MediaPlayerActivity takes its
        // direct-play path rather than starting the downloader.
        assertEquals("", live.getStringExtra("extra.webhash"));
        assertEquals("http://live/1", live.getStringExtra("extra.video_url"));
    }
}
