// Stand-in for Flutter's Dart side and for the phone, for Robolectric runs (the launcher's part that
// tests reuse): starts MainActivity as Android's launcher does, makes Dart's calls, answers and
// records Java's calls to Dart, and plays the camera's events, Wi-Fi and the file manager.
package com.xm.backcarmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.xm.backcarmonitor.linkdevice.ShadowXMLinkDevice;
import com.xm.backcarmonitor.share.ShareActivity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Dart implements DartExecutor.Dart {
    public static final String DEVICE = "com.xm.device.methodchannel";
    public static final String COMMON = "com.xm.common_channel_name";
    public static final String PLAYER = "xm_yuv_player";

    /** Java's calls to Dart, each {channel, method, arguments, thread}, in order. */
    public final List<Object[]> calls = new ArrayList<>();
    public final Map<String, Object> answers = new HashMap<>();
    public final List<Intent> startedActivities = new ArrayList<>();
    public final List<Service> services = new ArrayList<>();
    public final List<PlatformView> views = new ArrayList<>();
    /** Calls that had no reply in time: a later reply is printed when it comes. */
    private final List<Reply> pending = new ArrayList<>();
    /** What a step printed, line by line. */
    public final List<String> out = new ArrayList<>();
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    private int printedCalls;
    private int viewId;

    /** Dart's answer to a call, or its absence. */
    public static class Reply implements MethodChannel.Result {
        public volatile String kind;
        public volatile Object value;
        /** How many times Java answered; Flutter refuses all but the first. */
        public volatile int replies;
        String method;

        @Override
        public String toString() {
            return kind == null ? "no reply " + method
                    : kind.equals("notImplemented") ? "notImplemented " + method
                    : kind + " " + method + ": " + show(value);
        }

        @Override
        public void success(Object result) {
            value = result;
            kind = "reply";
            replies++;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            value = errorCode + " " + errorMessage;
            kind = "error";
            replies++;
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
            replies++;
        }
    }

    public MainActivity start() {
        Context context = RuntimeEnvironment.getApplication();
        return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** Starts MainActivity with this intent, e.g. one carrying a file's URI as ShareActivity sends it. */
    public MainActivity start(Intent launch) {
        ShadowXMLinkDevice.reset();
        controller = Robolectric.buildActivity(MainActivity.class, launch).create();
        activity = controller.get();
        activity.getFlutterEngine().getDartExecutor().setDart(this);
        controller.start().postCreate(null).resume().visible();
        print("started " + activity.getComponentName().getClassName());
        settle();
        return activity;
    }

    /** Android ends the app: its views are disposed, MainActivity is destroyed. */
    public void stop() {
        for (PlatformView view : views) {
            if (view != null) {
                view.dispose();
            }
        }
        controller.pause().stop().destroy();
        ShadowXMLinkDevice.reset();
    }

    @Override
    public void onCall(String channel, String method, Object arguments, MethodChannel.Result result) {
        synchronized (calls) {
            calls.add(new Object[]{channel, method, arguments, Thread.currentThread()});
        }
        if (result != null) {
            result.success(answers.get(method));
        }
    }

    /** The arguments of each of Java's calls of this method to Dart, in order. */
    public List<Object> callsOf(String method) {
        List<Object> arguments = new ArrayList<>();
        synchronized (calls) {
            for (Object[] call : calls) {
                if (call[1].equals(method)) {
                    arguments.add(call[2]);
                }
            }
        }
        return arguments;
    }

    /** The arguments of Java's last call of this method to Dart, or null. */
    public Object lastCall(String method) {
        List<Object> arguments = callsOf(method);
        return arguments.isEmpty() ? null : arguments.get(arguments.size() - 1);
    }

    /** Dart calls Java and waits up to five seconds for the answer. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        reply.method = method;
        activity.getFlutterEngine().getDartExecutor().call(channel, method, arguments, reply);
        long end = System.currentTimeMillis() + 5000;
        while (reply.kind == null && System.currentTimeMillis() < end) {
            idle();
            sleep(10);
        }
        settle();
        print(reply.toString());
        if (reply.kind == null) {
            pending.add(reply);
        }
        return reply;
    }

    public Object value(String channel, String method, Object arguments) {
        return call(channel, method, arguments).value;
    }

    /** Dart listens to an event channel; events reach the sink given. */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink events) {
        return activity.getFlutterEngine().getDartExecutor().listen(channel, arguments, events);
    }

    public PlatformView view(String type, Object params) {
        PlatformView view = activity.getFlutterEngine().getPlatformViewsController().createView(type, ++viewId, params);
        views.add(view);
        print("view " + type + ": " + (view == null ? "none" : view.getClass().getSimpleName()));
        settle();
        return view;
    }

    /** The camera raises an event from its own thread. */
    public void device(String event, Object value) {
        ShadowXMLinkDevice.current().raise(event, value);
        sleep(100);
        settle();
    }

    /** Android opens a file with the app: ShareActivity gets ACTION_VIEW with its file: URI. */
    public void open(String path) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path)));
        Robolectric.buildActivity(ShareActivity.class, view).setup();
        settle();
    }

    /** Android answers the pending network requests. */
    public void wifi(boolean available) {
        ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivityManager).getNetworkCallbacks())) {
            if (available) {
                callback.onAvailable(ShadowNetwork.newInstance(1));
            } else {
                callback.onUnavailable();
            }
        }
        sleep(100);
        settle();
    }

    public WifiManager wifiManager() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /** Wi-Fi scan results arrive: SSID and BSSID pairs. */
    public void scan(String... ssidBssid) {
        List<ScanResult> results = new ArrayList<>();
        for (int i = 0; i + 1 < ssidBssid.length; i += 2) {
            ScanResult result = new ScanResult();
            result.SSID = ssidBssid[i];
            result.BSSID = ssidBssid[i + 1];
            results.add(result);
        }
        shadowOf(wifiManager()).setScanResults(results);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        settle();
    }

    public void grant(String permission) {
        if (permission.equals("overlay")) {
            ShadowSettings.setCanDrawOverlays(true);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        }
    }

    /** Time passes, for the main looper's clock and in real time for the app's threads. */
    public void waitMs(long ms) {
        for (long passed = 0; passed < ms; passed += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep(20);
        }
        settle();
    }

    /** Runs one script line; returns what it printed. */
    public List<String> step(String line) throws Exception {
        out.clear();
        String[] words = line.trim().split("\\s+", 4);
        if (line.trim().isEmpty() || words[0].startsWith("#")) {
            return out;
        }
        switch (words[0]) {
            case "call": call(words[1], words[2], words.length > 3 ? json(words[3]) : null); break;
            case "answer": answers.put(words[1], json(line.trim().split("\\s+", 3)[2])); break;
            case "view": view(words[1], json(line.trim().split("\\s+", 3)[2])); break;
            case "device": device(words[1], words.length > 2 ? json(line.trim().split("\\s+", 3)[2]) : null); break;
            case "open": open(line.trim().substring(5).trim()); break;
            case "wifi":
                if (words[1].equals("on") || words[1].equals("off")) {
                    wifiManager().setWifiEnabled(words[1].equals("on"));
                } else {
                    wifi(words[1].equals("available"));
                }
                break;
            case "scan": scan(line.trim().substring(5).trim().split("\\s+")); break;
            case "grant": grant(words[1]); break;
            case "wait": waitMs(Long.parseLong(words[1])); break;
            default: throw new IllegalArgumentException("unknown step: " + line);
        }
        return out;
    }

    /** A JSON value as Flutter's codec gives it to Java; a string "b64:..." becomes a byte[]. */
    public static Object json(String text) throws Exception {
        return fromJson(new JSONTokener(text).nextValue());
    }

    private static Object fromJson(Object value) throws Exception {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) value).get(key)));
            }
            return map;
        } else if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(fromJson(((JSONArray) value).get(i)));
            }
            return list;
        } else if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            return value instanceof Double || value instanceof Float || d != Math.rint(d) ? (Object) d : (Object) ((Number) value).intValue();
        } else if (value instanceof String && ((String) value).startsWith("b64:")) {
            return Base64.getDecoder().decode(((String) value).substring(4));
        }
        return value == JSONObject.NULL ? null : value;
    }

    static String show(Object value) {
        return value instanceof byte[] ? "b64:" + Base64.getEncoder().encodeToString((byte[]) value) : String.valueOf(value);
    }

    private void print(String line) {
        out.add(line);
        System.out.println(line);
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Lets posted work run, then prints Java's new calls to Dart, the activities the app started
     * (those for the running MainActivity reach it as new intents, it being singleTop) and the
     * services it started, created as Android would.
     */
    public void settle() {
        for (int i = 0; i < 5; i++) {
            idle();
            sleep(10);
        }
        synchronized (calls) {
            for (; printedCalls < calls.size(); printedCalls++) {
                Object[] call = calls.get(printedCalls);
                print("dart <- " + call[0] + " " + call[1] + " " + show(call[2]));
            }
        }
        for (Iterator<Reply> replies = pending.iterator(); replies.hasNext(); ) {
            Reply reply = replies.next();
            if (reply.kind != null) {
                print(reply.toString());
                replies.remove();
            }
        }
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            startedActivities.add(intent);
            print("activity " + intent.getAction() + " " + intent.getComponent() + " " + intent.getData()
                    + " flags=0x" + Integer.toHexString(intent.getFlags()));
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(MainActivity.class.getName())
                    && activity != null && !activity.isFinishing()) {
                controller.newIntent(intent);
                idle();
            }
        }
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Service service = Robolectric.buildService(type, intent).create().startCommand(0, services.size() + 1).get();
                services.add(service);
                Notification notification = shadowOf(service).getLastForegroundNotification();
                print("service " + type.getSimpleName() + (notification == null ? "" : " foreground: "
                        + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                        + notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
            } catch (ClassNotFoundException e) {
                print("service " + intent.getComponent() + " not found");
            }
        }
    }
}
