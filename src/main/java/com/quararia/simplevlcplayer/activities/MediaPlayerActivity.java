/*
 * Plays one video either straight from an intent path or through MovieDownloader2. Without a
 * webhash extra it plays the local file or URL at once. With one, it sets remote, hands the
 * intent's file, server and subtitle extras to the downloader, and waits for start(), which loads
 * the SMI beside the cache file and plays that file. A ticker on the main looper keeps the seek
 * bar and subtitle in step with the position and, when remote, reports that position to the
 * downloader. The remote flag routes skip, seek and rotate either to the downloader or to the
 * VideoView. The public control methods post to the UI thread so other threads may call them.
 */
package com.quararia.simplevlcplayer.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.drametec.xmplayer.R;
import com.zalbenia.XMPlayer;
import com.zalbenia.griddownloader.MovieDownloader2;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 동영상 플레이어.
 * webhash 가 비어 있으면 로컬 파일(extra.realname) 또는 스트림(extra.video_url)을 바로 재생하고,
 * 아니면 MovieDownloader2 가 캐시 파일에 받는 원격 파일을 start() 가 불릴 때 재생한다.
 */
public class MediaPlayerActivity extends Activity implements SeekBar.OnSeekBarChangeListener {
    /**
     * Base name shared by the cache video and its subtitle, e.g. the files dir plus
     * "/xmobilecache.mkv" and "/xmobilecache.smi".
     */
    static final String CACHE_NAME = "xmobilecache";
    /**
     * Group 1 is the start time in digits, with or without quotes and in any case, e.g. <sync
     * start="1500" class=KR> gives 1500.
     */
    static final Pattern SYNC = Pattern.compile("<SYNC\\s+Start\\s*=\\s*\"?(\\d+)\"?[^>]*>", Pattern.CASE_INSENSITIVE);

    VideoView videoView;
    SeekBar seekBar;
    TextView subtitleView;
    boolean remote = false;
    String cachePath, smiPath;
    /**
     * Maps each cue start in milliseconds to its text; a TreeMap, so floorEntry finds the last cue
     * begun at or before the position.
     */
    TreeMap<Long, String> subtitles = new TreeMap<>();
    final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Every half second the position and duration go to the downloader, and the seek bar and the
     * subtitle follow the position.
     */
    final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            long pos = videoView.getCurrentPosition();
            long duration = videoView.getDuration();
            if (remote) {
                MovieDownloader2.setPlayState(pos, duration);
            }
            // Leaves the bar alone while the duration is not positive, so nothing is divided by
            // zero; e.g. 5000 of 20000 ms gives 25.
            if (duration > 0) {
                seekBar.setProgress((int) (pos * 100 / duration));
            }
            Map.Entry<Long, String> line = subtitles.floorEntry(pos);
            subtitleView.setText(line == null ? "" : line.getValue());
            // Reschedules itself; play, stopPlayer and onDestroy remove it.
            handler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);
        videoView = findViewById(R.id.video);
        subtitleView = findViewById(R.id.subtitle);
        seekBar = findViewById(R.id.seek);
        seekBar.setOnSeekBarChangeListener(this);
        findViewById(R.id.skip_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { skip(-10); }
        });
        findViewById(R.id.skip_forward).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { skip(10); }
        });
        findViewById(R.id.rotate).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { rotate(); }
        });
        findViewById(R.id.normal_quality).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { MovieDownloader2.playOriginalStream(true); }
        });
        findViewById(R.id.stop).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                XMPlayer.stopPlayer();
                stopPlayer();
            }
        });

        Intent i = getIntent();
        String webhash = i.getStringExtra("extra.webhash");
        String realName = i.getStringExtra("extra.realname");
        String videoUrl = i.getStringExtra("extra.video_url");
        if (webhash == null || webhash.length() <= 0) {
            // A local file or a stream already is the original.
            findViewById(R.id.normal_quality).setVisibility(View.GONE);
            // realname wins over video_url; when both are empty, play returns without starting
            // anything.
            play(realName != null && realName.length() > 0 ? realName : videoUrl);
            return;
        }

        remote = true;
        String base = getFilesDir().getAbsolutePath();
        // realName must be non-null on this path; e.g. "Trip.MKV" gives ".mkv", and a name without
        // a dot gives a cache file with no extension.
        int dot = realName.lastIndexOf('.');
        String ext = dot >= 0 ? realName.substring(dot).toLowerCase() : "";
        cachePath = base + "/" + CACHE_NAME + ext;
        smiPath = base + "/" + CACHE_NAME + ".smi";
        MovieDownloader2.setBasicInfo(this, i.getStringExtra("extra.site_code"), base, CACHE_NAME, ext, CACHE_NAME + ".smi"
                , realName
                , webhash, i.getLongExtra("extra.file_size", 0)
                , i.getStringExtra("extra.idc_ip"), i.getIntExtra("extra.idc_port", 0), i.getStringExtra("extra.idc_file_path")
                , i.getStringExtra("extra.idc_smi_ip"), i.getIntExtra("extra.idc_smi_port", 0), i.getStringExtra("extra.idc_smi_path")
                , i.getStringExtra("extra.smi_url"), i.getStringExtra("extra.smi_charset"), videoUrl);
        // Comes after setBasicInfo has passed the file, server and subtitle details.
        MovieDownloader2.startDownload();
    }

    /**
     * Called by the downloader from its thread once the cache file holds enough to play.
     */
    public void start() {
        runOnUiThread(new Runnable() {
            public void run() {
                // Subtitles load before play so the first tick already finds them.
                loadSubtitle(smiPath);
                play(cachePath);
            }
        });
    }

    void play(String path) {
        if (path == null || path.length() <= 0) return;
        if (path.contains("://")) {
            videoView.setVideoURI(Uri.parse(path));
        } else {
            videoView.setVideoPath(path);
        }
        videoView.start();
        // Removing before posting keeps a single ticker when play runs more than once.
        handler.removeCallbacks(ticker);
        handler.post(ticker);
    }

    /**
     * Reads the SMI saved beside the cache file: each SYNC Start block, its tags stripped, shows
     * from its time on.
     */
    void loadSubtitle(String path) {
        // Cleared first so a missing or unreadable file leaves no cues from before.
        subtitles.clear();
        File f = new File(path);
        if (!f.exists()) return;
        try {
            byte[] data = new byte[(int) f.length()];
            RandomAccessFile file = new RandomAccessFile(f, "r");
            file.readFully(data);
            file.close();
            String smi = new String(data, StandardCharsets.UTF_8);
            Matcher m = SYNC.matcher(smi);
            long start = -1;
            int textStart = 0;
            while (true) {
                boolean found = m.find();
                // start stays -1 until the first tag, so text before it is dropped. Each later
                // match closes the cue that began at the previous tag, and the last cue runs to
                // the end of the file. E.g. "<SYNC Start=0>Hi<br>you<SYNC Start=2000>&nbsp;" gives
                // 0 to "Hi\nyou" and 2000 to an empty line that clears the text.
                if (start >= 0) {
                    String text = smi.substring(textStart, found ? m.start() : smi.length());
                    text = text.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]*>", "").replace("&nbsp;", " ").trim();
                    // A repeated start time keeps the later block.
                    subtitles.put(start, text);
                }
                if (!found) break;
                start = Long.parseLong(m.group(1));
                textStart = m.end();
            }
        } catch (Exception e) {
            // A failed read, or a number too long for parseLong, ends parsing; the cues stored so
            // far stay and playback still starts.
            e.printStackTrace();
        }
    }

    /**
     * Moves the position by sec seconds: the downloader does it for remote play, the VideoView
     * itself otherwise, kept between 0 and the duration.
     */
    void skip(int sec) {
        if (remote) {
            MovieDownloader2.seekFromNow(sec);
        } else if (videoView.getDuration() > 0) {
            // sec * 1000L is a long; e.g. 14000 + 10000 in a 20000 ms video clamps to 20000, and
            // 4000 - 10000 clamps to 0.
            videoView.seekTo((int) Math.max(0, Math.min(videoView.getDuration(), videoView.getCurrentPosition() + sec * 1000L)));
        }
    }

    void rotate() {
        if (remote) {
            MovieDownloader2.rotateScreen();
        } else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    public void pausePlayer() {
        runOnUiThread(new Runnable() {
            public void run() { videoView.pause(); }
        });
    }

    public void resumePlayer() {
        runOnUiThread(new Runnable() {
            public void run() { videoView.start(); }
        });
    }

    public void setSeekTime(long msec) {
        runOnUiThread(new Runnable() {
            public void run() { videoView.seekTo((int) msec); }
        });
    }

    public void stopPlayer() {
        runOnUiThread(new Runnable() {
            public void run() {
                handler.removeCallbacks(ticker);
                videoView.stopPlayback();
                finish();
            }
        });
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Ignores the changes the ticker makes itself, which would otherwise seek on every tick.
        if (!fromUser) return;
        if (remote) {
            MovieDownloader2.seek(progress);
        } else if (videoView.getDuration() > 0) {
            // progress is on the ticker's 0 to 100 scale; e.g. 25 of a 20000 ms video seeks to
            // 5000.
            videoView.seekTo((int) ((long) videoView.getDuration() * progress / 100));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {}

    @Override
    public void onStopTrackingTouch(SeekBar bar) {}

    @Override
    protected void onDestroy() {
        // Stops the ticker before the activity goes away.
        handler.removeCallbacks(ticker);
        if (remote) {
            MovieDownloader2.stopPlayer();
        }
        super.onDestroy();
    }
}
