/*
 * Checks DeviceId under Robolectric. getUniqueKey derives an MD5 hex code from the app name, the
 * Android ID and build fields, saves it in a file on external storage, and returns the saved code
 * when asked again for the same key. It computes the code afresh when storage is absent or the
 * file is unreadable, and getIP returns the Wi-Fi address.
 */
package org.cocos2dx.javascript.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.io.FileWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest
{
    private Activity activity;
    private File cuidFile;

    @Before
    public void setUp()
    {
        // Storage is mounted by default, and the no-SD-card test overrides this.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        setAndroidId("a1b2c3");
        // The file getUniqueKey writes to, so whether it exists shows whether the code was saved.
        cuidFile = new File(Environment.getExternalStorageDirectory(), "youjoy/.cuid");
    }

    private void setAndroidId(String androidId)
    {
        // DeviceId reads ANDROID_ID through Settings.System, which Robolectric does not forward to Settings.Secure
        Settings.System.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
    }

    private static String md5Of(String appName, String androidId) throws Exception
    {
        byte[] digest = MessageDigest.getInstance("MD5").digest((appName + androidId + Build.SERIAL + Build.BRAND + Build.MODEL).getBytes());
        // Signum 1 keeps the digest positive and %032x pads leading zeros, so the text is always
        // 32 hex digits, as the launch test's pattern expects.
        return String.format("%032x", new BigInteger(1, digest));
    }

    @Test
    public void uniqueKeyIsStoredAndReadBackUnderItsKey() throws Exception
    {
        String code = DeviceId.getUniqueKey(activity, DeviceId.KEY_DEVICE_ID, "app");
        assertEquals(md5Of("app", "a1b2c3"), code);
        assertTrue(cuidFile.isFile());

        setAndroidId("d4e5f6");
        // The new app name and Android ID are ignored because the code saved under KEY_DEVICE_ID
        // is read back.
        assertEquals(code, DeviceId.getUniqueKey(activity, DeviceId.KEY_DEVICE_ID, "other app"));
        // A key with nothing saved under it yields a fresh hash from the current inputs.
        assertEquals(md5Of("other app", "d4e5f6"), DeviceId.getUniqueKey(activity, "another.key", "other app"));
    }

    @Test
    public void withoutSdCardNothingIsWrittenAndTheCodeIsMadeAfresh() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(md5Of("app", "a1b2c3"), DeviceId.getUniqueKey(activity, DeviceId.KEY_DEVICE_ID, "app"));
        // Nothing was saved, so the next call computes the code again from the new Android ID.
        assertFalse(cuidFile.exists());

        setAndroidId("d4e5f6");
        assertEquals(md5Of("app", "d4e5f6"), DeviceId.getUniqueKey(activity, DeviceId.KEY_DEVICE_ID, "app"));
    }

    @Test
    public void unreadableCuidFileIsReplaced() throws Exception
    {
        cuidFile.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(cuidFile))
        {
            writer.write("not an encrypted cuid");
        }
        // The garbage content cannot be read back, so a new code is computed and stored in its
        // place.
        String code = DeviceId.getUniqueKey(activity, DeviceId.KEY_DEVICE_ID, "app");
        assertEquals(md5Of("app", "a1b2c3"), code);

        setAndroidId("d4e5f6");
        // The replacement code was saved, so the changed Android ID no longer affects the result.
        assertEquals(code, DeviceId.getUniqueKey(activity, DeviceId.KEY_DEVICE_ID, "app"));
    }

    @Test
    public void ipIsTheWifiAddressAsDottedQuad() throws Exception
    {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.0.2.7"));
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        assertEquals("192.0.2.7", DeviceId.getIP(activity));
    }
}
