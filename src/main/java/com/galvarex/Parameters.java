/*
 * Gathers device, app, locale, carrier and identifier values through static getters that return
 * plain strings or ints. Most of them read the current Unity activity and fall back to fixed
 * defaults such as "unknown", "0.0.0", "1" or an empty string when it is absent or a lookup fails.
 * The identifier path runs from getAndroidId into getDeviceOdin1, which hashes the id with SHA1
 * and hex-encodes it with convertToHex. Two private checks classify the device, IsTablet by screen
 * size class and density and IsLowMemory by total RAM. No state is kept between calls beyond two
 * constants.
 */
package com.galvarex;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * This class collects platform specific parameters.
 */

public class Parameters
{

    private static final String SHA1_ALGORITHM = "SHA-1";
    /**
     * ISO-8859-1 maps each char to one byte, so the encoded length equals _text.length(), as SHA1
     * relies on.
     */
    private static final String CHAR_SET = "iso-8859-1";

    /**
     * Joins model and device code with " - "; model "X1" and device "x1q" give "X1 - x1q".
     */
    static public String getDevice()
    {
        return Build.MODEL + " - " + Build.DEVICE;
    }

    static public String getModel()
    {
        return Build.MODEL;
    }

    static public String getDeviceShort()
    {
        return Build.DEVICE;
    }

    static public String getBrand()
    {
        return Build.BRAND;
    }

    static public String getManufacturer()
    {
        return Build.MANUFACTURER;
    }

    static public String getHardware()
    {
        return Build.HARDWARE;
    }

    static public String getAppName()
    {
        // The label comes from this activity's manifest entry via the package manager; a missing
        // activity, a missing package manager or an unknown component all end in "unknown".
        Activity activity = UnityPlayer.currentActivity;
        if (activity != null)
        {
            Context context = activity.getBaseContext();
            PackageManager pm = context.getPackageManager();
            if (pm != null)
            {
                try
                {
                    ActivityInfo ai;

                    ComponentName cn = activity.getComponentName();
                    ai = pm.getActivityInfo(cn, 0);

                    return ai.loadLabel(pm).toString();
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    Log.d("ApplicationParams", "Error getting app name: " + e.toString());
                }
            }
        }
        return "unknown";
    }

    static public String getAppShortName()
    {
        Activity activity = UnityPlayer.currentActivity;
        if (activity != null)
        {
            return activity.getBaseContext().getPackageName();
        }
        return "unknown";
    }

    static public String getOsVersion()
    {
        // Joins the kernel version from the os.version property and the build's incremental number
        // with an underscore.
        return System.getProperty("os.version") + "_" + Build.VERSION.INCREMENTAL;
    }

    static public String getSdkVersion()
    {
        // This is the user-visible release string such as "13", not the numeric API level.
        return String.valueOf(Build.VERSION.RELEASE);
    }


    static public String getBundleVersion()
    {
        Activity activity = UnityPlayer.currentActivity;
        if (activity != null)
        {
            try
            {
                PackageManager pckManager = activity.getBaseContext().getPackageManager();
                // Flag 0 requests only basic package info, which already carries versionName and
                // versionCode.
                PackageInfo packageInfo = pckManager.getPackageInfo(activity.getBaseContext().getPackageName(), 0);

                if (packageInfo != null)
                {
                    return packageInfo.versionName;
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                Log.d("ApplicationParams", "Error getting bundle version: " + e.toString());
                return "0.0.0";
            }
        }
        return "0.0.0";
    }

    static public String getBundleVersionInternal()
    {
        Activity activity = UnityPlayer.currentActivity;
        if (activity != null)
        {
            try
            {
                PackageManager pckManager = activity.getBaseContext().getPackageManager();
                PackageInfo packageInfo = pckManager.getPackageInfo(activity.getBaseContext().getPackageName(), 0);

                if (packageInfo != null)
                {
                    // versionCode rendered as decimal text, so 42 becomes "42"; every failure path
                    // yields "1".
                    return String.valueOf(packageInfo.versionCode);
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                Log.d("ApplicationParams", "Error getting bundle version internal: " + e.toString());
                return "1";
            }
        }
        return "1";
    }

    static public int getBundleVersionInteger()
    {
        Activity activity = UnityPlayer.currentActivity;
        if (activity != null)
        {
            try
            {
                PackageManager pckManager = activity.getBaseContext().getPackageManager();
                PackageInfo packageInfo = pckManager.getPackageInfo(activity.getBaseContext().getPackageName(), 0);

                if (packageInfo != null)
                {
                    return packageInfo.versionCode;
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                Log.d("ApplicationParams", "Error getting bundle version internal: " + e.toString());
                return 1;
            }
        }
        return 1;
    }

    static public String getLocale()
    {
        // Country part of the default locale, "US" for en-US, and an empty string when the locale
        // has no region.
        return Locale.getDefault().getCountry();
    }

    // Returns a two-letter, lower-case ISO 639-1 code representing the locale's language (i.e. "en").
    static public String getDefaultLanguage()
    {
        return Locale.getDefault().getLanguage();
    }

    // Returns a well-formed IETF BCP 47 language tag representing the locale (i.e. "en-US" or "pt-BR").
    // This is correctly formatted to pass into places like the <html lang="..."> attribute or Accept-Language header.
    static public String getLocaleTag()
    {
        return Locale.getDefault().toLanguageTag();
    }

    static public String getCarrier()
    {
        String carrier = "";
        Activity activity = UnityPlayer.currentActivity;
        try
        {
            // With no activity this line throws inside the try, so the method returns the initial
            // empty string.
            TelephonyManager telMgr = (TelephonyManager) activity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (telMgr != null)
            {
                // getNetworkOperator gives the MCC and MNC of the registered network as digits,
                // and is empty when not registered.
                carrier = telMgr.getNetworkOperator();

                // On CDMA phones with a ready SIM, the SIM's operator code replaces the network
                // one.
                if (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA &&
                        telMgr.getSimState() == TelephonyManager.SIM_STATE_READY)
                {
                    carrier = telMgr.getSimOperator();
                }
            }
        }
        catch (Exception e)
        {
            Log.d("ApplicationParams", "Error getting carrier: " + e.toString());
        }
        return carrier;
    }

    static public String getAndroidId()
    {
        String android_id_str = "";
        Activity activity = UnityPlayer.currentActivity;
        if (activity != null)
        {
            try
            {
                android_id_str = android.provider.Settings.Secure.getString(activity.getBaseContext().getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID);

                // When the setting equals this fixed value or is null, the telephony device id
                // replaces it; equals is called on the literal, so a null setting reaches the null
                // test without throwing.
                String emulatorId = "9774d56d682e549c";
                if (emulatorId.equals(android_id_str) || android_id_str == null)
                {
                    TelephonyManager manager = (TelephonyManager) activity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
                    // Any exception here, such as a SecurityException, is caught below and leaves
                    // android_id_str at its last value.
                    android_id_str = manager.getDeviceId();
                }
            }
            catch (Exception e)
            {
                Log.d("ApplicationParams", "Error getting androidId: " + e.toString());
            }
        }
        return android_id_str;
    }

    /**
     * Returns the lowercase hex SHA-1 of the Android id, 40 characters for the 20-byte digest, or
     * Build.FINGERPRINT unhashed when the id is null or empty.
     */
    static public String getDeviceOdin1()
    {
        String odin1 = "";
        // get the device id and turn it into ODIN-1
        String androidId = getAndroidId();

        if (androidId != null && !androidId.isEmpty())
        {
            odin1 = SHA1(androidId);
        } else
        {
            odin1 = Build.FINGERPRINT;
        }
        return odin1;
    }

    /**
     * On any failure the input text is returned instead of a hash, so a non-empty id still yields
     * a non-empty value.
     */
    private static String SHA1(String _text)
    {
        String hash = "";

        try
        {
            MessageDigest digest = MessageDigest.getInstance(SHA1_ALGORITHM);
            digest.update(_text.getBytes(CHAR_SET), 0, _text.length());
            byte[] message = digest.digest();

            hash = convertToHex(message);
        }
        catch (Exception e)
        {
            Log.d("ApplicationParams", "Error generating generating SHA-1" + e.toString());
            hash = _text;
        }

        return hash;
    }

    /**
     * Emits two lowercase hex digits per byte, high nibble first, so n bytes give 2n characters
     * and leading zeros are kept.
     */
    private static String convertToHex(byte[] _data)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < _data.length; i++)
        {
            // The mask removes sign-extension bits: byte 0xA3 becomes int -93, and (-93 >>> 4) &
            // 0x0F is 0xA.
            int halfbyte = (_data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            // The body runs twice, because two_halfs++ < 1 is true at 0 and false at 1; for 0xA3
            // the passes print "a" then "3".
            do
            {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                {
                    buf.append((char) ('0' + halfbyte));
                }
                else
                {
                    // Values 10 to 15 map to 'a' through 'f'; 12 gives 'a' + 2, which is 'c'.
                    buf.append((char) ('a' + halfbyte - 10));
                }
                halfbyte = _data[i] & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }


    /*
     * If the device is a tablet, return true, else return false.
     */
    private static boolean IsTablet()
    {
        Activity activity = UnityPlayer.currentActivity;
        if (activity != null)
        {


            // The size classes are increasing constants, so the >= LARGE test below covers both
            // large and extra-large screens.
            int deviceSize = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            Log.d("ApplicationParams", "IsTablet() - deviceSize: " + deviceSize + " Configuration.SCREENLAYOUT_SIZE_LARGE: " + Configuration.SCREENLAYOUT_SIZE_LARGE);


            boolean isTablet = (deviceSize >= Configuration.SCREENLAYOUT_SIZE_LARGE);

            if (isTablet)
            {
                // Large screens with low density are not considered tablets
                DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                Log.d("ApplicationParams", "IsTablet() - DisplayMetrics.densityDpi: " + metrics.densityDpi);


                // A large screen at DENSITY_LOW (120 dpi) or below is reported as not a tablet.
                isTablet = (metrics.densityDpi > DisplayMetrics.DENSITY_LOW);
            }

            Log.d("ApplicationParams", "IsTablet() - isTablet: " + isTablet);
            return isTablet;
        }
        else
        {
            Log.d("ApplicationParams", "IsTablet() - called before activity instanciated");
            return false;
        }
    }

    /**
     * Reads the first line of /proc/meminfo; "MemTotal: 3858484 kB" is stripped to 3858484 kB,
     * which is above the 800000 threshold, so the result is false.
     */
    private static boolean IsLowMemory()
    {
        int totalMemory = 0;

        try
        {
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            String load = reader.readLine();
            reader.close();
            Log.d("ApplicationParams", "IsLowMemory() - " + load);

            load = load.replace("MemTotal:", "");
            load = load.replace("kB", "");
            load = load.trim();

            try
            {
                totalMemory = Integer.parseInt(load);
            }
            catch (NumberFormatException nfe)
            {
                Log.d("ApplicationParams", "IsLowMemory() - error parsing: " + load + " switching to low_memory");
                // Unparsable text leaves totalMemory at 0, so the device counts as low memory; an
                // IOException has the same effect.
                totalMemory = 0;
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }




        // Threshold of 800000 kB total memory
        boolean is_low_memory = (totalMemory < 800000);
        Log.d("ApplicationParams", "IsLowMemory() - is_low_memory: " + is_low_memory);
        return is_low_memory;
    }
}
