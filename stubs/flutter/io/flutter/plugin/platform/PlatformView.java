// Stand-in for Flutter's engine (not served here): only the members the app calls.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    default void onFlutterViewAttached(View flutterView) {
    }

    void dispose();
}
