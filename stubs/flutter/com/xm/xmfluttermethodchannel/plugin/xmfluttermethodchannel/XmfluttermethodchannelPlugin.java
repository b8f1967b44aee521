// Replacement for the maker's Flutter plugin library xmfluttermethodchannel (not served here).
package com.xm.xmfluttermethodchannel.plugin.xmfluttermethodchannel;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;

/**
 * Keeps the engine's messenger while attached; XMFlutterMethodChannel opens its channel on it.
 */
public class XmfluttermethodchannelPlugin implements FlutterPlugin {
    static BinaryMessenger messenger;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        messenger = binding.getBinaryMessenger();
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        if (messenger == binding.getBinaryMessenger()) {
            messenger = null;
        }
    }
}
