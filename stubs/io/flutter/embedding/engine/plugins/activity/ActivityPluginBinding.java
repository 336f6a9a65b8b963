// Stand-in: the Flutter embedding's ActivityPluginBinding (the engine is not served): the activity
// that the engine runs in.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/**
 * No listener registration here.
 */
public interface ActivityPluginBinding {
    Activity getActivity();
}
