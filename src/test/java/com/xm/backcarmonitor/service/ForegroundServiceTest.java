/*
 * Starts the foreground service twice from the device channel and checks that only one instance
 * runs. That instance must show a non-dismissable notification on the backcamera channel, carrying
 * the app's title, text and icon. The test then sends local broadcasts: an unrelated action must
 * start nothing, while the service's own action must bring MainActivity up.
 */
package com.xm.backcarmonitor.service;

import static com.xm.backcarmonitor.Dart.DEVICE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.xm.backcarmonitor.Dart;
import com.xm.backcarmonitor.MainActivity;
import com.xm.backcarmonitor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {
    private final Dart dart = new Dart();

    @After public void tearDown() { dart.stop(); }

    @Test
    public void runsOnceInForegroundAndItsBroadcastBringsAppToFront() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null); // no stale app from an earlier test
        dart.start();
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("reply", dart.call(DEVICE, "startForegroundServiceForAndroid", null).kind);
        assertEquals("reply", dart.call(DEVICE, "startForegroundServiceForAndroid", null).kind);
        // Both calls are answered, yet only one service was created.
        assertEquals(1, dart.services.size());
        Notification n = shadowOf(dart.services.get(0)).getLastForegroundNotification();
        assertEquals("backcamera", n.getChannelId());
        assertEquals(c.getString(R.string.foreground_service_notification_title), n.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals(c.getString(R.string.foreground_service_notification_content), n.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.appicon, n.getSmallIcon().getResId());
        // FLAG_NO_CLEAR keeps the user from clearing the notification.
        assertNotEquals(0, n.flags & Notification.FLAG_NO_CLEAR);

        LocalBroadcastManager.getInstance(c).sendBroadcast(new Intent("com.example.OTHER"));
        // Lets the broadcast be delivered before the started activities are counted.
        dart.settle();
        assertEquals(0, dart.startedActivities.size());
        LocalBroadcastManager.getInstance(c).sendBroadcast(new Intent("com.example.MY_ACTION"));
        dart.settle();
        // The started activity names MainActivity through an explicit component.
        assertEquals(MainActivity.class.getName(), dart.startedActivities.get(0).getComponent().getClassName());
    }
}
