package com.xm.yuv420p.xm_yuv_player.view;

import android.app.Activity;
import android.content.Context;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class AndroidNativeRFactory extends PlatformViewFactory {
    private Context mContext;
    private Activity mActivity;
    public AndroidNativeRFactory(Activity activity) {
        super(StandardMessageCodec.INSTANCE);
        mActivity = activity;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Builds the view with the Activity last given and ignores the context Flutter
     * passes in. The args are the decoded creation params, cast to a map without a check.
     */
    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        final Map<String, Object> creationParams = (Map<String, Object>) args;
        return new AndroidNativeView(mActivity, creationParams);
    }
}
