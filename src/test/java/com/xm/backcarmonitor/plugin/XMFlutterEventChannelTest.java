/*
 * Checks that XMFlutterEventChannel forwards events to a Dart listener on the main thread, only on
 * the channel that was added and listened to, and only until the listener cancels. The singleton
 * gets the engine's binary messenger before the channel is added. The test then sends from a
 * worker thread, on a second channel, and after cancelling, and expects exactly one event in all.
 */
package com.xm.backcarmonitor.plugin;

import static com.xm.backcarmonitor.plugin.XMFlutterEventChannel.XMYuvDataEventChannel;
import static org.junit.Assert.*;

import android.os.Looper;

import com.xm.backcarmonitor.Dart;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XMFlutterEventChannelTest {
    private final Dart dart = new Dart();

    @After public void tearDown() { dart.stop(); }

    @Test
    public void listenerGetsEventsOnMainThreadUntilCancelled() throws Exception {
        dart.start();
        DartExecutor dx = dart.activity.getFlutterEngine().getDartExecutor();
        XMFlutterEventChannel ec = XMFlutterEventChannel.getInstance();
        ec.setBinaryMessenger(dx.getBinaryMessenger());
        ec.addEventChannel(XMYuvDataEventChannel);
        List<Object> got = new ArrayList<>();
        assertTrue(dart.listen(XMYuvDataEventChannel, XMYuvDataEventChannel, new EventChannel.EventSink() {
            // An event that arrives off the main looper is recorded as "off main", so the final
            // equality catches it instead of missing it.
            public void success(Object e) { got.add(Looper.myLooper() == Looper.getMainLooper() ? e : "off main"); }
            public void error(String code, String msg, Object details) { }
            public void endOfStream() { }
        }));
        Thread t = new Thread(() -> ec.sendEventToFlutter("e1", XMYuvDataEventChannel));
        t.start();
        t.join();
        // Goes to a channel this test never added or listened to, so it must not show up in the
        // list.
        ec.sendEventToFlutter("x", XMFlutterEventChannel.XMPersonMaskYuvDataEventChannel);
        dart.idle();
        dx.cancel(XMYuvDataEventChannel, XMYuvDataEventChannel);
        // Sent after the cancel, so it must be dropped.
        ec.sendEventToFlutter("e2", XMYuvDataEventChannel);
        dart.idle();
        assertEquals(List.of("e1"), got);
    }
}
