// Stand-in for Flutter's engine (not served here): only the members the app calls.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.plugin.platform.PlatformViewsController;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Flutter's engine, this one runs no Dart; it only keeps its plugins, the activity and an
 * in-process executor.
 */
public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewsController platformViewsController;
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private Activity activity;

    public FlutterEngine(Context context) {
        platformViewsController = new PlatformViewsController(context);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }

    /** A plugin added is attached to the engine, and to the activity when one is attached. */
    public PluginRegistry getPlugins() {
        // Unlike Flutter, which skips a plugin whose class was already added, this adds and
        // attaches a repeat again.
        return plugin -> {
            plugins.add(plugin);
            plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(this));
            if (plugin instanceof ActivityAware && activity != null) {
                ((ActivityAware) plugin).onAttachedToActivity(() -> activity);
            }
        };
    }

    public void attachToActivity(Activity activity) {
        this.activity = activity;
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(() -> activity);
            }
        }
    }

    /** Detaches every plugin from the activity, then from the engine. */
    public void destroy() {
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware && activity != null) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
            plugin.onDetachedFromEngine(new FlutterPlugin.FlutterPluginBinding(this));
        }
        plugins.clear();
        activity = null;
    }
}
