/*
 * Manages the app's Wi-Fi link to a network that may lack internet access. It shares static
 * managers, the active network callback, the pending suggestion list and a one-shot flag across
 * calls. init must run first, because the managers it stores are used throughout, and it starts a
 * passive listener that binds the whole process to any matching Wi-Fi network. connectToWifi
 * replaces that listener with an explicit request by BSSID and passphrase, reports the outcome
 * once, and falls back to the passive listener on loss or timeout. resetNetwork runs at the start
 * of each path, so only one callback is registered at a time.
 */
package com.xm.backcarmonitor.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.MacAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.net.wifi.WifiNetworkSuggestion;
import android.provider.Settings;

import io.flutter.Log;

import java.util.ArrayList;
import java.util.List;

public class WiFiUtil {
    public static WifiManager wifiManager;
    public static ConnectivityManager connectivityManager;
    private static List<WifiNetworkSuggestion> networkSuggestionlist;
    private static ConnectivityManager.NetworkCallback lastNetworkCallback;
    private static boolean didCallback;

    public static void init(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        listenWifiChange();
    }

    private static void listenWifiChange() {
        // Clears any earlier binding, callback and suggestions first, so listeners never pile up.
        resetNetwork();
        final NetworkRequest.Builder requestBuilder = new NetworkRequest.Builder();
        requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        requestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED);
        requestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
        // Dropping the default internet requirement lets Wi-Fi networks without internet access
        // match.
        requestBuilder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

        final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                Log.i("WiFiUtil", "registerNetworkCallback onAvailable, network = " + network);
                // Binding sends all of this process's sockets over that network, even when another
                // network is the system default.
                boolean bindSuccess = connectivityManager.bindProcessToNetwork(network);
                Log.i("WiFiUtil", "registerNetworkCallback bindProcessToNetwork:" + (bindSuccess ? "bindSuccess" : "bindFail"));
            }
        };
        connectivityManager.registerNetworkCallback(requestBuilder.build(), networkCallback);
        lastNetworkCallback = networkCallback;
    }

    public synchronized static void connectToWifi(String ssid, String bssid, String psw, IConnectToWifiCallBack callBack) {
        resetNetwork();
        final NetworkRequest.Builder requestBuilder = new NetworkRequest.Builder();
        requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        requestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED);
        requestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
        requestBuilder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

        // A suggestion for the same network is added alongside the request; it is removed once the
        // network becomes available, or on the next reset.
        setNetworkSuggertions(ssid, bssid, psw);
        WifiNetworkSpecifier.Builder specifierBuilder = new WifiNetworkSpecifier.Builder();
        // The request matches on BSSID and WPA2 passphrase only; the SSID goes only into the
        // suggestion.
        specifierBuilder.setBssid(MacAddress.fromString(bssid));
        specifierBuilder.setWpa2Passphrase(psw);
        requestBuilder.setNetworkSpecifier(specifierBuilder.build());
        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                Log.i("WiFiUtil", "requestNetwork onAvailable, network = " + network);
                // Locks the same monitor as connectToWifi, so these state updates cannot
                // interleave with a new connect call.
                synchronized (WiFiUtil.class) {
                    boolean bindSuccess = connectivityManager.bindProcessToNetwork(network);
                    Log.i("WiFiUtil", "requestNetwork bindProcessToNetwork:" + (bindSuccess ? "bindSuccess" : "bindFail"));
                    if (networkSuggestionlist != null) {
                        wifiManager.removeNetworkSuggestions(networkSuggestionlist);
                        networkSuggestionlist = null;
                    }
                    // didCallback makes the result fire only once per connectToWifi call, from
                    // whichever of onAvailable or onUnavailable comes first.
                    if (callBack != null && !didCallback) {
                        didCallback = true;
                        callBack.connectToWifiCallBack(bindSuccess);
                    }
                }
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
                Log.i("WiFiUtil", "onUnavailable");
                synchronized (WiFiUtil.class) {
                    connectivityManager.bindProcessToNetwork(null);
                    // Cleared because the platform has already released a request that ended as
                    // unavailable, so the reset inside listenWifiChange does not unregister it.
                    lastNetworkCallback = null;
                    if (callBack != null && !didCallback) {
                        didCallback = true;
                        callBack.connectToWifiCallBack(false);
                    }
                    listenWifiChange();
                }
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                Log.i("WiFiUtil", "onLost network=" + network);
                synchronized (WiFiUtil.class) {
                    // On loss, the reset unbinds the process and unregisters this request before
                    // the passive listener takes over.
                    listenWifiChange();
                }
            }
        };
        lastNetworkCallback = networkCallback;
        // Reset before the request goes out, so this call can report its own result.
        didCallback = false;
        if (connectivityManager != null) {
            // With the 30000 ms timeout, onUnavailable fires if no matching network appears within
            // 30 seconds.
            connectivityManager.requestNetwork(requestBuilder.build(), networkCallback, 30000);
        }
    }


    private static void resetNetwork() {
        // Passing null returns the process to the system's default network.
        connectivityManager.bindProcessToNetwork(null);
        if (lastNetworkCallback != null) {
            connectivityManager.unregisterNetworkCallback(lastNetworkCallback);
            lastNetworkCallback = null;
        }
        if (networkSuggestionlist != null) {
            wifiManager.removeNetworkSuggestions(networkSuggestionlist);
            networkSuggestionlist = null;
        }
    }

    private static void setNetworkSuggertions(String ssid, String bssid, String psw) {
        List<WifiNetworkSuggestion> list = new ArrayList<>();
        WifiNetworkSuggestion.Builder builder = new WifiNetworkSuggestion.Builder();
        // Throws IllegalArgumentException if the BSSID is not a valid MAC address string; this
        // happens before anything is added.
        MacAddress macAddress = MacAddress.fromString(bssid);
        builder.setSsid(ssid);
        builder.setBssid(macAddress);
        builder.setWpa2Passphrase(psw);
        builder.setIsUserInteractionRequired(true);
        list.add(builder.build());
        if(wifiManager != null){
            wifiManager.addNetworkSuggestions(list);
        }
        networkSuggestionlist = list;
    }


    public static boolean isWifiEnable() {
        return wifiManager.isWifiEnabled();
    }
    /**
     * Opens the system Wi-Fi settings screen; the enable argument is not read, and true is
     * returned in every case.
     */
    public static boolean setWifiEnable(boolean enable,Context context) {
        context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        return true;
    }

    /**
     * Receives true when the process was bound to the requested network, and false if binding
     * failed or the request ended as unavailable.
     */
    public interface IConnectToWifiCallBack {
        void connectToWifiCallBack(boolean success);
    }
}
