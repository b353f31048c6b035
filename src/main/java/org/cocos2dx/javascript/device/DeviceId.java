/*
 * Derives a stable device identifier and keeps it in an AES-encrypted file on external storage so
 * it can be found again later. getUniqueKey first asks readAndDecrypt for the stored value and
 * returns it if the record's key matches oldCuid; otherwise getUniqueIdentificationCode hashes the
 * app name, Android ID, serial, brand and model with MD5, and md5AndSave writes that hash back
 * through encryptAndSave. The stored record is a single "key=value" string, AES-encrypted with a
 * fixed key and IV and then Base64-encoded. The remaining static helpers read IP and MAC
 * addresses, the IMEI and the CPU serial, and read or write SharedPreferences and system settings.
 */
package org.cocos2dx.javascript.device;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class DeviceId
{
    private final static String TAG = "DeviceId";

    /**
     * 构建存储cuid的文件的路径
     */
    private final static String KEY_FILE_NAME = "youjoy/.cuid";
    private final static String KEY_FILE_NAME2 = "youjoy_cuid";
    /**
     * AES加密密钥
     */
    private final static String KEY_KEY_STRING = "YOUR_AES_KEY_16B";
    /**
     * AES加密初始向量
     */
    private final static String KEY_IV_STRING = "50212102dicudiab";

    public final static String KEY_DEVICE_ID = "com.youjoy.tv.cuid";

    /**
     * Returns the MD5 digest as 32 lowercase hex characters, or null if the digest cannot be
     * computed.
     */
    static String md5Hex(String data)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data.getBytes());
            byte b[] = md.digest();

            int i;
            StringBuffer buf = new StringBuffer("");
            for (int offset = 0; offset < b.length; offset++)
            {
                i = b[offset];
                // Java bytes are signed, so a negative byte is shifted into 0..255. For example,
                // byte -1 becomes 255 and is written as "ff".
                if (i < 0)
                    i += 256;
                // Values below 16 get a leading zero so that each byte takes exactly two
                // characters. For example, byte 10 is written as "0a", not "a".
                if (i < 16)
                    buf.append("0");
                buf.append(Integer.toHexString(i));
            }
            return buf.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the value part of the stored "key=value" record only when its key part equals the
     * given key. Every failure (no file, bad Base64, wrong padding, wrong format) ends in null.
     */
    static String readAndDecrypt(Context ctx, String key)
    {
        if (TextUtils.isEmpty(key))
        {
            return null;
        }

        try
        {
            // If the file is missing or storage is not mounted, base64 is null; the getBytes call
            // then throws, and the catch below turns that into a null result.
            String base64 = readFile(KEY_FILE_NAME);
            String decrypted = new String(AESUtil.decrypt(KEY_IV_STRING, KEY_KEY_STRING, Base64.decode(base64.getBytes(), Base64.DEFAULT)));
            // The record must split into exactly two parts, so a key or value that itself contains
            // "=" never matches.
            String[] result = decrypted.split("=");
            if (result != null && result.length == 2 && key.equals(result[0]))
            {
                return result[1];
            }
        } catch (Exception e)
        {

        }

        return null;
    }

    /**
     * Reads a text file relative to the external storage root and returns every line followed by
     * "\r\n". It returns null when storage is not mounted or the file cannot be opened.
     */
    static String readFile(String fileName)
    {
        String sdStatus = Environment.getExternalStorageState();
        // 检测sd是否可用
        if (!Environment.MEDIA_MOUNTED.equals(sdStatus))
        {
            return null;
        }
        BufferedReader reader = null;
        StringBuilder builder = null;
        try
        {
            File sdFile = new File(Environment.getExternalStorageDirectory(), fileName);
            reader = new BufferedReader(new FileReader(sdFile));
            String lineStr = null;
            // The builder is created only after the file has opened, so an open failure returns
            // null. A read failure later on returns whatever lines were collected by then.
            builder = new StringBuilder();
            while ((lineStr = reader.readLine()) != null)
            {
                builder.append(lineStr);
                builder.append("\r\n");
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            try
            {
                if (reader != null)
                    reader.close();
            } catch (Exception e)
            {

            }
        }
        return builder == null ? null : builder.toString();
    }

    /**
     * Stores the pair as "key=data", encrypted and Base64-encoded, in the external identifier
     * file, replacing any earlier record. Any failure is silently ignored.
     */
    static void encryptAndSave(Context ctx, String key, String data)
    {
        if (TextUtils.isEmpty(key))
        {
            return;
        }

        try
        {
            String keyAndData = key + "=" + data;
            String encryptStr = new String(Base64.encode(AESUtil.encrypt(KEY_IV_STRING, KEY_KEY_STRING, keyAndData.getBytes()), Base64.DEFAULT));
            saveFile(KEY_FILE_NAME, encryptStr);
        } catch (Exception e)
        {

        }
    }

    /**
     * Writes data to a file under the external storage root, overwriting it, and creates missing
     * parent directories first. It does nothing when storage is not mounted.
     */
    static void saveFile(String fileName, String data)
    {
        // 首先判断sd卡是否存在
        String sdStatus = Environment.getExternalStorageState();
        // 检测sd是否可用
        if (!Environment.MEDIA_MOUNTED.equals(sdStatus))
        {
            return;
        }
        // 获取SD卡路径
        File sdFile = new File(Environment.getExternalStorageDirectory(), fileName);
        FileWriter fw = null;
        try
        {
            File parentFile = new File(sdFile.getParent());
            parentFile.mkdirs();

            // The false flag opens the file for truncation rather than appending, so the file only
            // ever holds the latest record.
            fw = new FileWriter(sdFile, false);
            fw.write(data);
            fw.flush();
            fw.close();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    static void saveFile(Context ctx, String fileName, String key, String cuid)
    {
        // commit writes the preference synchronously, so the value is on disk when the call
        // returns.
        ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().putString(key, cuid).commit();
    }

    static String readFile(Context ctx, String fileName, String key)
    {
        return ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE).getString(key, null);
    }

    static String getFromExternal(Context ctx, String key)
    {
        return readAndDecrypt(ctx,key);
    }

    static void saveToExternal(Context ctx, String key, String cuid)
    {
        encryptAndSave(ctx,key,cuid);
    }

    /**
     * Compares every character with the first one and returns false at the first difference. An
     * empty string throws at charAt(0).
     */
    private static boolean checkStringAllTheSame(String str)
    {
        int strLen = str.length();
        char prev = str.charAt(0);
        for (int i = 0; i < strLen; ++i)
        {
            if (prev != str.charAt(i))
                return false;
        }
        return true;
    }

    public static final String getIP(Context ctx)
    {
        try
        {
            WifiManager wifiMgr = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();

            if (ipAddress != 0)
            {
                return Formatter.formatIpAddress(ipAddress);
            } else
            {
                return getIPAddress(true);
            }
        } catch (Exception e)
        {
            return "127.0.0.1";
        }
    }

    /**
     * Returns the first non-loopback address of either family in interface enumeration order, or
     * null if there is none or enumeration fails.
     */
    private static String getLocalIpAddress()
    {
        try
        {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); )
            {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); )
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress())
                    {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex)
        {
            Log.e(TAG, ex.toString());
        }
        return null;
    }

    private static String getIPAddress(boolean useIPv4)
    {
        try
        {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces)
            {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs)
                {
                    // An address qualifies when it is not loopback and its family matches the
                    // flag: useIPv4 true accepts only Inet4Address, and false accepts only
                    // non-IPv4 addresses.
                    if (!addr.isLoopbackAddress() && (addr instanceof Inet4Address) == useIPv4)
                    {
                        // Upper-casing only changes the hex letters in IPv6 text; IPv4 dotted text
                        // is unaffected.
                        return addr.getHostAddress().toUpperCase();
                    }
                }
            }
        } catch (Exception ignored)
        {
        }
        return null;
    }

    /**
     * 获取UUID
     */
    public static String getUniqueKey(Activity mainActivity, String oldCuid, String appName)
    {
        // 先从外部存储的加密文件读取
        String uuid = getFromExternal(mainActivity, oldCuid);
        if (!TextUtils.isEmpty(uuid))
        {
            return uuid;
        }


        return getUniqueIdentificationCode(mainActivity, oldCuid, appName);
    }


    /**
     * 根据新获取卡方式，生成md5 唯一标识符
     */
    public static String getUniqueIdentificationCode(Activity context, String oldCuid, String appName)
    {
        // 否则生成新的
        String appAndAndroidId = appName + Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return md5AndSave(context, oldCuid, appAndAndroidId + Build.SERIAL + Build.BRAND + Build.MODEL);
    }

    /**
     * Hashes the input, saves the hash under oldCuid in the external encrypted file and returns
     * it. The hash is returned even if saving fails.
     */
    static String md5AndSave(Context ctx, String oldCuid, String cuid)
    {
        // 转换成16进制md5值
        String md5 = md5Hex(cuid);


        // 加密后写入外部存储
        saveToExternal(ctx, oldCuid, md5);


        return md5;
    }

    /**
     * Runs cat on the wlan0 sysfs address file and returns its first line trimmed. It returns null
     * if the command yields no output or fails.
     */
    static String getDeviceWlan()
    {
        LineNumberReader input = null;
        try
        {
            //获取wifiMac地址.
            input = new LineNumberReader(new InputStreamReader(Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ").getInputStream()));
            String result = input.readLine();
            if (null != result)
            {
                return result.trim();
            }
            return null;
        } catch (Exception ex)
        {
            Log.e(TAG, "wlan0 error", ex);
            return null;
        } finally
        {
            try
            {
                if (input != null)
                    input.close();
            } catch (Exception ignored)
            {
            }
        }
    }

    /**
     * Same approach as getDeviceWlan, for the eth0 interface.
     */
    static String getDeviceEth0()
    {
        LineNumberReader input = null;
        try
        {
            input = new LineNumberReader(new InputStreamReader(Runtime.getRuntime().exec("cat /sys/class/net/eth0/address ").getInputStream()));
            String result = input.readLine();
            if (null != result)
            {
                return result.trim();
            }
        } catch (Exception e1)
        {
            Log.e(TAG, "Read eth0 error", e1);
            return null;
        } finally
        {
            try
            {
                if (input != null)
                    input.close();
            } catch (Exception ignored)
            {
            }
        }
        return null;
    }

    static String getAndroidId(Context ctx)
    {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Requests READ_PHONE_STATE if needed and then checks it at once. Because the permission
     * request is asynchronous, a first call on a device without the grant returns null.
     */
    static String getIMEI(Activity ctx)
    {
        String imei = null;
        try
        {
            applyPermission(ctx, Manifest.permission.READ_PHONE_STATE);
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                imei = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception ex)
        {
            Log.e(TAG, "Read IMEI failed", ex);
        }
        return imei;
    }


    static String getMacWifi(Context ctx)
    {
        WifiManager wifiMgr = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

        if (null != wifiMgr)
        {
            try
            {
                WifiInfo info = wifiMgr.getConnectionInfo();
                if (null != info)
                {
                    return info.getMacAddress();
                }
            } catch (Exception ex)
            {
                Log.e(TAG, "Read Mac Address(WifiManager) failed", ex);
            }
        }

        return null;
    }


    /**
     * On API levels above Lollipop, an ungranted permission is requested with request code 1.
     * Older levels make no request.
     */
    private static void applyPermission(Activity ctx, String permission)
    {
        String[] permission_new = new String[1];
        permission_new[0] = permission;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
        {
            if (ActivityCompat.checkSelfPermission(ctx, permission) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(ctx, permission_new, 1);
        }
    }


    /**
     * Writes to the system-wide Settings.System table rather than app-private storage; the
     * platform rejects the write unless the app holds permission to write settings.
     */
    private static void saveToSetting(Context ctx, String key, String value)
    {
        Settings.System.putString(ctx.getContentResolver(), key, value);
    }

    private static String getFromSetting(Context ctx, String key)
    {
        return Settings.System.getString(ctx.getContentResolver(), key);
    }


    /**
     * Scans /proc/cpuinfo for a line of the form "Serial : value" and returns the trimmed value.
     * For example, "Serial\t: ABC123" yields "ABC123".
     */
    static String getCpuSerial()
    {
        String serial = null;
        FileReader fr = null;
        BufferedReader bf = null;
        try
        {
            fr = new FileReader("/proc/cpuinfo");
            bf = new BufferedReader(fr, 8 * 1024);

            String text = null;
            while ((text = bf.readLine()) != null)
            {
                String[] tokens = text.split(":");
                // The line must split into exactly two parts, so lines containing more than one
                // colon are skipped. The label is matched case-insensitively after trimming.
                if (tokens != null && tokens.length == 2 && tokens[0] != null && tokens[0].trim().equalsIgnoreCase("Serial") && tokens[1] != null)
                {
                    serial = tokens[1].trim();
                    break;
                }
            }
        } catch (Exception e)
        {
            Log.e(TAG, "Read cpuinfo error", e);
        } finally
        {
            if (fr != null)
            {
                try
                {
                    fr.close();
                } catch (Exception ignored)
                {
                }
            }

            if (bf != null)
            {
                try
                {
                    fr.close();
                } catch (Exception ignored)
                {
                }
            }
        }

        // This is null when no Serial line exists or the file could not be read.
        return serial;
    }
}
