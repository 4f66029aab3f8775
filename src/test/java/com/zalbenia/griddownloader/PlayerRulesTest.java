/*
 * Drives MovieDownloader2's static state directly to check two things: how a seek percentage
 * becomes a playback time and a file offset, and how the read-ahead window is sized from the file
 * length. player builds a MediaPlayerActivity and hands its details to setBasicInfo. tearDown
 * calls setClear so that static fields set by one test do not leak into the next.
 */
package com.zalbenia.griddownloader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.VideoView;

import com.drametec.xmplayer.R;
import com.drametec.xmplayer.Waits;
import com.quararia.simplevlcplayer.activities.MediaPlayerActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** How MovieDownloader2 maps seeks to file offsets and sizes its read-ahead. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        MovieDownloader2.setClear();
    }

    /**
     * The extras give the activity a hash and a name to start with; the cache folder, extension,
     * size and videoUrl go in through setBasicInfo.
     */
    MediaPlayerActivity player(String ext, long size, String videoUrl) {
        Intent local = new Intent().putExtra("extra.webhash", "").putExtra("extra.realname", "/none.mp4");
        MediaPlayerActivity p = Robolectric.buildActivity(MediaPlayerActivity.class, local).setup().get();
        MovieDownloader2.setBasicInfo(p, "site", tmp.getRoot().getPath(), "cache", ext, "cache.smi", "a" + ext, "h", size,
                "", 0, "", "", 0, "", "", "auto", videoUrl);
        return p;
    }

    @Test
    public void seekPercentagesAreClampedAndFallBackToProportionalOffsets() throws Exception {
        byte[] mp4 = Media.mp4(10_000_000, 100, true);
        File f = Media.write(new File(tmp.getRoot(), "cache.mp4"), mp4);
        MediaPlayerActivity p = player(".mp4", mp4.length, "");
        VideoView video = p.findViewById(R.id.video);
        MovieDownloader2.fileParser = new MP4Parser(f.getPath());
        MovieDownloader2.fileParser.parseAll(mp4.length);
        MovieDownloader2.is_started = true;
        // Playback is at 0 of a 100 000 ms duration, so a percentage p maps to p * 1000 ms.
        MovieDownloader2.setPlayState(0, 100_000);
        // The play data is every byte after mdat's start at 480.
        long data = mp4.length - 480;

        // Below 0 is clamped to time 0 and to the play data start.
        MovieDownloader2.seek(-20);
        assertEquals(0, video.getCurrentPosition());
        assertEquals(480, MovieDownloader2.seek_pos);
        // Above 100 is clamped to 99%, which is 99 000 ms; with no chunk index the offset is
        // proportional, backed off by 1 024 000 bytes.
        MovieDownloader2.seek(150);
        assertEquals(99_000, video.getCurrentPosition());
        assertEquals(480 + (long) (data * 0.99f) - 1_024_000, MovieDownloader2.seek_pos);

        // Once the index is loaded, seek uses the parser's chunk-based offset for 50 000 ms at
        // share 0.5.
        MovieDownloader2.fileParser.loadIndexData();
        MovieDownloader2.seek(50);
        assertEquals(MovieDownloader2.fileParser.getOffsetWithPos(50_000, 0.5f, mp4.length), MovieDownloader2.seek_pos);
    }

    @Test
    public void readAheadGrowsWithFileSize() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The player hand-off to the original stream shows up as this activity's next started
        // activity.
        MovieDownloader2.setStartActivity(host);
        // Pairs of file size and expected window, in units of 1 024 000 bytes: 8 below 512 000
        // 000, 10 from 512 000 000, 20 at 4 096 000 000.
        long[][] windows = {{511_999_999L, 8}, {512_000_000L, 10}, {4_096_000_000L, 20}};
        for (long[] w : windows) {
            // a format with no parser goes to the original stream, after the window is set
            MediaPlayerActivity p = player(".wmv", w[0], "http://127.0.0.1/v.wmv");
            MovieDownloader2.startDownload();
            assertEquals(w[1] * 1_024_000, MovieDownloader2.MAX_FRONT_DOWNLOAD_SIZE);
            Waits.until(p::isFinishing);
            // getNextStartedActivity removes this round's hand-off, so the next size starts with
            // an empty queue.
            Waits.until(() -> shadowOf(host).getNextStartedActivity() != null);
        }
    }
}
