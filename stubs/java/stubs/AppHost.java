package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;
import android.widget.VideoView;

import com.drametec.xmplayer.Main2Activity;
import com.drametec.xmplayer.MainActivity;
import com.drametec.xmplayer.R;
import com.quararia.simplevlcplayer.activities.MediaPlayerActivity;
import com.zalbenia.XMPlayer;
import com.zalbenia.griddownloader.MovieDownloader2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.TreeSet;

/**
 * Stand-in for the device: starts the app under Robolectric (its host here) and prints what its
 * screen shows. Run through the README's start command, which names the test method.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /**
     * On a device the main looper runs by itself, but here posted messages run only when this loop
     * idles it, about every 50 ms for msec of wall-clock time, so queued work advances only inside
     * these calls.
     */
    static void runLooperFor(long msec) throws InterruptedException {
        long end = System.currentTimeMillis() + msec;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** MainActivity on the videos of the folder given by -Dmedia.dir. */
    @Test
    public void videoList() throws Exception {
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        runLooperFor(2000);
        System.out.println("== MainActivity: " + a.adapter.getCount() + " videos");
        for (int i = 0; i < a.adapter.getCount(); i++) {
            TextView title = a.adapter.getView(i, null, a.listView).findViewById(R.id.title);
            System.out.println("row " + i + ": " + title.getText() + "  [" + MainActivity.list.get(i).getData() + "]");
        }
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("menu: " + menu.getItem(i).getTitle());
        }
    }

    /**
     * Main2Activity opened with the deep link given by -Dlink, then the player it starts, printing
     * the JSON's values, the download's progress and the playback state for -Dseconds (30).
     */
    @Test
    public void deepLink() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("link")));
        Main2Activity a = Robolectric.buildActivity(Main2Activity.class, link).setup().get();
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            runLooperFor(100);
            started = shadowOf(a).getNextStartedActivity();
            if (started != null && started.getComponent() == null) started = null;
        }
        if (started == null) {
            System.out.println("== no player started; Main2Activity finished: " + a.isFinishing()
                    + "; message: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        System.out.println("== JSON read, player started: " + started.getComponent().getShortClassName());
        for (String key : new TreeSet<>(started.getExtras().keySet())) {
            System.out.println("  " + key + " = " + started.getExtras().get(key));
        }
        System.out.println("  Main2Activity finished: " + a.isFinishing());
        MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class, started).setup().get();
        VideoView video = player.findViewById(R.id.video);
        TextView subtitle = player.findViewById(R.id.subtitle);
        Object info = field(MovieDownloader2.class, null, "file_down_info");
        Method downEnd = info.getClass().getDeclaredMethod("getDownEndPosition", long.class);
        downEnd.setAccessible(true);
        long size = started.getLongExtra("extra.file_size", 0);
        long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 30);
        while (System.currentTimeMillis() < end) {
            runLooperFor(1000);
            long have = (Long) downEnd.invoke(info, 0L);
            int state = shadowOf(video).getCurrentVideoState();
            System.out.println("downloaded " + have + " of " + size + " bytes; video "
                    + (state == ShadowVideoView.START ? "playing " + shadowOf(video).getVideoPath() : "waiting")
                    + "; subtitle: " + subtitle.getText().toString().replace('\n', ' '));
            if (have >= size && state == ShadowVideoView.START) break;
        }
        XMPlayer.stopPlayer();
        runLooperFor(500);
    }

    static Object field(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
