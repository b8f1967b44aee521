package com.xm.yuv420p.xm_yuv_player;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.xm.yuv420p.xm_yuv_player.utils.Yuv420pFrame;
import com.xm.yuv420p.xm_yuv_player.view.AndroidNativeRFactory;
import com.xm.yuv420p.xm_yuv_player.view.MyTextureView;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class XMYuvPlayerPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler,ActivityAware {
  private FlutterPlugin.FlutterPluginBinding flutterPluginBinding;
  private MethodChannel channel;
  /**
   * Static, so every plugin instance shares these views, keyed by the hashCode sent from Dart;
   * writes and lookups go through the synchronized methods below.
   */
  private static Map<Integer, MyTextureView> viewMap = new HashMap<>();
  private Activity mActivity;
  private AndroidNativeRFactory viewFactory;

  public synchronized static void addPlayView(Integer hashCode, MyTextureView view) {
    if(hashCode!=null && view!=null)
      viewMap.put(hashCode,view);
  }

  public synchronized static void removePlayerView(Integer hashCode) {
    if(hashCode!=null)
      viewMap.remove(hashCode);
  }

  public synchronized static MyTextureView getPlayerView(Integer hashCode) {
    if(hashCode!=null)
      return viewMap.get(hashCode);
    return null;
  }

  /**
   * Pushes the same frame to every registered view, whatever its hashCode. It holds the lock
   * while it walks the map, so a view added or removed meanwhile does not break the walk.
   */
  public synchronized static void  displayYUV(int width, int height, byte[] yuvData){
    viewMap.values().forEach((textureView) -> {
      textureView.putYUVFrame(width, height, yuvData);
    });
  }

  @Override
  public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "xm_yuv_player");
    channel.setMethodCallHandler(this);
    this.flutterPluginBinding = flutterPluginBinding;
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    // Every call must carry a Map with "hashCode"; the view is looked up once before dispatch and
    // reused by each branch. Calls for a key with no view (not yet built, or destroyed) do nothing.
    Map argumentMap = (Map)call.arguments;
    Integer hashCode = (Integer) argumentMap.get("hashCode");
    MyTextureView playerView = getPlayerView(hashCode);
    if(call.method.equals("putYuvFrame")){
      Yuv420pFrame yuv420pFrame = new Yuv420pFrame((Integer) argumentMap.get("width"),(Integer) argumentMap.get("height"));
      // ByteBuffer.wrap shares the channel's array rather than copying it.
      yuv420pFrame.buffer = ByteBuffer.wrap((byte[]) argumentMap.get("yuvData"));
      if (playerView != null)
        playerView.putYUVFrame(yuv420pFrame);
      result.success(null);
    }else if (call.method.equals("setYuvMode")){
      if (playerView != null)
        playerView.setScalingMode((Integer) argumentMap.get("mode"));
      result.success(null);
    }else if (call.method.equals("destroyView")){
      // Only drops the map entry; the view itself is not torn down here.
      removePlayerView(hashCode);
      result.success(null);
    }else{
      result.notImplemented();
    }
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    this.mActivity = binding.getActivity();
    // Depends on flutterPluginBinding from onAttachedToEngine, which Flutter calls before activity
    // attachment. The engine keeps the first factory registered, so a later activity is handed to it.
    if (viewFactory == null) {
      viewFactory = new AndroidNativeRFactory(mActivity);
      flutterPluginBinding.getFlutterEngine().getPlatformViewsController().getRegistry().registerViewFactory("androidView", viewFactory);
    }
    viewFactory.setActivity(mActivity);
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    onDetachedFromActivity();
  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    onAttachedToActivity(binding);
  }

  @Override
  public void onDetachedFromActivity() {
    // The plugin and the factory let go of the activity.
    this.mActivity = null;
    viewFactory.setActivity(null);
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
  }
}
