/*
 * Robolectric tests of how a .bin file reaches the app as a device update: either opened while the
 * app runs, or given as the launch intent's data. Each test sets the reply to
 * checkReadWritePermissionForAndroid in the Dart helper's answers map. It then checks the recorded
 * calls, the openDeviceUpdateFile path and the bytes of the copied file.
 */
package com.xm.backcarmonitor;

import static com.xm.backcarmonitor.Dart.DEVICE;
import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DeviceUpdateFileTest {
    private static final String CHECK = "checkReadWritePermissionForAndroid";
    private final Dart dart = new Dart();

    /**
     * JUnit runs tearDown after every test, including a failing one, so the started app is always
     * stopped.
     */
    @After public void tearDown() { dart.stop(); }

    private static File file(String name, String text) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    @Test
    public void binOpenedWithTheAppIsCopiedWhenDartGrants() throws Exception {
        dart.start();
        File fw = file("fw.bin", "one"), dest = new File(dart.activity.getFilesDir(), "deviceUpdateFile.bin");
        // With the permission answer false, the check is asked once and no copy appears at dest.
        dart.answers.put(CHECK, false);
        dart.open(fw.getPath());
        Intent i = dart.startedActivities.get(0);
        assertEquals(Uri.fromFile(fw), i.getData());
        assertEquals(Uri.fromFile(fw), i.getClipData().getItemAt(0).getUri());
        assertNotEquals(0, i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        dart.waitMs(200);
        assertEquals(1, dart.callsOf(CHECK).size());
        assertFalse(dest.exists());

        dart.answers.put(CHECK, true);
        // A .txt file does not trigger the permission check, so the call count stays at 1.
        dart.open(file("fw.txt", "x").getPath());
        dart.waitMs(200);
        assertEquals(1, dart.callsOf(CHECK).size());
        dart.open(fw.getPath());
        dart.waitMs(200);
        assertEquals(dest.getPath(), dart.lastCall("openDeviceUpdateFile"));
        // A second .bin overwrites the same destination, so its content becomes two.
        dart.open(file("fw2.bin", "two").getPath());
        dart.waitMs(200);
        assertEquals("two", new String(Files.readAllBytes(dest.toPath())));
    }

    @Test
    public void binGivenAtLaunchIsCopiedThenUpdatesTheDevice() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The file goes in as the launch intent's data; openDeviceUpdateFile is read only after
        // updateDeviceIfNeedWhenAppLaunch has been called.
        dart.start(launch.setData(Uri.fromFile(file("fw.bin", "one"))));
        dart.answers.put(CHECK, true);
        assertEquals("reply", dart.call(DEVICE, "updateDeviceIfNeedWhenAppLaunch", null).kind);
        dart.waitMs(200);
        String path = (String) dart.lastCall("openDeviceUpdateFile");
        assertEquals("one", new String(Files.readAllBytes(new File(path).toPath())));

        assertEquals(true, dart.value(DEVICE, "updateDevice", path));
        // Progress must never fall and must end at exactly 100.0; starting at -1 lets the first
        // value pass.
        double last = -1;
        for (Object progress : dart.callsOf("updateDeviceProgress")) {
            assertTrue((double) progress >= last);
            last = (double) progress;
        }
        assertEquals(100.0, last, 0);
    }
}
