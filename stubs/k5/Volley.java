// Stand-in: Volley's toolbox Volley.newRequestQueue under the short name the code imports. Volley's
// own class keeps a path for Android before 2.3 through the Apache HTTP client, which current
// Android (and Robolectric's) no longer ships, so a JVM refuses to load it. This builds the queue
// Volley builds on every current Android: its disk cache in the app's cache folder and HurlStack.
package k5;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

public final class Volley {
    private Volley() {
    }

    public static RequestQueue newRequestQueue(Context context) {
        RequestQueue queue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")), new BasicNetwork(new HurlStack()));
        queue.start();
        return queue;
    }
}
