/*
 * Connects a native device link (the jniLib XMLinkDevice) with the Flutter UI inside a
 * FlutterActivity. Device callbacks are mostly handed to the main looper and forwarded to Dart
 * through deviceMethodChannel, while decoded YUV frames go straight to the YUV player plugin.
 * Drive and return events push the app behind the home screen after a one-second debounce or bring
 * it back to front. An incoming .bin file URI, after Flutter reports the read/write permission, is
 * copied into internal storage on a worker thread and its new path is sent to Flutter.
 */
package com.xm.backcarmonitor;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.xm.backcarmonitor.channel.XMDeviceMethodChannel;
import com.xm.backcarmonitor.linkdevice.XMLinkDevice;
import com.xm.backcarmonitor.plugin.XMFlutterMethodChannel;
import com.xm.backcarmonitor.util.JxdUtils;
import com.xm.backcarmonitor.util.WiFiUtil;
import com.xm.backcarmonitor.util.WifiStateReceiver;
import com.xm.yuv420p.xm_yuv_player.XMYuvPlayerPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends FlutterActivity {

    private FlutterEngine mFlutterEngine;

    private XMDeviceMethodChannel deviceMethodChannel;
    private XMFlutterMethodChannel flutterMethodChannel;
    public static Activity mActivity;
    public WifiStateReceiver wifiStateReceiver;
    /**
     * Shared by all instances; it holds the pending background move so a later return event can
     * cancel it.
     */
    private static Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // FlutterActivity calls configureFlutterEngine while running this, so mFlutterEngine and
        // flutterMethodChannel are set before the lines below read them.
        super.onCreate(savedInstanceState);
        mActivity = this;

        GeneratedPluginRegistrant.registerWith(mFlutterEngine);
        // jniLib is a field initializer, so it already exists when the SDK is initialised here.
        jniLib.initSDK();

        deviceMethodChannel = new XMDeviceMethodChannel(jniLib, this);
        WiFiUtil.init(this);
        // Notified of Wi-Fi scan results until onDestroy unregisters it.
        wifiStateReceiver = new WifiStateReceiver(this, flutterMethodChannel);
        registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        io.flutter.Log.i("MainActivity", "onCreate");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        updateDeviceIfNeed(intent);
    }

    /**
     * Runs the launch intent through the same .bin check that onNewIntent applies to later
     * intents.
     */
    public void updateDeviceIfNeedWhenAppLaunch() {
        updateDeviceIfNeed(getIntent());
    }

    private void updateDeviceIfNeed(Intent intent) {
        Uri dataUri = intent.getData();
        if (dataUri != null) {
            String filePath = JxdUtils.getPath(this, dataUri);
            Log.i("updateFile", "uriPath:" + dataUri.getPath() + " path:" + filePath);
            // Any other file type, or a path that cannot be resolved, is ignored.
            if (filePath != null && filePath.endsWith(".bin")) {
                checkPermission(isGranted -> {
                    if (isGranted) {
                        writeSharedFile(dataUri);
                    }
                });
            }
        }
    }

    void checkPermission(CheckPermissionCallback callback) {
        // Asks Dart for the permission state. Only a success reply reaches the callback, so on
        // error or notImplemented the file is never copied.
        deviceMethodChannel.invokeFlutter("checkReadWritePermissionForAndroid",null, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                callback.onCallback((Boolean) result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {

            }

            @Override
            public void notImplemented() {

            }
        });
    }

    private void writeSharedFile(Uri uri) {
        new Thread(() -> {
            // Locking on the activity keeps two overlapping copies from writing the same
            // destination file at once.
            synchronized (MainActivity.this) {
                String filePath = JxdUtils.getPath(this, uri);
                // The file name is fixed, so each new update file replaces the previous copy.
                File destinationFile = new File(getFilesDir(), "deviceUpdateFile.bin");
                if (destinationFile.exists()) {
                    destinationFile.delete();
                }
                try (InputStream inputStream = new FileInputStream(filePath);
                     OutputStream outputStream = new FileOutputStream(destinationFile)) {
                    // Copied in 4096-byte chunks until read returns -1 at end of stream.
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                    outputStream.flush();
                    String path = destinationFile.getPath();
                    if (path != null) {
                        // The channel call is posted to the main looper because this code runs on
                        // the worker thread.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            deviceMethodChannel.invokeFlutter("openDeviceUpdateFile", path);
                        });
                    }
                } catch (Exception e) {
                    // On failure the error is only printed and Flutter is not told.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Starting a HOME-category intent brings the launcher forward, which puts this app in the
     * background.
     */
    private Runnable moveToBackgroundRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("MainActivity", "moveAppToBackground: ");
            new Thread(() -> {
                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(homeIntent);
            }).start();
        }
    };

    /**
     * Both branches leave a single pending move due one second after the latest call, acting as a
     * debounce. Example: drive events at 0 s and 0.6 s move the app at 1.6 s.
     */
    private void sendAppToBackground() {
        if (!handler.hasCallbacks(moveToBackgroundRunnable)) {
            handler.postDelayed(moveToBackgroundRunnable, 1000);
        } else {
            handler.removeCallbacks(moveToBackgroundRunnable);
            handler.postDelayed(moveToBackgroundRunnable, 1000);
        }
    }

    private void moveAppToFront() {

        Log.d("MainActivity", "moveAppToFront: ");
        // A pending background move is dropped, so reversing keeps the app in front.
        if (handler.hasCallbacks(moveToBackgroundRunnable)) {
            handler.removeCallbacks(moveToBackgroundRunnable);
        }
        Intent launchIntent = new Intent(this, MainActivity.class);
        // REORDER_TO_FRONT brings the existing activity forward instead of stacking a new one. Its
        // intent has no data URI, so onNewIntent finds no update file.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.putExtra("start_flag", true);
        startActivity(launchIntent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        io.flutter.Log.i("tag", "stopReceiver");
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(wifiStateReceiver);
        jniLib.closeVideo();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        this.mFlutterEngine = flutterEngine;
        // Built on the engine's binary messenger, and passed to the Wi-Fi receiver in onCreate.
        flutterMethodChannel = new XMFlutterMethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), this, jniLib);
    }

    //主线程调用flutter通道方法
    private XMLinkDevice jniLib = new XMLinkDevice(new XMLinkDevice.IXMDeviceEventCallback() {

        @Override
        public void yuvCallBack(byte[] yuvData, int width, int height, long timeStamp) {
            // Frames arriving while the app is in the background are dropped rather than drawn.
            if (deviceMethodChannel.isAppInBackgroundFlag()) {
                return;
            }
            // Drawn on the calling thread, without the main-looper hop the other callbacks use.
            XMYuvPlayerPlugin.displayYUV(width, height, yuvData);
        }

        @Override
        public void onFirstYUVFrame(int width, int height) {
            // Dart receives the first frame's size under the keys width and height.
            Map<String, Object> map = new HashMap<>();
            map.put("width", width);
            map.put("height", height);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                deviceMethodChannel.invokeFlutter("onFirstYUVFrame", map);
            });
        }

        @Override
        public void onDisconnectEvent() {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                deviceMethodChannel.invokeFlutter("disConnect", null);
            });
        }

        @Override
        public void onAlarmRsg(final List arrayList) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                deviceMethodChannel.invokeFlutter("onAlarmRsg", arrayList);
            });
        }

        @Override
        public void onAlarmRsgAdas(final List arrayList) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                deviceMethodChannel.invokeFlutter("onAlarmRsgAdas", arrayList);
            });
        }

        @Override
        public void onFlashEncryption(final int result) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                deviceMethodChannel.invokeFlutter("onFlashEncryption", result);
            });
        }

        @Override
        public void onDriveCar() {
            // Schedules the debounced move to the background.
            sendAppToBackground();
        }

        @Override
        public void onReturnCar() {
            // Cancels any pending background move and brings the activity to front.
            moveAppToFront();
        }

        @Override
        public void onAudioHeader(int sampleRate, int channelNum, int bitNum) {
        }

        @Override
        public boolean onAudioData(byte[] audioData, long timeStampe) {
            // The audio data is not used, and every chunk is answered with true.
            return true;
        }
    });

    /**
     * Receives the Boolean that Dart returns from checkReadWritePermissionForAndroid.
     */
    public interface CheckPermissionCallback {
        void onCallback(boolean isGranted);
    }

}
