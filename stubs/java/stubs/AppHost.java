package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import com.drametec.xmplayer.MainActivity;
import com.drametec.xmplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/**
 * Stand-in for the device: starts the app under Robolectric (its host here) and prints what its
 * screen shows. Run through the README's start command, which names the test method.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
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
}
