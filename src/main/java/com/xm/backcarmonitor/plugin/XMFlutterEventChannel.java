/*
 * Pushes events to Flutter over named EventChannels through one shared instance. addEventChannel
 * registers a stream handler that stores each listener's EventSink in a concurrent map. The map is
 * keyed by the String argument the Dart side sends when it listens. sendEventToFlutter looks up
 * that key and posts the event to the main thread. setBinaryMessenger must be called before
 * addEventChannel, because the channel is built on the stored messenger.
 */
package com.xm.backcarmonitor.plugin;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class XMFlutterEventChannel {
    public static final  String XMYuvDataEventChannel = "XMYuvDataEventChannel";
    public static final  String XMPersonMaskYuvDataEventChannel = "XMPersonMaskYuvDataEventChannel";

    static XMFlutterEventChannel Instance = null;

    private Map<String, EventChannel.EventSink> callbackMap = new ConcurrentHashMap<>();
    private BinaryMessenger messenger;

    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Double-checked locking: once the instance exists, the outer check skips the lock.
     */
    public static XMFlutterEventChannel getInstance() {
        if (Instance == null) {
            synchronized (XMFlutterEventChannel.class) {
                if (Instance == null) {
                    Instance = new XMFlutterEventChannel();
                }
            }
        }
        return Instance;
    }

    private XMFlutterEventChannel(){
    }

    public void addEventChannel(String channelName) {
        new EventChannel(messenger, channelName).setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                // The key is the listen argument, not the channel name, so senders must pass that
                // argument; non-String arguments register nothing.
                if (arguments instanceof String) {
                    callbackMap.put((String) arguments, events);
                }
            }

            @Override
            public void onCancel(Object arguments) {
                if (arguments instanceof String) {
                    callbackMap.remove(arguments);
                }
            }
        });
    }

    public void sendEventToFlutter(Object event, String channelName) {
        EventChannel.EventSink eventSink = callbackMap.get(channelName);
        if (eventSink != null) {
            // Flutter requires EventSink calls on the platform thread, so the event is posted to
            // the main looper; with no listener the event is dropped.
            handler.post(()->{
                eventSink.success(event);
            });
        }
    }

    public void setBinaryMessenger(BinaryMessenger messenger) {
        this.messenger = messenger;
    }
}
