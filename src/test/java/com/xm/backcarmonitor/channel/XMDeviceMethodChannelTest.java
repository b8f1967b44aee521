/*
 * Robolectric tests of the device method channel, each on a freshly started app that tearDown
 * stops. Most calls go through dev, which requires a normal reply and returns its value, so a
 * failure names the method. Raw dart.call is used where a test needs the reply kind or has to act
 * before checking the value. Stored settings are read straight from the shadow link device, and
 * previewAt returns a renderer that has received frames.
 */
package com.xm.backcarmonitor.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.xm.backcarmonitor.Dart;
import com.xm.backcarmonitor.MainActivity;
import com.xm.backcarmonitor.linkdevice.ShadowXMLinkDevice;
import com.xm.yuv420p.xm_yuv_player.utils.YUVRenderer;
import com.xm.yuv420p.xm_yuv_player.utils.Yuv420pFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class XMDeviceMethodChannelTest {
    /**
     * A fresh folder per test holds the files given to capture, recording, update and import.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Dart dart = new Dart();

    @Before
    public void setUp() {
        dart.start();
    }

    @After
    public void tearDown() {
        dart.stop();
    }

    /**
     * A null json sends no arguments; any reply kind other than reply fails, with the method name
     * as the assertion message.
     */
    private Object dev(String method, String json) throws Exception {
        Dart.Reply reply = dart.call(Dart.DEVICE, method, json == null ? null : Dart.json(json));
        assertEquals(method, "reply", reply.kind);
        return reply.value;
    }

    /**
     * Reads the value as the shadow link device stores it, without going through the channel's
     * getters.
     */
    private Object setting(String key) {
        return ShadowXMLinkDevice.current().setting(key);
    }

    /**
     * Creates a platform view whose hashCode is the width, then connects and starts play at the
     * given size; the 200 ms wait gives frames time to reach the renderer.
     */
    private YUVRenderer previewAt(int width, int height) throws Exception {
        YUVRenderer renderer = ReflectionHelpers.getField(dart.view("androidView", Dart.json("{\"hashCode\":" + width + "}")).getView(), "mRenderer");
        assertEquals(true, dev("startConnectDevice", null));
        assertNull(dev("preparePlay", "{\"width\":" + width + ",\"height\":" + height + "}"));
        dart.waitMs(200);
        return renderer;
    }

    @Test
    public void previewStreamsFramesToViewsUntilStopped() throws Exception {
        YUVRenderer renderer = previewAt(640, 360);
        // The first frame's size is reported to Dart through onFirstYUVFrame.
        assertEquals(Dart.json("{\"width\":640,\"height\":360}"), dart.lastCall("onFirstYUVFrame"));
        // A 640x360 I420 frame holds 640*360*3/2 = 345600 bytes.
        assertEquals(640 * 360 * 3 / 2, renderer.getFrame().buffer.capacity());

        assertEquals(true, dev("stopYUVPlay", null));
        // After stopYUVPlay, the same frame object must still be there 200 ms later, which shows
        // that no new frame arrived.
        Yuv420pFrame last = renderer.getFrame();
        dart.waitMs(200);
        assertSame(last, renderer.getFrame());
    }

    @Test
    public void snapshotNeedsAFrame() throws Exception {
        File jpg = new File(folder.getRoot(), "a.jpg");
        // Before any preview exists, the capture answers false.
        assertEquals(false, dev("captureImage", "\"" + jpg + "\""));
        previewAt(64, 32);
        assertEquals(true, dev("captureImage", "\"" + jpg + "\""));
        assertTrue(jpg.length() > 0);
    }

    @Test
    public void recordingCountsSeconds() throws Exception {
        File mp4 = new File(folder.getRoot(), "a.mp4");
        assertEquals(true, dev("startRecordVideo", "\"" + mp4 + "\""));
        // Waits just over a second, so the duration counter can reach at least 1.
        dart.waitMs(1100);
        assertTrue((Integer) dev("getCurMp4Duration", null) >= 1);
        assertEquals(true, dev("stopRecordVideo", null));
        assertTrue(mp4.exists());
    }

    @Test
    public void wifiStateSettingsAndConnect() throws Exception {
        assertEquals(true, dev("checkWifiIsOpen", null));
        // Turning Wi-Fi off through the manager must flip the answer to false.
        dart.wifiManager().setWifiEnabled(false);
        assertEquals(false, dev("checkWifiIsOpen", null));

        assertEquals(true, dev("openSettingWifi", null));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, dart.startedActivities.get(0).getAction());

        String cam = "{\"ssid\":\"cam\",\"password\":\"12345678\"}";
        // The reply is taken before dart.wifi reports the connection result, and its value is
        // checked afterwards: true for the first attempt, false for the second.
        Dart.Reply first = dart.call(Dart.DEVICE, "connectWifi", Dart.json(cam));
        dart.wifi(true);
        assertEquals(true, first.value);
        Dart.Reply second = dart.call(Dart.DEVICE, "connectWifi", Dart.json(cam));
        dart.wifi(false);
        assertEquals(false, second.value);
    }

    @Test
    public void backgroundFlagStopsFramesAndCarEventsMoveTheApp() throws Exception {
        assertEquals(true, dev("moveToDesktopForAndroid", null));
        YUVRenderer renderer = previewAt(64, 32);
        // While the background flag is true, the renderer keeps the same frame object for 200 ms;
        // after the flag is cleared, a new frame replaces it.
        assertNull(dev("isAppInBackground", "true"));
        dart.waitMs(100);
        Yuv420pFrame hidden = renderer.getFrame();
        dart.waitMs(200);
        assertSame(hidden, renderer.getFrame());
        assertNull(dev("isAppInBackground", "false"));
        dart.waitMs(200);
        assertNotSame(hidden, renderer.getFrame());

        dart.device("onDriveCar", null);
        // onDriveCar moves the app home only after a delay: nothing is started at 800 ms, but a
        // home intent is there by 1100 ms.
        dart.waitMs(800);
        assertTrue(dart.startedActivities.isEmpty());
        dart.waitMs(300);
        assertTrue(dart.startedActivities.get(0).hasCategory(Intent.CATEGORY_HOME));

        // onReturnCar brings MainActivity back in front with start_flag set.
        dart.device("onReturnCar", null);
        Intent front = dart.startedActivities.get(1);
        assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
        assertTrue(front.getBooleanExtra("start_flag", false));
    }

    @Test
    public void returnDuringDriveDelayKeepsTheAppInFront() throws Exception {
        dart.device("onDriveCar", null);
        dart.waitMs(600);
        // A return at 600 ms, before the drive delay ends, keeps the app in front, so the only
        // start recorded is MainActivity.
        dart.device("onReturnCar", null);
        dart.waitMs(1500);
        assertEquals(1, dart.startedActivities.size());
        assertEquals(MainActivity.class.getName(), dart.startedActivities.get(0).getComponent().getClassName());
    }

    @Test
    public void firmwareUpdateReportsRisingProgress() throws Exception {
        File bin = folder.newFile("fw.bin");
        Files.write(bin.toPath(), new byte[64]);
        assertEquals(true, dev("updateDevice", "\"" + bin + "\""));
        List<Object> progress = dart.callsOf("updateDeviceProgress");
        // At least three progress reports, never decreasing, with the last exactly 100.0.
        assertTrue(progress.size() >= 3);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue((Double) progress.get(i) >= (Double) progress.get(i - 1));
        }
        assertEquals(100.0, progress.get(progress.size() - 1));
        // A path to a file that does not exist makes the update answer false.
        assertEquals(false, dev("updateDevice", "\"" + new File(folder.getRoot(), "none.bin") + "\""));
        // An empty file, passed as a bare path string, is refused with false, and 100 ms later
        // exactly one reply is recorded for that call.
        Dart.Reply refused = dart.call(Dart.DEVICE, "updateDevice", folder.newFile("empty.bin").getPath());
        dart.waitMs(100);
        assertEquals(false, refused.value);
        assertEquals(1, refused.replies);
    }

    @Test
    public void rulerDetectionWarningAndDisposition() throws Exception {
        assertEquals(true, dev("setRuler", "{\"points\":[{\"x\":1,\"y\":2.5},{\"x\":3,\"y\":4}],\"rulerType\":\"a\"}"));
        Map ruler = (Map) dev("getRuler", null);
        // Integer coordinates come back as doubles, so the points are compared as the strings of
        // decoded JSON.
        assertEquals(Dart.json("[{\"x\":1.0,\"y\":2.5},{\"x\":3.0,\"y\":4.0}]").toString(), ruler.get("points").toString());
        assertEquals("a", ruler.get("rulerType"));
        assertEquals(true, dev("ruler_switch_set", "true"));
        assertEquals(true, dev("set_detection_model", "1"));
        assertEquals(1, ((Map) dev("get_detection_model", null)).get("detection_model"));
        assertEquals(true, dev("early_warning_switch_set", "false"));
        // The switch is stored on the device as 0, not as false.
        assertEquals(0, setting("early_warning_switch"));

        // These two getters only need to return non-empty maps here.
        assertFalse(((Map) dev("get_calibration_setting", null)).isEmpty());
        assertFalse(((Map) dev("get_device_abilities", null)).isEmpty());
        assertEquals(true, dev("set_system_disposition", "{\"mirror\":2,\"luminance\":0.7}"));
        Map disposition = (Map) dev("get_system_disposition", null);
        assertEquals(2, disposition.get("mirror"));
        assertEquals(0.7, disposition.get("luminance"));
        // mirror and luminance come back as just set; the remaining three keys are checked against
        // fixed values.
        assertEquals(1, disposition.get("early_warning_switch"));
        assertEquals(0.5, disposition.get("chroma"));
        assertEquals(80.0, disposition.get("distance"));
    }

    @Test
    public void imageAdasBitRateIoAndMirror() throws Exception {
        assertEquals(true, dev("graphic_set", "{\"luminance\":0.6,\"chroma\":0.5,\"contrast\":0.4,\"saturation\":0.3}"));
        // graphic_get returns exactly the four values set.
        assertEquals(Dart.json("{\"luminance\":0.6,\"chroma\":0.5,\"contrast\":0.4,\"saturation\":0.3}"), dev("graphic_get", null));
        assertEquals(true, dev("set_adas_switch", "1"));
        assertEquals(true, dev("set_lens_install_info", "{\"ange\":30,\"distance\":1.5}"));
        // get_adas_info returns the switch and both lens values in one map.
        assertEquals(Dart.json("{\"adas_switch\":1,\"ange\":30,\"distance\":1.5}"), dev("get_adas_info", null));
        assertEquals(true, dev("set_bits_per_sec", "2048"));
        assertEquals(2048, ((Map) dev("get_bits_per_sec", null)).get("bits_per_sec"));
        assertEquals(true, dev("setIOSwitch", "1"));
        assertEquals(1, ((Map) dev("getIOSwitch", null)).get("io_switch"));
        assertEquals(true, dev("setMirrorMode", "2"));
        // The mirror mode set through the channel is read back from the device's stored setting.
        assertEquals(2, setting("mirror"));
    }

    @Test
    public void deviceInfoImportAndFactoryReset() throws Exception {
        // set_device_info_v2 takes a JSON string, hence the double escaping: the argument is a
        // string whose content is {"name":"rear"}.
        assertEquals(true, dev("set_device_info_v2", "\"{\\\"name\\\":\\\"rear\\\"}\""));
        assertEquals("rear", ((Map) dev("get_device_info_v2", null)).get("name"));
        File conf = folder.newFile("conf.json");
        Files.write(conf.toPath(), "{\"bits_per_sec\":512}".getBytes());
        assertEquals(true, dev("import_configuration", "\"" + conf + "\""));
        // The import applies the file's keys to the device, here bits_per_sec 512; a missing file
        // answers false.
        assertEquals(512, setting("bits_per_sec"));
        assertEquals(false, dev("import_configuration", "\"" + new File(folder.getRoot(), "none") + "\""));

        // Factory reset brings back the name camera and bits_per_sec 1024.
        assertEquals(true, dev("restore_factory_setting", null));
        assertEquals("camera", ((Map) dev("get_device_info_v2", null)).get("name"));
        assertEquals(1024, ((Map) dev("get_bits_per_sec", null)).get("bits_per_sec"));
    }

    @Test
    public void overlayPermissionAndLocationSettings() throws Exception {
        assertEquals(false, dev("checkFloatingPermissionForAndroid", null));
        // The overlay permission starts denied and reads true once granted.
        dart.grant("overlay");
        assertEquals(true, dev("checkFloatingPermissionForAndroid", null));
        // Opening location settings replies with null and starts the settings activity.
        assertNull(dev("gotoLocationSettingViewForAndroid", null));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, dart.startedActivities.get(0).getAction());
    }

    @Test
    public void cameraEventsReachDartOnTheMainThread() throws Exception {
        // Each device event must reach Dart in the order sent, with its argument unchanged and on
        // the main thread; onDisconnectEvent arrives as disConnect.
        dart.device("onAlarmRsg", Dart.json("[1,2]"));
        dart.device("onAlarmRsgAdas", Dart.json("[3]"));
        dart.device("onFlashEncryption", 1);
        dart.device("onDisconnectEvent", null);
        String[] methods = {"onAlarmRsg", "onAlarmRsgAdas", "onFlashEncryption", "disConnect"};
        Object[] values = {Dart.json("[1,2]"), Dart.json("[3]"), 1, null};
        for (int i = 0; i < methods.length; i++) {
            // Each recorded call holds the method at index 1, the argument at 2 and the calling
            // thread at 3.
            Object[] call = dart.calls.get(i);
            assertEquals(methods[i], call[1]);
            assertEquals(values[i], call[2]);
            assertSame(Looper.getMainLooper().getThread(), call[3]);
        }
    }

    @Test
    public void unknownMethodAndWrongArgumentKeepTheAppRunning() throws Exception {
        // An unknown method yields notImplemented and a wrongly typed argument an error reply, yet
        // the next call is still answered normally.
        assertEquals("notImplemented", dart.call(Dart.DEVICE, "nosuch", null).kind);
        assertEquals("error", dart.call(Dart.DEVICE, "setMirrorMode", "x").kind);
        assertEquals(true, dev("setMirrorMode", "1"));
    }
}
