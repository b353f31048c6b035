/*
 * Starts the app through its manifest launch intent under Robolectric and checks the line it logs:
 * a 32-digit lowercase hex key and an IP. That line must stay the same after the Android ID
 * changes, because the key is read back from storage rather than computed again.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import java.util.List;

import org.cocos2d.sheep.BuildConfig;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest
{
    @Before
    public void setUp()
    {
        ShadowLog.stream = System.out;
        // With storage mounted, DeviceId can save the key, and the test's second launch relies on
        // that saved key.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Starts the app as its launcher does and returns the line that it logged. */
    private static String launch() throws Exception
    {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        // Resolves whichever activity the manifest declares as launcher, rather than naming
        // AppActivity directly.
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Robolectric.buildActivity(activity, intent).setup();
        List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag("AppActivity");
        // Takes the last line under the tag, so a second launch returns its own line and not the
        // first one's.
        return lines.get(lines.size() - 1).msg;
    }

    @Test
    public void launchLogsTheStoredDeviceKey() throws Exception
    {
        String line = launch();
        assertTrue(line, line.matches("device key [0-9a-f]{32}, ip \\S+"));

        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "another device");
        assertEquals(line, launch());
    }
}
