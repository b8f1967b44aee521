package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Generated file. Registers the app's plugins with the engine.
 */
public final class GeneratedPluginRegistrant {
  public static void registerWith(FlutterEngine flutterEngine) {
    flutterEngine.getPlugins().add(new com.xm.xmfluttermethodchannel.plugin.xmfluttermethodchannel.XmfluttermethodchannelPlugin());
    flutterEngine.getPlugins().add(new com.xm.yuv420p.xm_yuv_player.XMYuvPlayerPlugin());
  }
}
