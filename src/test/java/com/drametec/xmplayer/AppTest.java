/*
 * Robolectric tests of the app's screens, run against files written into the emulated external
 * storage. MainActivity's video list must show only video files, newest first. It must reload on
 * pull-down, change only when a load ends on the UI thread, and come up empty without a media
 * provider. The tests also cover the row button, the menu, the folder explorer, local playback
 * controls of MediaPlayerActivity and XMPlayer.deleteCacheFile. setUp registers MediaStoreStub as
 * the "media" provider the list reads, and background loads are awaited by running the main
 * looper.
 */
package com.drametec.xmplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.quararia.simplevlcplayer.activities.MediaPlayerActivity;
import com.zalbenia.XMPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import stubs.MediaStoreStub;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    File storage;

    @Before
    public void setUp() {
        storage = Environment.getExternalStorageDirectory();
        // Answers the list's media queries; one test later swaps it for no provider.
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
    }

    /**
     * Writes a three-byte file and sets its modified time afterwards, since writing would reset
     * it; the list orders videos by this time.
     */
    static File file(File dir, String name, long time) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[]{1, 2, 3});
        }
        f.setLastModified(time);
        return f;
    }

    /**
     * Builds a fresh row through the adapter, with no view to reuse, and reads its title text.
     */
    static String rowTitle(MainActivity a, int row) {
        View v = a.adapter.getView(row, null, a.listView);
        return ((TextView) v.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void videoListIsNewestFirstAndPullDownReloads() throws Exception {
        file(storage, "old.mp4", 1_000_000L);
        file(storage, "new.mkv", 2_000_000L);
        // Newest of all but not a video, so the list holds two rows.
        file(storage, "notes.txt", 3_000_000L);
        Application app = RuntimeEnvironment.getApplication();
        // Denies the write-settings permission so MainActivity opens its dialog asking for it,
        // checked below.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                23 /* OP_WRITE_SETTINGS */, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Loads run off the main thread, so the looper is run until they land.
        Waits.until(() -> a.adapter.getCount() == 2);
        assertEquals("시스템 설정 쓰기 허용", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("new.mkv", rowTitle(a, 0));
        assertEquals("old.mp4", rowTitle(a, 1));

        file(storage, "newest.avi", 4_000_000L);
        // Pull-down must bring the new file in on top and end the refreshing indicator.
        a.onRefresh();
        Waits.until(() -> a.adapter.getCount() == 3 && !a.mSwipeRefreshLayout.isRefreshing());
        assertEquals("newest.avi", rowTitle(a, 0));
    }

    @Test
    public void videoListChangesOnlyWhenALoadEndsOnTheUiThread() throws Exception {
        file(storage, "clip.mp4", 1_000_000L);
        List<Runnable> loads = new ArrayList<>();
        // Collects each background load instead of running it, so the test decides when it runs:
        // index 0 is the first load, 1 the refresh below.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.onRefresh();   // pulled down while the first load still runs
        for (Runnable load : loads) load.run();
        // The loads have finished, but their results wait on the main looper, so the list is
        // unchanged until it idles.
        assertEquals(0, a.adapter.getCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, a.adapter.getCount());
        assertFalse(a.mSwipeRefreshLayout.isRefreshing());

        // no media store to read, as before the storage permission is granted
        ShadowContentResolver.registerProviderInternal("media", null);
        a.onRefresh();
        // The third collected load, from the refresh just above.
        loads.get(2).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, a.adapter.getCount());
    }

    @Test
    public void rowButtonPlaysThatFile() throws Exception {
        File video = file(storage, "clip.mp4", 1_000_000L);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Waits.until(() -> a.adapter.getCount() == 1);
        // Clicks the button inside the first row rather than the row itself.
        a.adapter.getView(0, null, a.listView).findViewById(R.id.button).performClick();

        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), started.getComponent().getClassName());
        // The row's file goes to the player as its absolute path in extra.realname.
        assertEquals(video.getAbsolutePath(), started.getStringExtra("extra.realname"));
    }

    @Test
    public void explorerEntersFolderAndPlaysVideo() throws Exception {
        File video = file(new File(storage, "movies"), "trip.mp4", 1_000_000L);
        file(new File(storage, "movies"), "readme.txt", 1_000_000L);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        // The explorer opens from the options menu item, which reports the selection as handled.
        assertTrue(main.onOptionsItemSelected(menu.findItem(R.id.itemExplorer)));
        Intent explorer = shadowOf(main).getNextStartedActivity();
        assertEquals(ExplorerActivity.class.getName(), explorer.getComponent().getClassName());

        ExplorerActivity a = Robolectric.buildActivity(ExplorerActivity.class, explorer).setup().get();
        ListView list = a.findViewById(R.id.files);
        assertTrue(a.names.contains("movies/"));
        shadowOf(list).performItemClick(a.names.indexOf("movies/"));
        // readme.txt is filtered out, and the up entry leads since movies has a parent.
        assertEquals("[.., trip.mp4]", a.names.toString());
        shadowOf(list).performItemClick(1);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(video.getAbsolutePath(), started.getStringExtra("extra.realname"));
        // Position 0 is the up entry, which returns to the storage root.
        shadowOf(list).performItemClick(0);
        assertEquals(storage.getAbsolutePath(), a.current.getAbsolutePath());
    }

    @Test
    public void localFilePlaysAndObeysControls() throws Exception {
        File video = file(storage, "clip.mp4", 1_000_000L);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        XMPlayer.startPlayer(main, video.getAbsolutePath());
        Intent started = shadowOf(main).getNextStartedActivity();
        MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class, started).setup().get();
        VideoView view = player.findViewById(R.id.video);
        ShadowVideoView video1 = shadowOf(view);
        assertEquals(video.getAbsolutePath(), video1.getVideoPath());
        // A local path plays at once, without the downloader.
        assertEquals(ShadowVideoView.START, video1.getCurrentVideoState());

        player.pausePlayer();
        assertEquals(ShadowVideoView.PAUSE, video1.getCurrentVideoState());
        player.resumePlayer();
        assertEquals(ShadowVideoView.START, video1.getCurrentVideoState());
        // Called on the main thread, the posted seek runs right away.
        player.setSeekTime(4000);
        assertEquals(4000, view.getCurrentPosition());

        // With 20000 ms: 4000 + 10000 = 14000, then 24000 clamps to 20000; after seeking to 4000,
        // 4000 - 10000 clamps to 0.
        video1.setDuration(20_000);
        player.findViewById(R.id.skip_forward).performClick();
        assertEquals(14_000, view.getCurrentPosition());
        player.findViewById(R.id.skip_forward).performClick();
        assertEquals(20_000, view.getCurrentPosition());
        player.setSeekTime(4000);
        player.findViewById(R.id.skip_back).performClick();
        assertEquals(0, view.getCurrentPosition());
        // From the initial orientation the first press turns to landscape, the second to portrait.
        player.findViewById(R.id.rotate).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        player.findViewById(R.id.rotate).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
        assertEquals(View.GONE, player.findViewById(R.id.normal_quality).getVisibility());
        player.stopPlayer();
        assertEquals(ShadowVideoView.STOP, video1.getCurrentVideoState());
        assertTrue(player.isFinishing());
    }

    @Test
    public void deleteCacheFileRemovesOnlyTheThreeCacheFiles() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        File dir = a.getFilesDir();
        // Three cache videos and the cache subtitle; only the videos should go.
        for (String ext : new String[]{".mp4", ".avi", ".mkv"}) file(dir, "xmobilecache" + ext, 0);
        File keep = file(dir, "xmobilecache.smi", 0);
        XMPlayer.deleteCacheFile(a);
        assertFalse(new File(dir, "xmobilecache.mp4").exists());
        assertFalse(new File(dir, "xmobilecache.avi").exists());
        assertFalse(new File(dir, "xmobilecache.mkv").exists());
        assertTrue(keep.exists());
    }
}
