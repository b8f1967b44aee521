/*
 * Wraps a MyTextureView as a Flutter platform view and registers it with XMYuvPlayerPlugin under
 * the integer "hashCode" creation param, so the plugin can find the view by that key; dispose
 * removes the entry under the same key.
 */
package com.xm.yuv420p.xm_yuv_player.view;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.xm.yuv420p.xm_yuv_player.XMYuvPlayerPlugin;

import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

public class AndroidNativeView implements PlatformView {

    private static final String TAG = "AndroidNativeView";

    private View mView;
    private Activity mActivity;
    private String viewName;
    private Integer hashCode;
    Map<String, Object> mCreationParams;

    public AndroidNativeView(Activity activity, Map<String, Object> creationParams) {
        mActivity = activity;
        // The key is read once and reused by dispose; a missing entry gives a null key, and a
        // non-Integer value throws ClassCastException here.
        hashCode = (Integer) creationParams.get("hashCode");
        MyTextureView myPlayView = new MyTextureView(activity);
        XMYuvPlayerPlugin.addPlayView(hashCode, myPlayView);
        mView = myPlayView;
    }

    @Override
    public void onFlutterViewAttached(View flutterView) {
        PlatformView.super.onFlutterViewAttached(flutterView);
    }

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public void dispose() {
        Log.e(TAG, "dispose()");
        XMYuvPlayerPlugin.removePlayerView(hashCode);
    }

}
