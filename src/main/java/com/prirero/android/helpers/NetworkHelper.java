package com.prirero.android.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.utils.PrireRoLog;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;

public final class NetworkHelper {

    private static final String TAG = NetworkHelper.class.getSimpleName();

    /**
     * What WifiManager reports when the SSID can't be read.
     */
    private static final String UNKNOWN_SSID = "<unknown ssid>";

    private NetworkHelper() {
    }

    public static boolean isOnline() {
        NetworkInfo activeNetwork = getConnectivityManager().getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * The first IPv4 address of an interface that is up and not loopback, e.g. "192.168.1.17";
     * null when there is none.
     */
    public static String getIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            PrireRoLog.w(TAG, "Unable to list network interfaces", e);
        }
        return null;
    }

    /**
     * The SSID of the connected Wi-Fi network without its quotes, or null.
     */
    public static String getWifiSsid() {
        WifiInfo wifiInfo = getWifiInfo();
        if (wifiInfo == null || wifiInfo.getSSID() == null || UNKNOWN_SSID.equals(wifiInfo.getSSID())) {
            return null;
        }
        String ssid = wifiInfo.getSSID();
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * The BSSID (access point MAC, "aa:bb:cc:dd:ee:ff") of the connected Wi-Fi network, or null.
     */
    public static String getWifiBsid() {
        WifiInfo wifiInfo = getWifiInfo();
        return wifiInfo == null ? null : wifiInfo.getBSSID();
    }

    public static String getWifiMacAddress() {
        WifiInfo wifiInfo = getWifiInfo();
        return wifiInfo == null ? null : wifiInfo.getMacAddress();
    }

    /**
     * The kind of the active connection: "WIFI", "2G", "3G", "4G", "5G", "ETHERNET", "UNKNOWN", or
     * "NONE" when offline.
     */
    @SuppressWarnings("deprecation")
    public static String getNetworkClass() {
        NetworkInfo activeNetwork = getConnectivityManager().getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return "NONE";
        }
        switch (activeNetwork.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "WIFI";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ETHERNET";
            case ConnectivityManager.TYPE_MOBILE:
                return getMobileNetworkClass(activeNetwork.getSubtype());
            default:
                return "UNKNOWN";
        }
    }

    public static boolean isLocalIpAddress(URL url) {
        return url != null && isLocalIpAddress(url.getHost());
    }

    public static boolean isLocalIpAddress(Uri uri) {
        return uri != null && isLocalIpAddress(uri.getHost());
    }

    /**
     * True when the host designates this device's own database server ("127.0.0.1", "localhost",
     * "::1" or a wildcard address), where the local Couchbase Lite database answers. Other
     * loopback addresses (127.0.0.2 ...) are other servers. The name is resolved, so this must not
     * be called on the main thread with a remote host name.
     */
    public static boolean isLocalIpAddress(String host) {
        if (host == null || host.isEmpty()) {
            return false;
        }
        try {
            InetAddress address = InetAddress.getByName(host);
            return address.isAnyLocalAddress() || "127.0.0.1".equals(address.getHostAddress())
                    || "0:0:0:0:0:0:0:1".equals(address.getHostAddress());
        } catch (UnknownHostException e) {
            PrireRoLog.w(TAG, "Unable to resolve host: " + host);
            return false;
        }
    }

    /**
     * True when the url points at the active event's node (same host as the node url).
     */
    public static boolean isNodeAddress(String url) {
        PrireRoEvent activeEvent = PrireRoApplication.getInstance().getActiveEvent();
        if (url == null || activeEvent == null || activeEvent.getNodeUrl() == null) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        String nodeHost = Uri.parse(activeEvent.getNodeUrl()).getHost();
        return host != null && host.equalsIgnoreCase(nodeHost);
    }

    private static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) PrireRoApplication.getInstance().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static WifiInfo getWifiInfo() {
        WifiManager wifiManager = (WifiManager) PrireRoApplication.getInstance().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        return wifiManager == null ? null : wifiManager.getConnectionInfo();
    }

    private static String getMobileNetworkClass(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Settings of the app's HTTP connections.
     */
    public static class PrireRoHttpClientFactory {

        private PrireRoHttpClientFactory() {
        }

        /**
         * Certificate errors are ignored for no address, the active event's node included.
         */
        public static boolean shouldDisableCertificateValidation(String url) {
            return false;
        }
    }
}
