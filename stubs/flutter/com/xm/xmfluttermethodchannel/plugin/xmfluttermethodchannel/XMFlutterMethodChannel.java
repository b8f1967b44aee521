// Replacement for the maker's Flutter plugin library xmfluttermethodchannel (not served here).
package com.xm.xmfluttermethodchannel.plugin.xmfluttermethodchannel;

import android.util.Log;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Opens the channel named by channelName() on the plugin's messenger and hands each Dart call to
 * the method whose @XMFlutterCallBack value is the call's name.
 */
public abstract class XMFlutterMethodChannel implements MethodChannel.MethodCallHandler {
    private final MethodChannel methodChannel;

    public XMFlutterMethodChannel() {
        methodChannel = new MethodChannel(XmfluttermethodchannelPlugin.messenger, channelName());
        methodChannel.setMethodCallHandler(this);
    }

    public abstract String channelName();

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        for (Method method : getClass().getDeclaredMethods()) {
            XMFlutterCallBack callBack = method.getAnnotation(XMFlutterCallBack.class);
            if (callBack != null && callBack.value().equals(call.method)) {
                try {
                    method.setAccessible(true);
                    method.invoke(this, call.arguments, result);
                } catch (InvocationTargetException e) {
                    Log.e("XMFlutterMethodChannel", call.method, e.getCause());
                    result.error("error", String.valueOf(e.getCause()), null);
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    // An argument of another type than the method takes.
                    result.error("error", e.toString(), null);
                }
                return;
            }
        }
        result.notImplemented();
    }

    public void invokeFlutter(String method, Object arguments) {
        methodChannel.invokeMethod(method, arguments);
    }

    public void invokeFlutter(String method, Object arguments, MethodChannel.Result result) {
        methodChannel.invokeMethod(method, arguments, result);
    }
}
