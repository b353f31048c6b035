/*
 * Launcher activity that, when created, fetches the stored device key for this application ID and
 * logs it together with the device's IP address.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import org.cocos2d.sheep.BuildConfig;
import org.cocos2dx.javascript.device.DeviceId;

/**
 * The app's launcher activity; the game engine's own activity is not part of this project.
 */
public class AppActivity extends Activity
{
    private final static String TAG = "AppActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The same key comes back on later launches even if the Android ID changes, as
        // AppActivityTest checks.
        String key = DeviceId.getUniqueKey(this, DeviceId.KEY_DEVICE_ID, BuildConfig.APPLICATION_ID);
        Log.i(TAG, "device key " + key + ", ip " + DeviceId.getIP(this));
    }
}
