/*
 * Wraps the application's WifiManager so that a caller can request a scan through startScan. Once
 * the receiver is registered for broadcasts, it forwards every completed scan to Dart over the
 * shared method channel. Results keep the order getScanResults returns them in.
 */
package com.xm.backcarmonitor.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.xm.backcarmonitor.plugin.XMFlutterMethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks for a Wi-Fi scan and sends each scan's results to Dart as a list of {ssid, bssid} maps.
 */
public class WifiStateReceiver extends BroadcastReceiver {
    private final WifiManager wifiManager;
    private final XMFlutterMethodChannel flutterMethodChannel;

    public WifiStateReceiver(Context context, XMFlutterMethodChannel flutterMethodChannel) {
        // The WifiManager comes from the application context, so the receiver keeps no reference
        // to the Context it was built with.
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.flutterMethodChannel = flutterMethodChannel;
    }

    public boolean startScan() {
        // Returns the platform's answer to the request, so false means the scan request was
        // refused.
        return wifiManager.startScan();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other broadcast actions return here, so only scan-result broadcasts send a list to Dart.
        if (!WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
            return;
        }
        List<Map<String, String>> list = new ArrayList<>();
        for (ScanResult scanResult : wifiManager.getScanResults()) {
            Map<String, String> map = new HashMap<>();
            map.put("ssid", scanResult.SSID);
            map.put("bssid", scanResult.BSSID);
            list.add(map);
        }
        // A scan with no networks still sends an empty list, so Dart hears about every scan that
        // completes.
        flutterMethodChannel.methodChannel.invokeMethod(XMFlutterMethodChannel.wifiScanResult, list);
    }
}
