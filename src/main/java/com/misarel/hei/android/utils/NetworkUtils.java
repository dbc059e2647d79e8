/*
 * Reports the device's network state from ConnectivityManager. getIpAddress takes the Wi-Fi
 * address when the active network is Wi-Fi and otherwise scans the network interfaces.
 * getNetworkType maps the active network to a short generation label. Both go through
 * getActiveNetwork, which yields null when there is no connectivity service or no active network.
 */
package com.misarel.hei.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

public class NetworkUtils {
    private static final String TAG = "[NetworkUtils] ";

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * The device's IPv4 address: the Wi-Fi address when on Wi-Fi, else the first non-loopback
     * interface address; "" when there is none.
     */
    public static String getIpAddress(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // WifiManager packs the address low byte first; 0 means no address yet, and then the
            // method falls through to the interface scan.
            int ip = wm.getConnectionInfo().getIpAddress();
            if (ip != 0) {
                return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
            }
        }
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration is treated as an empty list, so the method falls through to "".
            for (NetworkInterface ni : interfaces == null ? new ArrayList<NetworkInterface>() : Collections.list(interfaces)) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // The first IPv4 address that is not loopback wins; IPv6 addresses are
                    // skipped.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            HeLog.e(TAG, "getIpAddress failed", e);
        }
        return "";
    }

    /**
     * "WIFI", "2G", "3G", "4G", "5G", the network's type name for other kinds, or "NONE" when not
     * connected.
     */
    public static String getNetworkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        // Other kinds besides Wi-Fi and mobile, such as Ethernet, return the name Android gives
        // the type.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return info.getTypeName();
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN is grouped with LTE as 4G.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            // Any mobile subtype not listed above, including unknown ones, is reported as "3G".
            default:
                return "3G";
        }
    }
}
