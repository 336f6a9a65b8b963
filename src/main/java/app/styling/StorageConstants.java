/*
 * Holds the "hyperlive" folder path under external storage and a public, changeable scale factor.
 */
package app.styling;

import android.os.Environment;

public class StorageConstants {

    public static final String liveDirectory = Environment.getExternalStorageDirectory() + "/hyperlive";
    public static float scaleFactor = 2.0f;
}
