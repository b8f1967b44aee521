// Stand-in for Flutter's engine (not served here): only the members the app calls, and the
// in-process link to whatever plays Dart.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Carries calls in-process, unencoded: Dart's calls reach the handler set on the channel name,
 * Java's calls reach the Dart set here.
 */
public class DartExecutor implements BinaryMessenger {
    /** Plays Dart: gets each call Java makes. */
    public interface Dart {
        void onCall(String channel, String method, Object arguments, MethodChannel.Result result);
    }

    private final Map<String, Object> handlers = new ConcurrentHashMap<>();
    private volatile Dart dart;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public void setDart(Dart dart) {
        this.dart = dart;
    }

    @Override
    public void setHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, String method, Object arguments, MethodChannel.Result callback) {
        Dart d = dart;
        if (d != null) {
            d.onCall(channel, method, arguments, callback);
        } else if (callback != null) {
            callback.notImplemented();
        }
    }

    /** Dart calls Java; a channel without a handler answers notImplemented, as in Flutter. */
    public void call(String channel, String method, Object arguments, MethodChannel.Result result) {
        Object handler = handlers.get(channel);
        if (handler instanceof MethodChannel.MethodCallHandler) {
            ((MethodChannel.MethodCallHandler) handler).onMethodCall(new MethodCall(method, arguments), result);
        } else {
            result.notImplemented();
        }
    }

    /** Dart listens to an event channel; false when the channel has no stream handler. */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink events) {
        Object handler = handlers.get(channel);
        if (handler instanceof EventChannel.StreamHandler) {
            ((EventChannel.StreamHandler) handler).onListen(arguments, events);
            return true;
        }
        return false;
    }

    public void cancel(String channel, Object arguments) {
        Object handler = handlers.get(channel);
        if (handler instanceof EventChannel.StreamHandler) {
            ((EventChannel.StreamHandler) handler).onCancel(arguments);
        }
    }
}
