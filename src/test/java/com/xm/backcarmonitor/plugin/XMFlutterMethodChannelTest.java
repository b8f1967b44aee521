/*
 * Drives XMFlutterMethodChannel the way Dart would, through the harness's common channel, and
 * checks each reply together with its side effects: intents of started activities, static flags,
 * settings held by the shadow link device, and calls made back to Dart. setUp starts the harness
 * and keeps its files directory for fixture files. tearDown stops the harness and clears
 * BuildEx.brand, static state that one test sets. The call helper fails any call not answered with
 * a plain reply. The send helper returns before the answer, so a test can first cause the event
 * that the answer waits for.
 */
package com.xm.backcarmonitor.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.media.AudioRecord;
import android.provider.Settings;

import com.huawei.system.BuildEx;
import com.xm.backcarmonitor.Dart;
import com.xm.backcarmonitor.linkdevice.ShadowXMLinkDevice;
import com.xm.backcarmonitor.service.ForegroundService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class XMFlutterMethodChannelTest {
    private final Dart dart = new Dart();
    private File dir;

    @Before
    public void setUp() {
        dir = dart.start().getFilesDir();
    }

    @After
    public void tearDown() {
        dart.stop();
        // BuildEx.brand is static, so without this the brand set by the HarmonyOS test would carry
        // into later tests.
        BuildEx.brand = null;
    }

    /** Dart's call on the common channel; it must be answered. */
    private Object call(String method, Object args) {
        Dart.Reply r = dart.call(Dart.COMMON, method, args);
        // The method name is the failure message, so an error or notImplemented reply names the
        // call that got it.
        assertEquals(method, "reply", r.kind);
        return r.value;
    }

    /** Dart's call, not waited for. */
    private Dart.Reply send(String method, String json) throws Exception {
        Dart.Reply r = new Dart.Reply();
        // The Reply is the result callback, and after 300 ms it may still be empty, because
        // methods like connectToWifi answer only after a later event.
        dart.activity.getFlutterEngine().getDartExecutor().call(Dart.COMMON, method, j(json), r);
        dart.waitMs(300);
        return r;
    }

    private static Object j(String json) throws Exception {
        return Dart.json(json);
    }

    private String lastAction() {
        // Intent of the most recently started activity; this fails with an index error if no
        // activity was started.
        return dart.startedActivities.get(dart.startedActivities.size() - 1).getAction();
    }

    private Object get(String method, String key) {
        return ((Map<?, ?>) call(method, null)).get(key);
    }

    @Test
    public void wifiCallsOpenPickerAndSettings() {
        assertEquals(true, call("addDevice", null));
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", lastAction());
        assertNull(call("setWifiEnable", null));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, lastAction());
        // Cleared so the next check can only pass if openSettingWifi itself started the settings
        // screen, not the one setWifiEnable left behind.
        dart.startedActivities.clear();
        assertEquals(true, call("openSettingWifi", null));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, lastAction());
        dart.wifiManager().setWifiEnabled(false);
        assertEquals(false, call("checkWifiIsOpen", null));
    }

    @Test
    public void scanResultsReachDart() throws Exception {
        assertNull(call("startScanWifi", null));
        // Each ssid is followed by its bssid, and the results reach Dart as one wifiScanResult
        // call: a list of maps in scan order.
        dart.scan("cam1", "11:22:33:44:55:66", "cam2", "aa:bb:cc:dd:ee:ff");
        assertEquals(j("[{\"ssid\":\"cam1\",\"bssid\":\"11:22:33:44:55:66\"},{\"ssid\":\"cam2\",\"bssid\":\"aa:bb:cc:dd:ee:ff\"}]"),
                dart.lastCall("wifiScanResult"));
    }

    @Test
    public void connectToWifiAnswersWhetherNetworkCame() throws Exception {
        for (boolean available : new boolean[]{true, false}) {
            Dart.Reply r = send("connectToWifi", "{\"ssid\":\"cam1\",\"bssid\":\"11:22:33:44:55:66\",\"password\":\"12345678\"}");
            // The reply comes only now and carries whether the network became available, so both
            // true and false must come back as given.
            dart.wifi(available);
            assertEquals(available, r.value);
        }
    }

    @Test
    public void previewSnapshotAndRecording() throws Exception {
        assertEquals(true, call("startConnectDevice", null));
        assertNull(call("preparePlay", j("{\"width\":64,\"height\":32}")));
        // Preparing playback at 64x32 makes the plugin report the first frame's size back to Dart.
        assertEquals(j("{\"width\":64,\"height\":32}"), dart.lastCall("onFirstYUVFrame"));
        // Lets frames flow before captureImage, which must leave a non-empty JPEG.
        dart.waitMs(100);
        File jpg = new File(dir, "a.jpg");
        assertEquals(true, call("captureImage", jpg.getPath()));
        assertTrue(jpg.length() > 0);
        assertEquals("ok", call("closeVideo", null));
        assertEquals(true, call("stopYUVPlay", null));
        assertEquals(true, call("startRecordVideo", new File(dir, "a.mp4").getPath()));
        // Records for a little over a second, so the duration, answered as a Double, must reach at
        // least 1.
        dart.waitMs(1100);
        assertTrue((Double) call("getCurMp4Duration", null) >= 1);
        assertEquals(true, call("stopRecordVideo", null));
    }

    @Test
    public void mirrorAndFlip() {
        assertEquals(true, call("setMirrorMode", 1));
        assertEquals(true, call("setFlipMode", 1));
        // Flip is checked on the device setting and mirror through the getter's map, so both the
        // setting path and the reading path are covered.
        assertEquals(1, ShadowXMLinkDevice.current().setting("flip"));
        assertEquals(1, get("getMirrorMode", "mirror"));
    }

    @Test
    public void flagsAreSetAndAnswered() {
        assertEquals(true, call("clearScreen", null));
        // AndroidYuvPlayer flips isYuvPlayer rather than setting it, so the old value is kept to
        // check the toggle.
        boolean yuv = XMFlutterMethodChannel.isYuvPlayer;
        assertEquals(true, call("AndroidYuvPlayer", null));
        assertEquals(!yuv, XMFlutterMethodChannel.isYuvPlayer);
        assertEquals(35, call("AndroidGetSDKVersion", null));
        // Running false before true shows that each setter stores its argument, not a fixed value.
        for (boolean on : new boolean[]{false, true}) {
            for (String m : new String[]{"personMaskSwitch", "isAppInBackground", "isYuvViewDisappeared"}) {
                assertNull(call(m, on));
            }
            assertEquals(on, XMFlutterMethodChannel.isPersonMaskOpen);
            assertEquals(on, XMFlutterMethodChannel.isAppInBackgroundFlag());
            assertEquals(on, XMFlutterMethodChannel.isIsYuvViewDisappearedFlag());
        }
        assertEquals(true, call("moveToDesktopForAndroid", null));
    }

    @Test
    public void smartAlarmSwitchesReachTheirSetting() {
        // The empty suffix stands for the general smart_alarm_switch. Every switch is set to 1 and
        // read back from one map, under the key equal to its setter's name.
        String[] kinds = {"", "_human", "_head", "_mancar", "_animal", "_gesture", "_fight", "_face",
                "_tumble", "_area", "_trace", "_bike"};
        for (String k : kinds) {
            assertEquals(true, call("smart_alarm" + k + "_switch", 1));
        }
        Map<?, ?> got = (Map<?, ?>) call("get_smart_alarm_switch", null);
        for (String k : kinds) {
            assertEquals(k, 1, got.get("smart_alarm" + k + "_switch"));
        }
    }

    @Test
    public void smartAlarmAreas() throws Exception {
        assertEquals(true, call("smart_alarm_area_rect_set", j("[{\"x\":10,\"y\":20},{\"x\":30,\"y\":40}]")));
        // Points are stored as parallel x and y arrays with their count, and setting the rectangle
        // leaves the area switch at 0.
        assertEquals(j("{\"smart_alarm_area_switch\":0,\"area_x\":[10,30],\"area_y\":[20,40],\"area_count\":2}"),
                call("smart_alarm_area_switch_get", null));
        // A call without points is still answered, with null.
        assertNull(call("smart_alarm_area_rect_set", null));
        assertEquals(true, call("smart_alarm_humanhead_area_rect_set", j("[{\"x\":1,\"y\":2}]")));
        assertEquals(j("{\"humanhead_area_x\":[1],\"humanhead_area_y\":[2],\"humanhead_area_count\":1}"),
                call("smart_alarm_humanhead_area_get", null));
        assertEquals(true, call("smart_alarm_humanhead_count_set", 3));
        assertEquals(3, get("smart_alarm_humanhead_count_get", "humanhead_count"));
        assertTrue(call("smart_alarm_head_selection", null) instanceof Map);
        assertEquals(true, call("smart_alarm_area_line_set", j("{\"points\":[{\"x\":1,\"y\":2}],\"arrowDirection\":\"left\"}")));
        // The arrowDirection value from Dart is stored on the device as arrow_direction.
        assertEquals("left", ShadowXMLinkDevice.current().setting("arrow_direction"));
    }

    @Test
    public void noiseReduction() {
        assertEquals(true, call("noise_reduction_switch_set", true));
        // The switch is set with a boolean and read back as the number 1.
        assertEquals(1, get("noise_reduction_switch_get", "noise_reduction_switch"));
    }

    @Test
    public void talkSendsDataOnlyWithAecOff() throws Exception {
        assertEquals(true, call("voice_set", 1));
        Object format = j("{\"audioFormat\":1,\"bitsPerSample\":16,\"samplesPerSec\":8000,\"audioChannel\":1}");
        // This is the value Dart answers when asked isAecOpen, and startTalk follows it, as the
        // isAecOpen() check further down shows.
        dart.answers.put("isAecOpen", false);
        assertEquals(true, call("startTalk", format));
        assertEquals(true, call("sendTalkData", new byte[4]));
        assertEquals(true, call("stopTalk", null));
        dart.answers.put("isAecOpen", true);
        assertEquals(true, call("startTalk", format));
        assertTrue(XMFlutterMethodChannel.isAecOpen());
        // With AEC open, talk data is refused, so the device's total stays at the 4 bytes of the
        // first session.
        assertEquals(false, call("sendTalkData", new byte[3]));
        assertEquals(4, ShadowXMLinkDevice.current().talkBytes());
    }

    @Test
    public void updateDeviceReportsRisingProgress() throws Exception {
        File bin = new File(dir, "fw.bin");
        Files.write(bin.toPath(), new byte[8]);
        assertEquals(true, call("updateDevice", bin.getPath()));
        List<Object> progress = dart.callsOf("updateDeviceProgress");
        // Progress must arrive more than once and end higher than it began.
        assertTrue(progress.size() > 1 && (Double) progress.get(progress.size() - 1) > (Double) progress.get(0));
        assertNull(call("updateDeviceIfNeedWhenAppLaunch", null));
        File empty = new File(dir, "empty.bin");
        Files.write(empty.toPath(), new byte[0]);
        // Uses the harness directly to see how many replies came: an empty file is refused with
        // false and answered exactly once.
        Dart.Reply refused = dart.call(Dart.COMMON, "updateDevice", empty.getPath());
        // Leaves time for any second reply to show up before the replies are counted.
        dart.waitMs(100);
        assertEquals(false, refused.value);
        assertEquals(1, refused.replies);
    }

    @Test
    public void deviceSettingsAnswerAsOnDeviceChannel() throws Exception {
        File conf = new File(dir, "conf.json");
        // Written for the import_configuration step below.
        Files.write(conf.toPath(), "{\"bits_per_sec\":2048}".getBytes());
        String[] steps = {"setRuler {\"points\":[{\"x\":1,\"y\":2.5}],\"rulerType\":\"a\"}", "getRuler",
                "set_detection_model 2", "get_detection_model", "ruler_switch_set false",
                "early_warning_switch_set false", "get_system_disposition", "get_calibration_setting",
                "get_device_abilities", "set_system_disposition {\"points\":[{\"x\":3,\"y\":4}],\"ruler_type\":\"b\","
                + "\"mirror\":1,\"luminance\":0.7,\"ange\":3,\"distance\":90.5}", "get_system_disposition",
                "graphic_set {\"luminance\":0.1,\"chroma\":0.2,\"contrast\":0.3,\"saturation\":0.4}", "graphic_get",
                "set_adas_switch 0", "set_lens_install_info {\"ange\":5,\"distance\":70.5}", "get_adas_info",
                "set_device_info_v2 \"{\\\"k\\\":1}\"", "get_device_info_v2", "set_bits_per_sec 512",
                "get_bits_per_sec", "import_configuration \"" + conf + "\"", "get_bits_per_sec",
                "restore_factory_setting", "get_device_info_v2"};
        List<List<Object>> results = new ArrayList<>();
        // The same steps run first on the common channel, then on the device channel, with state
        // carried over from the first run. Each answer is logged as its kind and value.
        for (String channel : new String[]{Dart.COMMON, Dart.DEVICE}) {
            List<Object> got = new ArrayList<>();
            for (String step : steps) {
                // Splits only at the first space, so JSON arguments keep their spaces; steps
                // without an argument send null.
                String[] s = step.split(" ", 2);
                Dart.Reply r = dart.call(channel, s[0], s.length > 1 ? j(s[1]) : null);
                got.add(r.kind + " " + r.value);
            }
            results.add(got);
        }
        // A "null null" entry would mean a step got no reply at all on the device channel. The
        // equality then requires the common channel to answer every step the same way.
        assertFalse(results.get(1).toString().contains("null null"));
        assertEquals(results.get(1), results.get(0));
    }

    @Test
    public void androidOnlyCalls() {
        assertNull(call("requestNotificationPermission", null));
        // The first activity started in this test is the notification settings screen for the
        // app's package.
        Intent settings = dart.startedActivities.get(0);
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals("com.xm.aicareye", settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
        assertEquals(true, call("shouldConnectDeviceInsideAppForAndroid", null));
        assertNull(call("gotoLocationSettingViewForAndroid", null));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, lastAction());
        // Stays false until the harness grants the overlay permission.
        assertEquals(false, call("checkFloatingPermissionForAndroid", null));
        dart.grant("overlay");
        assertEquals(true, call("checkFloatingPermissionForAndroid", null));
        assertNull(call("startForegroundServiceForAndroid", null));
        assertEquals(ForegroundService.class, dart.services.get(0).getClass());
    }

    @Test
    public void harmonyOsConnectsInsideAppFromVersion4() {
        BuildEx.brand = "harmony";
        ShadowSystemProperties.override("hw_sc.build.platform.version", "4.0");
        assertEquals(true, call("shouldConnectDeviceInsideAppForAndroid", null));
        ShadowSystemProperties.override("hw_sc.build.platform.version", "3.2");
        assertEquals(false, call("shouldConnectDeviceInsideAppForAndroid", null));
    }

    /** The microphone, busy or free. */
    @Implements(AudioRecord.class)
    public static class ShadowMicrophone {
        /**
         * Static because Robolectric creates the shadow instances; the tests toggle it directly
         * and leave it false.
         */
        static boolean busy;

        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
            return 1280;
        }

        @Implementation
        protected int getState() {
            return busy ? AudioRecord.STATE_UNINITIALIZED : AudioRecord.STATE_INITIALIZED;
        }
    }

    @Test
    @Config(shadows = ShadowMicrophone.class)
    public void initRecorderNeedsRecordAudioPermissionAndAFreeMicrophone() {
        // initRecorder is called directly on the activity's method channel object.
        XMFlutterMethodChannel channel = ReflectionHelpers.getField(dart.activity, "flutterMethodChannel");
        assertFalse(channel.initRecorder());
        dart.grant(Manifest.permission.RECORD_AUDIO);
        ShadowMicrophone.busy = true;
        // Called twice while busy, so a failed attempt must not make the next one succeed.
        assertFalse(channel.initRecorder());
        assertFalse(channel.initRecorder());
        ShadowMicrophone.busy = false;
        assertTrue(channel.initRecorder());
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // A method that no handler knows gets notImplemented rather than an error or silence.
        assertEquals("notImplemented", dart.call(Dart.COMMON, "noSuchMethod", null).kind);
    }
}
