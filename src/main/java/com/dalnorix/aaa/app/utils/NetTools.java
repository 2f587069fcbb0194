/*
 * Reads the network state from ConnectivityManager, and addresses from WifiManager and the
 * system's list of network interfaces. When a service or a value is missing, the methods answer
 * NONE or "" instead of throwing.
 */
package com.dalnorix.aaa.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.dalnorix.aaa.app.App;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetTools {
    /**
     * Type of the active network; getValue() is the name reported for it.
     */
    public enum NetState {
        WIFI("wifi"), MOBILE_2G("2g"), MOBILE_3G("3g"), MOBILE_4G("4g"), NET("ethernet"), NONE("none");

        private final String value;

        NetState(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public static boolean isConnected() {
        // Uses the application context, so callers need no Context.
        NetworkInfo info = getActiveNetworkInfo(App.getAppContext());
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context ctx) {
        return getNetState(ctx) == NetState.WIFI;
    }

    public static NetState getNetState(Context ctx) {
        NetworkInfo info = getActiveNetworkInfo(ctx);
        // A network that is present but still connecting counts as NONE.
        if (info == null || !info.isConnected()) {
            return NetState.NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetState.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                // Only the listed subtypes count as 2G and only LTE counts as 4G. Every other
                // mobile subtype, unknown ones included, is reported as 3G.
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return NetState.MOBILE_2G;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return NetState.MOBILE_4G;
                    default:
                        return NetState.MOBILE_3G;
                }
            default:
                // Any other transport, such as Ethernet, counts as NET.
                return NetState.NET;
        }
    }

    /**
     * The Wi-Fi IPv4 address, e.g. "192.168.1.20"; "" when Wi-Fi has none.
     */
    public static String getWlanIp(Context ctx) {
        WifiManager wifi = getWifiManager(ctx);
        // getIpAddress() is 0 when Wi-Fi has no address, and ipToString turns 0 into "".
        int ip = wifi == null || wifi.getConnectionInfo() == null ? 0 : wifi.getConnectionInfo().getIpAddress();
        return ipToString(ip);
    }

    /**
     * The first IPv4 address of an interface other than loopback; "" when there is none.
     */
    public static String getLocalIpAddress() {
        try {
            // Interfaces and addresses come in the order the system lists them, so with several
            // networks up the first match wins. A missing list or any failure gives "".
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The gateway the DHCP lease names; "" when there is none.
     */
    public static String getGatewayIp() {
        WifiManager wifi = getWifiManager(App.getAppContext());
        DhcpInfo dhcp = wifi == null ? null : wifi.getDhcpInfo();
        // A missing DhcpInfo is read as gateway 0, which gives "".
        return ipToString(dhcp == null ? 0 : dhcp.gateway);
    }

    private static NetworkInfo getActiveNetworkInfo(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    private static WifiManager getWifiManager(Context ctx) {
        // WIFI_SERVICE is taken from the application context so the manager does not keep a
        // shorter-lived Context.
        return (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    // Android keeps IPv4 addresses as little-endian ints.
    private static String ipToString(int ip) {
        if (ip == 0) {
            return "";
        }
        // The lowest byte is the first octet, e.g. 0x1401A8C0 gives 192.168.1.20. >> copies the
        // sign bit in for octets of 128 and above, and & 0xff removes it.
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
    }
}
