/*
 * Runs whole play and download flows through XMPlayer, Main2Activity and MediaPlayerActivity
 * against local servers started in each test. It checks cached bytes, subtitles, seeking, byte
 * accounting and error paths. setUp writes a 5 000 000-byte MP4 with 200 chunks and its SMI
 * subtitle into the temporary folder the servers serve, then takes the movie's hash from them.
 * Play tests launch whatever activity the host starts and wait on the VideoView shadow, while
 * download tests record callbacks in Calls and wait on its status. MovieDownloader2 keeps shared
 * static state, so tearDown stops the player and the download and waits for their threads before
 * the next test runs.
 */
package com.zalbenia.griddownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;
import android.widget.VideoView;

import com.drametec.xmplayer.Main2Activity;
import com.drametec.xmplayer.R;
import com.drametec.xmplayer.Waits;
import com.quararia.simplevlcplayer.activities.MediaPlayerActivity;
import com.zalbenia.XMPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class RemoteFilesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    StandInServers servers;
    File movie;
    byte[] movieBytes;
    String webHash;
    /**
     * The activity the player is launched from; its shadow records each intent it starts.
     */
    Activity host;

    @Before
    public void setUp() throws Exception {
        movieBytes = Media.mp4(5_000_000, 200, true);
        movie = Media.write(new File(tmp.getRoot(), "movie.mp4"), movieBytes);
        Media.smi(new File(tmp.getRoot(), "movie.smi"));
        servers = new StandInServers(tmp.getRoot());
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Storage permission so downloads can be saved to the public Downloads folder.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The movie's hash as the servers know it, used as the web hash in the play and download
        // calls.
        webHash = servers.hashesOf(movie)[0];
    }

    @After
    public void tearDown() throws Exception {
        // The servers are stopped in finally, so they go down even when an earlier step throws.
        try {
            MovieDownloader2.stopPlayer();
            XMPlayer.stopDownload();
            waitDownloadEnd();
            joinLogSenders();
        } finally {
            servers.stop();
        }
    }

    /** A download's thread clears the shared state last, after its final report. */
    static void waitDownloadEnd() throws InterruptedException {
        // Polls until both static fields are null, so the next download starts on cleared state.
        Waits.until(() -> MovieDownloader2.logSender == null && MovieDownloader2.down_callback == null);
    }

    /** Waits for the traffic log senders of ended downloads to send their last report. */
    static void joinLogSenders() throws InterruptedException {
        // Scans every live thread; join waits at most 10 s for each, so a stuck sender cannot hang
        // the test indefinitely.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof TrafficLogSender) t.join(10_000);
        }
    }

    MediaPlayerActivity launch(Activity from) throws Exception {
        // Waits for from to start an activity, then builds the player from that intent;
        // getNextStartedActivity removes the intent, so two calls see two separate launches.
        Waits.until(() -> shadowOf(from).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(MediaPlayerActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    static VideoView video(MediaPlayerActivity p) {
        return p.findViewById(R.id.video);
    }

    void waitPlayingCacheOf(MediaPlayerActivity p, byte[] source) throws Exception {
        waitPlayingCacheOf(p, source, ".mp4");
    }

    void waitPlayingCacheOf(MediaPlayerActivity p, byte[] source, String ext) throws Exception {
        // The player caches to xmobilecache plus the extension, in its files folder.
        File cache = new File(p.getFilesDir(), "xmobilecache" + ext);
        Waits.until(() -> cache.getAbsolutePath().equals(shadowOf(video(p)).getVideoPath())
                && shadowOf(video(p)).getCurrentVideoState() == ShadowVideoView.START);
        // the index was there when playback started
        assertTrue(MovieDownloader2.fileParser.getOffsetWithPos(0, 1f, source.length) > MovieDownloader2.fileParser.getPlayDataOffset());
        // Then waits until the download reaches the source length and compares the cache with the
        // source byte for byte.
        Waits.until(() -> MovieDownloader2.file_down_info.getDownEndPosition(0) >= source.length);
        assertArrayEquals(source, Files.readAllBytes(cache.toPath()));
    }

    @Test
    public void deepLinkReadsSiteJsonAndPlaysFromIdc() throws Exception {
        servers.start(0, 0);
        // The deep link carries the hash, the size, the site API URL and a session key; the
        // started intent must carry the site code, real name, IDC port and subtitle path read from
        // the site.
        Uri link = Uri.parse("xmplayer://play?web_hash=" + webHash + "&fsize=" + movieBytes.length
                + "&url=" + Uri.encode("http://127.0.0.1:" + servers.sitePort + "/api") + "&session_key=k1");
        Main2Activity a = Robolectric.buildActivity(Main2Activity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        Waits.until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent started = shadowOf(a).peekNextStartedActivity();
        assertEquals(StandInServers.SITE_CODE, started.getStringExtra("extra.site_code"));
        assertEquals("movie.mp4", started.getStringExtra("extra.realname"));
        assertEquals(servers.idcPort, started.getIntExtra("extra.idc_port", 0));
        assertEquals("movie.smi", started.getStringExtra("extra.idc_smi_path"));
        // Main2Activity finishes itself once the player has been started.
        assertTrue(a.isFinishing());
        waitPlayingCacheOf(launch(a), movieBytes);
    }

    @Test
    public void remoteIdcPlayDownloadsCachePlaysAndShowsSubtitle() throws Exception {
        servers.start(0, 0);
        // Video and subtitle both come from the same IDC host and port.
        XMPlayer.startPlayer(host, StandInServers.SITE_CODE, "movie.mp4", webHash, movieBytes.length,
                "127.0.0.1", servers.idcPort, "movie.mp4", "127.0.0.1", servers.idcPort, "movie.smi");
        MediaPlayerActivity p = launch(host);
        waitPlayingCacheOf(p, movieBytes);
        // The cached subtitle, read back as UTF-8, must equal the text that Media wrote as EUC-KR.
        String smi = new String(Files.readAllBytes(new File(p.getFilesDir(), "xmobilecache.smi").toPath()), StandardCharsets.UTF_8);
        assertEquals(Media.SMI_TEXT, smi);
        TextView subtitle = p.findViewById(R.id.subtitle);
        Waits.until(() -> subtitle.getText().toString().equals("첫 번째 자막"));
        // 6000 ms is past the second cue at 5000, and its <br> is expected as a newline.
        p.setSeekTime(6000);
        Waits.until(() -> subtitle.getText().toString().equals("두 번째\n자막"));
    }

    @Test
    public void gridPlayDownloadsFromMembersOrFallsBackToLiveUrl() throws Exception {
        servers.start(0, 0, 0, 0);
        String smiUrl = "http://127.0.0.1:" + servers.sitePort + "/files/movie.smi";
        // This overload takes a live URL and a subtitle URL; the cache must fill from grid members
        // alone, with no IDC bytes.
        XMPlayer.startPlayer(host, StandInServers.SITE_CODE, "movie.mp4", webHash, movieBytes.length, "http://live", smiUrl);
        MediaPlayerActivity p = launch(host);
        waitPlayingCacheOf(p, movieBytes);
        assertTrue(servers.gridBytes.get() >= movieBytes.length);
        assertEquals(0, servers.idcBytes.get());
        p.stopPlayer();

        // An unknown hash with an rtsp URL plays that URL directly.
        XMPlayer.startPlayer(host, StandInServers.SITE_CODE, "other.mp4", "0123", 10, "rtsp://live/1", "");
        MediaPlayerActivity live = launch(host);
        assertEquals("rtsp://live/1", shadowOf(video(live)).getVideoURIString());

        // A bare scheme with nothing after it starts no player at all.
        XMPlayer.startPlayer(host, StandInServers.SITE_CODE, "other.mp4", "0123", 10, "rtsp:", "");
        assertEquals(null, shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void seekMovesDownloadAndPausesUntilBuffered() throws Exception {
        // 20 000 000 bytes, so the download is still short of the 60% target when the seek
        // arrives.
        byte[] big = Media.mp4(20_000_000, 200, true);
        File f = Media.write(new File(tmp.getRoot(), "big.mp4"), big);
        servers.start(0, 0);
        XMPlayer.startPlayer(host, StandInServers.SITE_CODE, "big.mp4", servers.hashesOf(f)[0], big.length,
                "127.0.0.1", servers.idcPort, "big.mp4", "", 0, "");
        MediaPlayerActivity p = launch(host);
        VideoView v = video(p);
        Waits.until(() -> shadowOf(v).getCurrentVideoState() == ShadowVideoView.START);
        // A 100 000 ms duration makes each seek percent worth 1000 ms.
        shadowOf(v).setDuration(100_000);
        // Lets the main looper run 600 ms of scheduled work before the seek.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // A separate parser over the source file gives the offset the player is expected to pick.
        MP4Parser parser = new MP4Parser(f.getPath());
        parser.parseAll(big.length);
        parser.loadIndexData();
        long target = parser.getOffsetWithPos(60_000, 0.6f, big.length);
        assertTrue(MovieDownloader2.file_down_info.getDownEndPosition(0) < target);

        MovieDownloader2.seek(60);
        // The target is not downloaded yet, so playback pauses at the new time.
        assertEquals(ShadowVideoView.PAUSE, shadowOf(v).getCurrentVideoState());
        assertEquals(60_000, v.getCurrentPosition());
        assertEquals(target, MovieDownloader2.seek_pos);
        Waits.until(() -> shadowOf(v).getCurrentVideoState() == ShadowVideoView.START);
        // Playback resumes only once the download from the target reaches MIN_FRONT_DOWNLOAD_SIZE
        // past the play position.
        assertTrue(MovieDownloader2.file_down_info.getDownEndPosition(target)
                >= MovieDownloader2.getCurPlayPosition() + MovieDownloader2.MIN_FRONT_DOWNLOAD_SIZE);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Seeking back 10% from 60 000 ms returns the new time, 50 000.
        assertEquals(50_000, MovieDownloader2.seekFromNow(-10));
        assertEquals(50_000, v.getCurrentPosition());
        Waits.until(() -> shadowOf(v).getCurrentVideoState() == ShadowVideoView.START);
    }

    @Test
    public void idcWithoutTheFilePlaysTheStreamUrl() throws Exception {
        servers.start(0, 0);
        String stream = "http://127.0.0.1:" + servers.sitePort + "/files/movie.mp4";
        // The stream URL is played when the IDC does not have the requested file.
        XMPlayer.setStreamUrl(stream);
        XMPlayer.startPlayer(host, StandInServers.SITE_CODE, "gone.mp4", "feed", 3_000_000L,
                "127.0.0.1", servers.idcPort, "gone.mp4", "", 0, "");
        MediaPlayerActivity first = launch(host);
        // The first player finishes, and a second one is started on the stream URL.
        MediaPlayerActivity second = launch(host);
        assertTrue(first.isFinishing());
        assertEquals(stream, shadowOf(video(second)).getVideoURIString());
    }

    /** Records what the download reports. */
    static class Calls implements XMPlayer.DownloadCallback {
        /**
         * Callbacks arrive on the download's thread while the test thread reads, which is why the
         * list is copy-on-write and status is volatile.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * 1 means no finish yet; onFinish replaces it with the final code.
         */
        volatile int status = 1;
        boolean stopOnProgress;

        public void onStart(Object obj, String realName, String save_path, long file_size) {
            events.add("start " + obj + " " + save_path + " " + file_size);
        }

        public void onProgress(Object obj, String errmsg, long save_size, long file_size) {
            events.add("progress " + save_size);
            // Stops from inside a progress report, which acts as a user stop in the middle of a
            // download.
            if (stopOnProgress) XMPlayer.stopDownload();
        }

        public void onFinish(Object obj, int status, long save_size, long file_size) {
            events.add("finish " + status + " " + save_size);
            this.status = status;
        }
    }

    /**
     * Starts a download of movie.mp4 with video and subtitle from the IDC host and returns the
     * start code.
     */
    int download(Calls calls) {
        return XMPlayer.startDownload(host, calls, "job", StandInServers.SITE_CODE, "movie.mp4", webHash, "127.0.0.1",
                movieBytes.length, "movie.mp4", servers.idcPort, "127.0.0.1", "movie.smi", servers.idcPort, "");
    }

    @Test
    public void fileDownloadSavesFileAndSubtitleToDownloads() throws Exception {
        servers.start(0, 0, 0);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        Calls calls = new Calls();
        // A null callback is refused before anything starts.
        assertEquals(XMPlayer.ERR_NEED_CALLBACK, XMPlayer.startDownload(host, null, "job", StandInServers.SITE_CODE,
                "movie.mp4", webHash, "127.0.0.1", movieBytes.length, "movie.mp4", servers.idcPort, "127.0.0.1", "movie.smi", servers.idcPort, ""));
        assertEquals(XMPlayer.ERR_OK, download(calls));
        // Waits for onFinish to replace the initial status.
        Waits.until(() -> calls.status != 1);
        File saved = new File(downloads, "movie.mp4");
        // The first event names the job object, the save path in Downloads and the file size.
        assertEquals("start job " + saved.getAbsolutePath() + " " + movieBytes.length, calls.events.get(0));
        assertTrue(calls.events.contains("progress " + movieBytes.length));
        assertEquals("finish 0 " + movieBytes.length, calls.events.get(calls.events.size() - 1));
        assertArrayEquals(movieBytes, Files.readAllBytes(saved.toPath()));
        assertEquals(Media.SMI_TEXT, new String(Files.readAllBytes(new File(downloads, "movie.smi").toPath()), StandardCharsets.UTF_8));
        // The grid served exactly the file's length, with no byte counted twice.
        assertEquals(movieBytes.length, servers.gridBytes.get());

        saved.delete();
        Calls stopped = new Calls();
        stopped.stopOnProgress = true;
        // Stopped from its own progress report, this download must finish with ERR_USER_STOP.
        download(stopped);
        Waits.until(() -> stopped.status != 1);
        assertEquals(XMPlayer.ERR_USER_STOP, stopped.status);
        // waitDownloadEnd lets the next download start on cleared state.
        waitDownloadEnd();

        // An unknown hash has no grid members, so the IDC worker fetches it; it has one byte less
        // than asked, so the download is still polling that worker when it is stopped.
        Calls idcStopped = new Calls();
        idcStopped.stopOnProgress = true;
        XMPlayer.startDownload(host, idcStopped, "job", StandInServers.SITE_CODE, "movie.mp4", "unknown", "127.0.0.1",
                movieBytes.length + 1, "movie.mp4", servers.idcPort, "127.0.0.1", "movie.smi", servers.idcPort, "");
        Waits.until(() -> idcStopped.status != 1);
        assertEquals(XMPlayer.ERR_USER_STOP, idcStopped.status);
        waitDownloadEnd();

        // While a player is streaming, a new download is refused with ERR_ON_STREAMMING.
        XMPlayer.startPlayer(host, StandInServers.SITE_CODE, "movie.mp4", webHash, movieBytes.length,
                "127.0.0.1", servers.idcPort, "movie.mp4", "", 0, "");
        launch(host);
        assertEquals(XMPlayer.ERR_ON_STREAMMING, download(new Calls()));
    }

    @Test
    public void trafficLogReportsIdcAndGridBytes() throws Exception {
        servers.start(0, 0);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        Calls calls = new Calls();
        download(calls);
        Waits.until(() -> calls.status == 0);
        waitDownloadEnd();
        joinLogSenders();
        // The subtitle's bytes also pass through the IDC but are left out of the reported CDN
        // bytes.
        long smiBytes = new File(tmp.getRoot(), "movie.smi").length();
        long cdn = 0, peer = 0;
        for (String report : servers.reports) {
            // Each report is space-separated: site code, CDN bytes, peer bytes.
            String[] f = report.split(" ");
            assertEquals(StandInServers.SITE_CODE, f[0]);
            cdn += Long.parseLong(f[1]);
            peer += Long.parseLong(f[2]);
        }
        assertEquals(servers.idcBytes.get() - smiBytes, cdn);
        assertEquals(movieBytes.length, cdn);
        assertEquals(servers.gridBytes.get(), peer);
    }

    @Test
    public void remoteAviAndMkvPlayWithTheirIndexFirst() throws Exception {
        servers.start(0, 0);
        for (String name : new String[]{"clip.avi", "clip.mkv"}) {
            // AVI with 75 pairs of 40 000-byte chunks, or MKV with 150 clusters of 40 000 bytes;
            // both keep their index at the end of the file.
            byte[] bytes = name.endsWith(".avi") ? Media.avi(75, 40_000, true) : Media.mkv(150, 40_000);
            File f = Media.write(new File(tmp.getRoot(), name), bytes);
            XMPlayer.startPlayer(host, StandInServers.SITE_CODE, name, servers.hashesOf(f)[0], bytes.length,
                    "127.0.0.1", servers.idcPort, name, "", 0, "");
            MediaPlayerActivity p = launch(host);
            // The last four characters of the name give the cache extension, .avi or .mkv.
            waitPlayingCacheOf(p, bytes, name.substring(name.length() - 4));
            assertTrue(MovieDownloader2.fileParser.getMoovBoxOffset() > 0);
            // The header region must be found, and it must come before the data region.
            assertTrue(MovieDownloader2.fileParser.getMdatBoxOffset() > MovieDownloader2.fileParser.getMoovBoxOffset());
            // Stopped and waited for before the next format reuses the static state.
            MovieDownloader2.stopPlayer();
            waitDownloadEnd();
        }
    }

    @Test
    public void unreadableHeaderShowsErrorAndStops() throws Exception {
        // 3 000 000 zero bytes under an .avi name, so no header can be found.
        File f = Media.write(new File(tmp.getRoot(), "bad.avi"), new byte[3_000_000]);
        servers.start(0, 0);
        XMPlayer.startPlayer(host, StandInServers.SITE_CODE, "bad.avi", servers.hashesOf(f)[0], 3_000_000L,
                "127.0.0.1", servers.idcPort, "bad.avi", "", 0, "");
        MediaPlayerActivity p = launch(host);
        Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("파일 헤더 정보 오류", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Confirming the error dialog closes the player.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until(p::isFinishing);
    }
}
