/*
 * Supplies the box's MAC, device id and smart-card id, each computed on the first call and then
 * cached in a static field. getMac tries the Wi-Fi MAC and otherwise hashes ANDROID_ID, or
 * Build.FINGERPRINT, with MD5. getSmartCardId tries the CA property and otherwise hashes the
 * device id, so a derived smart-card id follows the MAC. Both getters are synchronized on the
 * class, so concurrent first calls compute the value once.
 */
package com.dalnorix.aaa.app.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.dalnorix.aaa.app.App;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Identity of the box. Each value is read once from what the device offers: the network MAC, the
 * CA smart-card number in a system property, ANDROID_ID. Where the device offers nothing, a stable
 * value is derived from what it does offer, so the ids are never empty and the smart-card id is
 * never "0".
 */
public class DeviceInfo {
    static final String SMART_CARD_PROP = "persist.sys.ca.card_id";
    // What Android reports instead of the real MAC to apps that may not read it.
    private static final String HIDDEN_MAC = "02:00:00:00:00:00";

    private static String mac;
    private static String smartCardId;

    public static synchronized String getMac() {
        if (mac == null) {
            mac = readWifiMac();
            if (mac == null) {
                // Only the first six bytes of the hash are used. & 0xfc clears the two low bits of
                // the first byte and | 0x02 sets the local bit, e.g. 0x37 becomes 0x36. %02x
                // prints a negative byte unsigned, e.g. -1 as "ff". The seed is stable, so the
                // derived MAC is the same on every start.
                byte[] d = digest(seed());
                // A locally administered unicast address.
                mac = String.format("%02x:%02x:%02x:%02x:%02x:%02x", (d[0] & 0xfc) | 0x02, d[1], d[2], d[3], d[4], d[5]);
            }
        }
        return mac;
    }

    /**
     * The MAC without separators, e.g. "0a1b2c3d4e5f".
     */
    public static String getDeviceId() {
        return getMac().replace(":", "");
    }

    /**
     * The smart-card number from the CA system property, else 16 digits derived from the device
     * id.
     */
    public static synchronized String getSmartCardId() {
        if (smartCardId == null) {
            String card = SystemPropProxy.get(App.getAppContext(), SMART_CARD_PROP, "");
            if (TextUtils.isEmpty(card) || "0".equals(card)) {
                // Reads the hash as a positive number, keeps its last 15 decimal digits and pads
                // them, e.g. n = 42 gives "8000000000000042". The leading 8 keeps the id 16 digits
                // long and never "0".
                BigInteger n = new BigInteger(1, digest(getDeviceId())).mod(BigInteger.TEN.pow(15));
                card = "8" + String.format("%015d", n);
            }
            smartCardId = card;
        }
        return smartCardId;
    }

    /**
     * The user id sent before anyone has logged in: the smart-card number.
     */
    public static String getDefaultUserId() {
        return getSmartCardId();
    }

    /**
     * The box logs in by its own identity (device authorisation) at start-up.
     */
    public static boolean isDeviceAuthMode() {
        return true;
    }

    private static String readWifiMac() {
        try {
            WifiManager wifi = (WifiManager) App.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            String value = info == null ? null : info.getMacAddress();
            // Rejects anything that is not six colon-separated hex pairs, as well as the
            // placeholder and all-zero addresses, so that these fall back to the derived MAC.
            if (value != null && value.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")
                    && !HIDDEN_MAC.equals(value) && !"00:00:00:00:00:00".equals(value)) {
                // Lower case, to match the %02x output of the derived MAC.
                return value.toLowerCase();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String seed() {
        String androidId = Settings.Secure.getString(App.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return TextUtils.isEmpty(androidId) ? Build.FINGERPRINT : androidId;
    }

    private static byte[] digest(String text) {
        try {
            // String.valueOf turns a null text into "null" instead of failing. The checked
            // exception from getInstance is rethrown unchecked.
            return MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
