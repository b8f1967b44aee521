// Stand-in for Flutter's engine (not served here): only the members the app calls.
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    void add(FlutterPlugin plugin);
}
