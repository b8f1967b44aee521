// Stand-in for Flutter's engine (not served here): calls travel in-process, unencoded.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets a channel's Java handler (a MethodCallHandler or a StreamHandler); null clears it. */
    void setHandler(String channel, Object handler);

    /** Java calls Dart; the callback, if any, gets Dart's answer. */
    void send(String channel, String method, Object arguments, MethodChannel.Result callback);
}
