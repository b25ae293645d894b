// Stand-in for the Android host (Robolectric plays the device): it starts the stand-in server,
// creates and resumes MainActivity, runs its main looper for a while and prints the address that
// the WebView loaded. Run it with the start command in README.md.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.dalverex.dfcs.R;
import com.dalverex.test.h5.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.start(8765);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(30);
            }
            WebView webView = (WebView) activity.findViewById(R.id.listview);
            System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        } finally {
            server.stop();
        }
    }
}
