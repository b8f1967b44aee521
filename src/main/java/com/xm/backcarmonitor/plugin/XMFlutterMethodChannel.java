/*
 * Bridges a single Flutter method channel to device operations on jniLib, Android settings screens
 * and a set of static flags that other code reads. onMethodCall compares call.method against the
 * string constants in one if/else chain, casts call.arguments to the shape each branch expects,
 * and replies through Result. Slow device calls run on a new thread or reply from a jniLib
 * callback, while quick ones reply at once. During a firmware update, a Timer polls progress every
 * 500 ms and pushes each value back to Dart on the main looper. A 16 kHz mono PCM recorder can
 * also fill a bounded queue of sample buffers.
 */
package com.xm.backcarmonitor.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.xm.backcarmonitor.MainActivity;
import com.xm.backcarmonitor.linkdevice.XMLinkDevice;
import com.xm.backcarmonitor.service.ForegroundService;
import com.xm.backcarmonitor.util.DeviceUtil;
import com.xm.backcarmonitor.util.Utils;
import com.xm.backcarmonitor.util.WiFiUtil;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Timer, recorder, queue and the foreground-service guard belong to each instance. The talk, AEC,
 * recording and view-visibility flags are static, so every instance and any outside reader shares
 * them.
 */
public class XMFlutterMethodChannel implements MethodChannel.MethodCallHandler {

    /**
     * Sample rate in Hz for the recorder built in initRecorder, which always pairs it with mono
     * channel input and 16-bit PCM encoding.
     */
    private static final int SAMPLE_RATE = 16000;
    /**
     * The method-name strings below are matched with equals in onMethodCall, so each one must
     * equal, character for character, the name the Dart side sends; any mismatch falls through to
     * notImplemented.
     */
    private static final String startForegroundServiceForAndroid = "startForegroundServiceForAndroid";
    /**
     * Capacity of bufferQueue; once it holds 2500 buffers, the recording thread's put blocks until
     * a consumer takes one.
     */
    private static final int MAX_QUEUE_SIZE = 2500;
    public static final String checkReadWritePermissionForAndroid = "checkReadWritePermissionForAndroid";
    private static final String checkFloatingPermissionForAndroid = "checkFloatingPermissionForAndroid";
    private static final String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE"
            , "android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * Dart reports app-in-background and video-view-hidden state through these two names, and the
     * booleans they set are read back through the static getters further down.
     */
    public static final String isAppInBackground = "isAppInBackground";
    public static final String isYuvViewDisappeared = "isYuvViewDisappeared";
    public static final String preparePlay = "preparePlay";
    public static final String gotoLocationSettingViewForAndroid = "gotoLocationSettingViewForAndroid";
    public static final String shouldConnectDeviceInsideAppForAndroid = "shouldConnectDeviceInsideAppForAndroid";
    public static final String openSettingWifi = "openSettingWifi";
    public static final String startScanWifi = "startScanWifi";
    public static final String setWifiEnable = "setWifiEnable";

    /**
     * Used in the outgoing direction: the progress timer invokes this name on Dart with each
     * polled progress value.
     */
    public static final String updateDeviceProgress = "updateDeviceProgress";
    public static final String openDeviceUpdateFile = "openDeviceUpdateFile";
    public static final String updateDevice = "updateDevice";
    public static final String updateDeviceIfNeedWhenAppLaunch = "updateDeviceIfNeedWhenAppLaunch";
    public static String getUpdateDeviceProgress = "getUpdateDeviceProgress";

    /**
     * Pair for reading and writing picture settings; the set branch expects luminance, chroma,
     * contrast and saturation as doubles.
     */
    public static final String graphic_get = "graphic_get";
    public static final String graphic_set = "graphic_set";

    private final static String get_bits_per_sec = "get_bits_per_sec";
    private final static String set_bits_per_sec = "set_bits_per_sec";

    /**
     * Sets the static isPersonMaskOpen from a Boolean argument.
     */
    static final String personMaskSwitch = "personMaskSwitch";
    public static final String getPersonMaskSwitch = "getPersonMaskSwitch";
    static final String requestNotificationPermission = "requestNotificationPermission";
    /**
     * Shared initial value for mHandle and the switch and alarm-type fields below.
     */
    public static final int SWITCH_STATE = -1;
    /**
     * Each call with this name flips isYuvPlayer instead of setting it to a given value.
     */
    public static String AndroidYuvPlayer = "AndroidYuvPlayer";

    public static String clearScreen = "clearScreen";
    public static String IsRecording = "IsRecording";
    //AndroidViewCreate //当Android端Yuv显示view创建时通知flutter端
    public static String AndroidViewCreate = "AndroidViewCreate";
    public static String AndroidViewCreateOver = "AndroidViewCreateOver";

    public static String AndroidGetSDKVersion = "AndroidGetSDKVersion";
    //Android端Yuv显示的view消失，通知flutter端去做一些处理，如停止播放音频
    public static String YuvPreviewViewIsDisappear = "YuvPreviewViewIsDisappear";
    public static String BackYuvPreview = "BackYuvPreview";
    /**
     * Starts false and flips on every AndroidYuvPlayer call, so after three calls it is true and
     * after four it is false again.
     */
    public static boolean isYuvPlayer = false;

    public static String moveToDesktopForAndroid = "moveToDesktopForAndroid";
    /**
     * Holds the value returned by the most recent startSaveVideo call.
     */
    public static boolean isRecording = false;
    public static int mHandle = SWITCH_STATE; //返回给flutter端的句柄
    /**
     * Device object that every device branch calls into; it is supplied by whoever constructs this
     * handler.
     */
    private XMLinkDevice jniLib;
    /**
     * Used to start settings intents, move the task to the back, check permissions and start the
     * foreground service. The startScanWifi branch casts it to MainActivity, so that branch needs
     * a MainActivity here.
     */
    private Activity mContext;
    /**
     * Besides receiving calls, this channel carries the outgoing isAecOpen query and the
     * updateDeviceProgress pushes.
     */
    public MethodChannel methodChannel;
    private int mSwitch = SWITCH_STATE;
    private int mAlamType = SWITCH_STATE;
    public static String smart_alarm_switch = "smart_alarm_switch";
    public static String smart_alarm_human_switch = "smart_alarm_human_switch";
    public static String smart_alarm_head_switch = "smart_alarm_head_switch";
    public static String smart_alarm_area_switch = "smart_alarm_area_switch";
    public static String smart_alarm_area_line_set = "smart_alarm_area_line_set";
    public static String smart_alarm_mancar_switch = "smart_alarm_mancar_switch";
    public static String smart_alarm_animal_switch = "smart_alarm_animal_switch";
    public static String smart_alarm_gesture_switch = "smart_alarm_gesture_switch";
    public static String smart_alarm_fight_switch = "smart_alarm_fight_switch";
    public static String smart_alarm_face_switch = "smart_alarm_face_switch";
    public static String smart_alarm_tumble_switch = "smart_alarm_tumble_switch";
    public static String smart_alarm_trace_switch = "smart_alarm_trace_switch";
    public static String smart_alarm_bike_switch = "smart_alarm_bike_switch";

    public static String smart_alarm_area_rect_set = "smart_alarm_area_rect_set";
    public static String smart_alarm_head_selection = "smart_alarm_head_selection";

    public static String smart_alarm_area_switch_get = "smart_alarm_area_switch_get";
    public static String get_smart_alarm_switch = "get_smart_alarm_switch";
    public static String smart_alarm_humanhead_area_rect_set = "smart_alarm_humanhead_area_rect_set";
    public static String smart_alarm_humanhead_area_get = "smart_alarm_humanhead_area_get";
    public static String smart_alarm_humanhead_count_set = "smart_alarm_humanhead_count_set";
    public static String smart_alarm_humanhead_count_get = "smart_alarm_humanhead_count_get";
    public static String noise_reduction_switch_get = "noise_reduction_switch_get";
    public static String noise_reduction_switch_set = "noise_reduction_switch_set";
    public static String receiveGestureEvent = "receiveGestureEvent"; //接收手势的event
    public static String receiveSmartAlarmEvent = "receiveSmartAlarmEvent"; //接收移动侦测的event
    public static String humanNumberChangedEvent = "humanNumberChangedEvent";//客流统计 人数变化

    public static String startSpeechRecognition = "startSpeechRecognition";
    public static String speechRecognitionResult = "speechRecognitionResult";
    public static String stopSpeechRecognition = "stopSpeechRecognition";

    public static String voice_set = "voice_set";
    public static String startTalk = "startTalk";
    public static String sendTalkData = "sendTalkData";
    public static String stopTalk = "stopTalk";
    public static String onAudioData = "onAudioData";
    public static String onAudioHeader = "onAudioHeader";

    private int mAreaSwitch = SWITCH_STATE;
    private int mAreaAlamType = SWITCH_STATE;
    public static boolean onStart = false;
    public static int subscript = 0;
    private int traceSwitch = SWITCH_STATE;
    public final static int[][] resolution = {{1920, 1080}, {768, 432}};
    public static final String captureImage = "captureImage";
    /**
     * Written by stopGetUpdateProgressTimer on whatever thread calls it and read on the Timer
     * thread; volatile makes a stop visible to the next tick.
     */
    private volatile boolean isGetUpdateProgressTimerStop;
    /**
     * Non-null only while progress polling is scheduled; stopGetUpdateProgressTimer sets it back
     * to null.
     */
    private Timer getUpdateProgressTimer;

    private static final List<String> resource = Arrays.asList("final.zip", "units.txt", "ctc.ort", "decoder.ort", "encoder.ort");

    /**
     * Registers this object as the handler in the constructor, so calls on FLUTTER_CHANNEL_NAME
     * reach onMethodCall as soon as construction finishes.
     */
    public XMFlutterMethodChannel(BinaryMessenger messenger, Activity context, XMLinkDevice jniLib) {
        this.mContext = context;
        this.jniLib = jniLib;

        // The Dart side must open a channel with this exact name on the same messenger, or no
        // calls arrive here.
        methodChannel = new MethodChannel(messenger, FLUTTER_CHANNEL_NAME);
        methodChannel.setMethodCallHandler(this);
        // The WifiManager is taken from the application context rather than the Activity, which
        // keeps the system service from holding on to the Activity.
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    WifiManager mWifiManager;
    /**
     * Channel name shared with Dart; the constructor reads it even though the declaration comes
     * later, which works because it is a compile-time constant.
     */
    public static final String FLUTTER_CHANNEL_NAME = "com.xm.common_channel_name";
    public static final String FLUTTER_CHANNEL_START_CONNECT_DEVICE = "startConnectDevice";
    public static final String FLUTTER_PERMISSION_REQUEST = "requestPermission";
    public static final String FLUTTER_CHANNEL_FIRST_YUV_FRAME = "onFirstYUVFrame";
    public static final String FLUTTER_CHANNEL_CLOSE_YUV = "closeVideo";
    public static final String FLUTTER_START_RECORD_VIDEO = "startRecordVideo";
    public static final String FLUTTER_STOP_RECORD_VIDEO = "stopRecordVideo";
    public static final String FLUTTER_GET_MP4_DURATION = "getCurMp4Duration";

    public static final String ASK_FLUTTER_UPDATE_DEVICE = "askFlutterShouldUpdateDevice";
    public static final String ASK_FLUTTER_UPDATE_DEVICE_SUCCESS = "updateDeviceSuccess";
    public static final String stopYUVPlay = "stopYUVPlay";

    public static final String connectToWifi = "connectToWifi";
    public static String checkWifiIsOpen = "checkWifiIsOpen";
    public static final String disConnect = "disConnect";
    public static final String wifiScanResult = "wifiScanResult";
    public static final String setMirrorMode = "setMirrorMode";
    public static final String setFlipMode = "setFlipMode";
    public static final String getMirrorMode = "getMirrorMode";

    public static final String getRuler = "getRuler";
    public static final String setRuler = "setRuler";
    public static final String get_detection_model = "get_detection_model";
    public static final String set_detection_model = "set_detection_model";

    public static final String ruler_switch_set = "ruler_switch_set";
    public static final String early_warning_switch_set = "early_warning_switch_set";
    public static final String get_calibration_setting = "get_calibration_setting";
    public static final String get_device_abilities = "get_device_abilities";

    public static final String get_system_disposition = "get_system_disposition";
    public static final String set_system_disposition = "set_system_disposition";

    public static final String set_adas_switch = "set_adas_switch";
    public static final String get_adas_info = "get_adas_info";
    public static final String set_lens_install_info = "set_lens_install_info";
    public static final String get_device_info_v2 = "get_device_info_v2";
    public static final String set_device_info_v2 = "set_device_info_v2";
    public static final String restore_factory_setting = "restore_factory_setting";
    public static final String import_configuration = "import_configuration";

    public static final String onAlarmRsg = "onAlarmRsg";
    public static final String onAlarmRsgAdas = "onAlarmRsgAdas";
    public static final String onFlashEncryption = "onFlashEncryption";

    /**
     * Filled from Dart's reply to the isAecOpen query at the start of each startTalk. sendTalkData
     * branches on it, and other code can read it through isAecOpen().
     */
    private static boolean aecOpen = false;
    /**
     * Outgoing method name: startTalk invokes it on Dart and expects a boolean reply.
     */
    static final String isAecOpen = "isAecOpen";
    /**
     * Becomes true only when jniLib.startTalk succeeds. stopTalk clears it whatever stopTalk
     * returns.
     */
    private static boolean isTalking = false;

    public static boolean isAecOpen() {
        return aecOpen;
    }

    public static boolean isIsTalking() {
        return isTalking;
    }

    /**
     * Reset to 0 each time a talk session starts successfully with AEC on.
     */
    public static long farIndex = 0;

    /**
     * Holds the last Boolean sent with personMaskSwitch.
     */
    public static boolean isPersonMaskOpen = false;

    public static boolean isIsYuvViewDisappearedFlag() {
        return isYuvViewDisappearedFlag;
    }

    public static boolean isAppInBackgroundFlag() {
        return isAppInBackgroundFlag;
    }

    /**
     * Both flags default to false until Dart sends isYuvViewDisappeared or isAppInBackground.
     */
    private static boolean isYuvViewDisappearedFlag = false;
    private static boolean isAppInBackgroundFlag = false;

    /**
     * Created lazily by initRecorder and kept for reuse. It stays null after any failed
     * initialization.
     */
    private AudioRecord record = null;
    /**
     * Minimum recorder buffer size in bytes from getMinBufferSize. The recording loop halves it to
     * size its short sample arrays.
     */
    private int miniBufferSize = 0;
    /**
     * Loop condition for the recording thread: the loop keeps reading while this is true and ends
     * at the next check after it turns false.
     */
    private boolean startRecord = false;

    /**
     * Guard so a given instance starts ForegroundService at most once, however many times Dart
     * asks.
     */
    private boolean isStartForegroundService = false;
    private ExecutorService personMaskThread = Executors.newSingleThreadExecutor();
    /**
     * Bounded hand-off from the recording thread to a consumer, holding at most MAX_QUEUE_SIZE
     * sample arrays.
     */
    private final BlockingQueue<short[]> bufferQueue = new ArrayBlockingQueue<short[]>(MAX_QUEUE_SIZE);

    /**
     * Dispatches one incoming call and is expected to reply once through result. Arguments are
     * cast without type checks, so a wrong Dart type, such as an int where a double is expected,
     * throws ClassCastException in that branch. A missing map key unboxed to a primitive throws
     * NullPointerException.
     */
    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        String method = call.method;
        // Logs the name of every incoming method before dispatch, including unknown ones.
        Utils.LOG_E("method = " + method);
        // Opens the system Wi-Fi picker and replies true as soon as the activity is started, not
        // after the user picks a network.
        if (method.equals("addDevice")) {
            //点击添加机器，打开WiFi选择界面
            Intent intent = new Intent();
            intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
            mContext.startActivity(intent);
            result.success(true);
        } else if (method.equals(checkWifiIsOpen)) {
            // The Wi-Fi state check runs on its own thread and replies from there.
            new Thread(() -> {
                result.success(WiFiUtil.isWifiEnable());
            }).start();
        } else if (method.equals(setWifiEnable)) {
            // Always asks to turn Wi-Fi on; no argument is read, and the reply is null whatever
            // happens.
            WiFiUtil.setWifiEnable(true, mContext);
            result.success(null);
        } else if (method.equals(openSettingWifi)) {
            Utils.LOG_E("wifi设置打开----------->");
            Intent wifiSettingsIntent = new Intent("android.settings.WIFI_SETTINGS");
            // Starts the Wi-Fi settings screen from the static MainActivity.mActivity instead of
            // mContext.
            MainActivity.mActivity.startActivity(wifiSettingsIntent);
            result.success(true);
        } else if (method.equals(captureImage)) {
            new Thread(() -> {
                // The argument is the file path for the JPEG capture, and the reply is whatever
                // captureJpgImage returns.
                String imagePath = (String) call.arguments;//复路图地址
                result.success(jniLib.captureJpgImage(imagePath));
            }).start();
        } else if (method.equals(FLUTTER_CHANNEL_CLOSE_YUV)) {
            // Replies "ok" without touching the device; the stopYUVPlay branch is the one that
            // calls closeVideo.
            result.success("ok");
        } else if (method.equals(stopYUVPlay)) {
            new Thread(() -> {
                //关闭预览
                jniLib.closeVideo();
                result.success(true);
            }).start();
        } else if (method.equals(moveToDesktopForAndroid)) {
            // With false, Android moves the task back only when this activity is the root of its
            // task; the reply is true either way.
            mContext.moveTaskToBack(false);
            result.success(true);
        } else if (method.equals(FLUTTER_START_RECORD_VIDEO)) {
            String path = (String) call.arguments;//保存视频地址
            // Recording starts synchronously on the calling thread, and its result is both stored
            // in the static isRecording and returned to Dart.
            isRecording = jniLib.startSaveVideo(path);
            result.success(isRecording);
        } else if (method.equals(FLUTTER_STOP_RECORD_VIDEO)) {
            new Thread(() -> {
                boolean res = jniLib.stopSaveVideo();
                result.success(res);
            }).start();
        } else if (method.equals(FLUTTER_GET_MP4_DURATION)) {
            new Thread(() -> {
                double duration = jniLib.getRecordMp4Duration();
                result.success(duration);
            }).start();
        } else if (method.equals(setMirrorMode)) {
            // The argument must be an int; setMirror's boolean result becomes the reply.
            boolean res = jniLib.setMirror((int) call.arguments);
            result.success(res);
        } else if (method.equals(setFlipMode)) {
            // The reply is always true because SetFlip's outcome is not read.
            jniLib.SetFlip((int) call.arguments);
            result.success(true);
        } else if (method.equals(getMirrorMode)) {
            // The reply is sent from jniLib's callback, so Dart waits until that callback runs.
            jniLib.getMirror((rs) -> {
                result.success(rs);
            });
        } else if (method.equals(clearScreen)) {
            result.success(true);
        } else if (method.equals(AndroidYuvPlayer)) {
            isYuvPlayer = !isYuvPlayer;
            result.success(true);
        } else if (method.equals(AndroidGetSDKVersion)) {
            // Replies with the platform API level as an int, for example 33 on Android 13.
            result.success(Build.VERSION.SDK_INT);
        }


        //智能报警开关
        else if (method.equals(smart_alarm_switch)) {
            // Each switch branch in this group casts an int argument, forwards it to the matching
            // jniLib setter and replies true without reading any result from the device.
            int isOpen = (int) call.arguments;
            jniLib.setSmartAlarmSwitch(isOpen);
            result.success(true);
        } else if (method.equals(smart_alarm_human_switch)) {
            int isOpen = (int) call.arguments;
            jniLib.SmartAlarmHumanSwitch(isOpen);
            result.success(true);
        } else if (method.equals(smart_alarm_head_switch)) {
            int isOpen = (int) call.arguments;
            jniLib.SmartAlarmHeadSwitch(isOpen);
            result.success(true);
        } else if (method.equals(smart_alarm_mancar_switch)) {
            int isOpen = (int) call.arguments;
            jniLib.SmartAlarmMancarSwitch(isOpen);
            result.success(true);
        } else if (method.equals(smart_alarm_animal_switch)) {
            int isOpen = (int) call.arguments;
            jniLib.SmartAlarmAnimalSwitch(isOpen);
            result.success(true);
        } else if (method.equals(smart_alarm_gesture_switch)) {
            int isOpen = (int) call.arguments;
            jniLib.SmartAlarmGestureSwitch(isOpen);
            result.success(true);
        } else if (method.equals(smart_alarm_fight_switch)) {
            int isOpen = (int) call.arguments;
            jniLib.SmartAlarmFightSwitch(isOpen);
            result.success(true);
        } else if (method.equals(smart_alarm_face_switch)) {
            int isOpen = (int) call.arguments;
            jniLib.SmartAlarmFaceSwitch(isOpen);
            result.success(true);
        } else if (method.equals(smart_alarm_tumble_switch)) {
            int isOpen = (int) call.arguments;
            jniLib.SmartAlarmTumbleSwitch(isOpen);
            result.success(true);
        } else if (method.equals(smart_alarm_area_switch)) {
            int isOpen = (int) call.arguments;
            jniLib.SmartAlarmAreaSwitch(isOpen);
            result.success(true);
        } else if (method.equals(smart_alarm_trace_switch)) {
            int isOpen = (int) call.arguments;
            jniLib.SmartAlarmTraceSwitch(isOpen);
            result.success(true);
        } else if (method.equals(smart_alarm_bike_switch)) {
            int isOpen = (int) call.arguments;
            jniLib.SmartAlarmBikeSwitch(isOpen);
            result.success(true);
        } else if (method.equals(get_smart_alarm_switch)) {
            // The reply carries whatever the callback delivers.
            jniLib.GetSmartAlarmSwitch(rs -> result.success(rs));
        } else if (method.equals(smart_alarm_area_rect_set)) {
            // Expects a list of maps, each with integer keys "x" and "y"; a null argument gets a
            // null reply and stops here.
            Utils.LOG_E(" point List = " + call.arguments);
            List<Map<String, Integer>> pointRect = (List<Map<String, Integer>>) call.arguments;
            if (pointRect == null) {
                // The reply is sent before returning, so Dart still gets an answer for a null
                // list.
                result.success(null);
                Utils.LOG_E(" on a null object reference [pointRect]!!!");
                return;
            }
            Utils.LOG_E(" smart_alarm_area_rect_set = " + pointRect);
            Utils.LOG_E(" smart_alarm_area_rect_set size = " + pointRect.size());
            int[] pointX = new int[pointRect.size()];
            int[] pointY = new int[pointRect.size()];
            // Splits the points into parallel arrays: [{x:10,y:20},{x:30,y:40}] becomes pointX
            // [10,30] and pointY [20,40] with a count of 2. A map missing either key makes the
            // unboxing throw NullPointerException.
            for (int i = 0; i < pointRect.size(); i++) {
                pointX[i] = pointRect.get(i).get("x");
                pointY[i] = pointRect.get(i).get("y");
            }
            Utils.LOG_E(" pointX [pointRect] size = " + pointX.length);
            Utils.LOG_E(" pointY [pointRect] size = " + pointY.length);
            Utils.LOG_E(" pointX [pointRect] pointXValue = " + Arrays.toString(pointX));
            Utils.LOG_E(" pointY [pointRect] pointYValue = " + Arrays.toString(pointY));
            // The count passed equals the length of both arrays.
            jniLib.SmartAlarmAreaRectSet(pointX, pointY, pointRect.size());
            result.success(true);
        } else if (method.equals(smart_alarm_area_switch_get)) {
            jniLib.GetSmartAlarmAreaSwitch(rs -> {
                result.success(rs);
            });
        } else if (method.equals(smart_alarm_humanhead_area_rect_set)) {
            Utils.LOG_E(" point List = " + call.arguments);
            // Same point-list format and null handling as smart_alarm_area_rect_set, but the
            // points go to the human-head area setter.
            List<Map<String, Integer>> pointRect = (List<Map<String, Integer>>) call.arguments;
            if (pointRect == null) {
                result.success(null);
                Utils.LOG_E(" on a null object reference [pointRect]!!!");
                return;
            }
            Utils.LOG_E(" smart_alarm_humanhead_area_rect_set = " + pointRect);
            Utils.LOG_E(" smart_alarm_humanhead_area_rect_set size = " + pointRect.size());
            int[] pointX = new int[pointRect.size()];
            int[] pointY = new int[pointRect.size()];
            for (int i = 0; i < pointRect.size(); i++) {
                pointX[i] = pointRect.get(i).get("x");
                pointY[i] = pointRect.get(i).get("y");
            }
            Utils.LOG_E("smart_alarm_humanhead_area_rect_set pointX [pointRect] size = " + pointX.length);
            Utils.LOG_E("smart_alarm_humanhead_area_rect_set pointY [pointRect] size = " + pointY.length);
            Utils.LOG_E("smart_alarm_humanhead_area_rect_set pointX [pointRect] pointXValue = " + Arrays.toString(pointX));
            Utils.LOG_E("smart_alarm_humanhead_area_rect_set pointY [pointRect] pointYValue = " + Arrays.toString(pointY));
            jniLib.SmartAlarmHumanHeadAreaRectSet(pointX, pointY, pointRect.size());
            result.success(true);
        } else if (method.equals(smart_alarm_humanhead_area_get)) {
            jniLib.GetSmartAlarmHumanHeadArea(rs -> {
                result.success(rs);
            });
        } else if (method.equals(smart_alarm_humanhead_count_set)) {
            // The argument is an int count; the reply is true regardless of the device outcome.
            int count = (int) call.arguments;
            jniLib.SmartAlarmHumanHeadCountSet(count);
            result.success(true);
        } else if (method.equals(smart_alarm_humanhead_count_get)) {
            jniLib.SmartAlarmHumanHeadCountGet(rs -> result.success(rs));
        } else if (method.equals(noise_reduction_switch_get)) {
            jniLib.noiseReductionSwitchGet(rs -> {
                result.success(rs);
            });
        } else if (method.equals(noise_reduction_switch_set)) {
            // Dart sends a boolean that is mapped to the device's integer form: true becomes 1 and
            // false becomes 0.
            boolean isOpen = (boolean) call.arguments;
            int state = isOpen ? 1 : 0;
            jniLib.NoiseReductionSwitchSet(state);
            result.success(true);
        } else if (method.equals(smart_alarm_head_selection)) {
            // Reads the head selection through a callback, which sends the reply.
            jniLib.SmartAlarmHeadSelectionGet(rs -> {
                result.success(rs);
            });
        } else if (method.equals(voice_set)) {
            // Unlike the switch branches, this one replies with voiceSet's own return value.
            int status = (int) call.arguments;
            result.success(jniLib.voiceSet(status));
        } else if (method.equals(startTalk)) {
            // Starting talk is a two-step exchange. This handler first asks Dart whether AEC is on
            // and starts the device talk only inside that reply's success callback. Dart must
            // answer with a non-null boolean.
            methodChannel.invokeMethod(isAecOpen, null, new MethodChannel.Result() {
                @Override
                public void success(@Nullable Object aec) {
                    // Stored statically before the talk starts, so every later sendTalkData call
                    // in this session branches on this answer.
                    aecOpen = (boolean) aec;
                    new Thread(() -> {
                        // The talk map must hold int values for audioFormat, bitsPerSample,
                        // samplesPerSec and audioChannel.
                        Map<String, Object> talkInfoMap = (Map<String, Object>) call.arguments;
                        int audioFormat = (int) talkInfoMap.get("audioFormat");
                        int bitsPerSample = (int) talkInfoMap.get("bitsPerSample");
                        int samplesPerSec = (int) talkInfoMap.get("samplesPerSec");
                        int audioChannel = (int) talkInfoMap.get("audioChannel");
                        boolean flag = jniLib.startTalk(audioFormat, bitsPerSample, samplesPerSec, audioChannel);
                        // State changes only on success; a failed start leaves isTalking and
                        // farIndex untouched and just replies false.
                        if (flag) {
                            isTalking = true;
                            if (aecOpen) {
                                XMFlutterMethodChannel.farIndex = 0;
                            }
                        }
                        result.success(flag);
                    }).start();
                }

                @Override
                public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {

                }

                @Override
                public void notImplemented() {

                }
            });

        } else if (method.equals(sendTalkData)) {
            // The argument is cast to a byte array on the platform thread before the send thread
            // starts.
            byte[] talkData = (byte[]) call.arguments;
            new Thread(() -> {
                // Talk data is passed to the device here only while AEC is off; with AEC on the
                // reply is false.
                if (!aecOpen) {
                    Boolean flag = jniLib.sendTalkData(talkData);
                    result.success(flag);
                } else {
                    result.success(false);
                }
            }).start();
        } else if (method.equals(stopTalk)) {
            new Thread(() -> {
                // isTalking is cleared on the next line even when stopTalk reports failure.
                boolean flag = jniLib.stopTalk();
                isTalking = false;
                result.success(flag);
            }).start();
        } else if (method.equals(smart_alarm_area_line_set)) {
            // Expects a map with "points", a list of maps, and "arrowDirection", a string.
            Map<String, Object> params = (Map) call.arguments;
            List<Map> points = (List<Map>) params.get("points");
            // toArray into a HashMap[] requires every point map to be a HashMap; any other Map
            // type makes it throw ArrayStoreException.
            Map[] pointArray = points.toArray(new HashMap[points.size()]);
            String arrowDirection = (String) params.get("arrowDirection");
            jniLib.SmartAlarmAreaLineSet(pointArray, arrowDirection);
            result.success(true);

        } else if (method.equals(FLUTTER_CHANNEL_START_CONNECT_DEVICE)) {//开始连接设备
            // Connecting can take a while, so it runs on its own thread and replies with
            // startConnect's boolean.
            new Thread(() -> {
                boolean res = jniLib.startConnect();
                result.success(res);
            }).start();
        } else if (method.equals(preparePlay)) {
            new Thread(() -> {
                // Width and height must be ints; the reply is null and is sent only after
                // preparePlay returns.
                Map<String, Object> params = (Map<String, Object>) call.arguments;
                int width = (int) params.get("width");
                int height = (int) params.get("height");
                jniLib.preparePlay(width, height);
                result.success(null);
            }).start();
        } else if (method.equals(requestNotificationPermission)) {
            Intent localIntent = new Intent();
            //直接跳转到应用通知设置的代码：
            localIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            // The package extra makes the settings screen open on this app's notification page.
            localIntent.putExtra("android.provider.extra.APP_PACKAGE", mContext.getPackageName());
            mContext.startActivity(localIntent);
            result.success(null);
        } else if (method.equals(personMaskSwitch)) {
            isPersonMaskOpen = (Boolean) call.arguments;
            result.success(null);
        } else if (method.equals(isAppInBackground)) {
            // The flag is stored so isAppInBackgroundFlag() can report it to readers elsewhere.
            isAppInBackgroundFlag = (boolean) call.arguments;
            result.success(null);
        } else if (method.equals(isYuvViewDisappeared)) {
            isYuvViewDisappearedFlag = (boolean) call.arguments;
            result.success(null);
        } else if (method.equals(updateDevice)) {
            // The reply is sent only after jniLib.updateDevice returns, so this thread stays busy
            // for the whole update.
            new Thread(() -> {
                String softwareFilePath = (String) call.arguments;
                // The callback stops any running progress timer before it decides, so at most one
                // timer polls at a time. Switching to update mode starts a new timer, and a failed
                // switch replies false. Dart gets one reply only.
                AtomicBoolean replied = new AtomicBoolean();
                boolean success = jniLib.updateDevice(softwareFilePath, onSwitchToUpdateMode -> {
                    stopGetUpdateProgressTimer();
                    if (onSwitchToUpdateMode) {
                        startGetUpdateProgressTimer();// 切换到升级模式，开始获取升级进度
                    } else if (!replied.getAndSet(true)) {
                        // 升级失败
                        result.success(false);
                    }

                });
                // Once the native update call returns, polling ends and its return value is sent
                // as the reply, unless a failed switch has already replied.
                stopGetUpdateProgressTimer();
                if (!replied.getAndSet(true)) {
                    result.success(success);
                }
            }).start();
        } else if (method.equals(updateDeviceIfNeedWhenAppLaunch)) {
            // Casts the static activity to MainActivity and replies null right after its update
            // check returns.
            MainActivity mainActivity = (MainActivity) MainActivity.mActivity;
            mainActivity.updateDeviceIfNeedWhenAppLaunch();
            result.success(null);
        } else if (method.equals(getRuler)) {
            jniLib.getRuler(r -> {
                result.success(r);
            });
        } else if (method.equals(setRuler)) {
            new Thread(() -> {
                // Expects "points", a list of x/y maps, and "rulerType", a string. Each coordinate
                // is parsed through toString, so an int 3 and a double 3.0 both become 3.0.
                Map<String, Object> map = (Map<String, Object>) call.arguments;
                List<Map<String, Double>> points = (List<Map<String, Double>>) map.get("points");
                String rulerType = (String) map.get("rulerType");
                double[] pointX = new double[points.size()];
                double[] pointY = new double[points.size()];
                for (int i = 0; i < points.size(); i++) {
                    Map<String, ?> point = points.get(i);
                    pointX[i] = Double.valueOf(point.get("x").toString());
                    pointY[i] = Double.valueOf(point.get("y").toString());
                }
                // The point count passed is the array length, and setRuler's result is the reply.
                result.success(jniLib.setRuler(pointX, pointY, pointX.length, rulerType));
            }).start();
        } else if (method.equals(startScanWifi)) {
            new Thread(() -> {
                ((MainActivity) mContext).wifiStateReceiver.startScan();
                result.success(null);
            }).start();
        } else if (method.equals(connectToWifi)) {
            // The ssid, bssid and password are read from the map when the callback runs, and the
            // connect callback's value is the reply.
            Map<String, String> params = (Map<String, String>) call.arguments;
            new Thread(() -> {
                WiFiUtil.connectToWifi(params.get("ssid"), params.get("bssid"), params.get("password"), success -> {
                    result.success(success);
                });
            }).start();

        } else if (method.equals(shouldConnectDeviceInsideAppForAndroid)) {
            new Thread(() -> {
                // On HarmonyOS the version string is compared to "4.0" as text: "4.2" gives true
                // and "3.1" gives false. Other systems always get true.
                if (DeviceUtil.isHarmonyOs()) {
                    // 鸿蒙低于 4.0 版本时，不建议在app内连接设备
                    String version = DeviceUtil.getHarmonyVersion();
                    if (version.compareTo("4.0") >= 0) {
                        result.success(true);
                        return;
                    }
                    result.success(false);

                } else {
                    result.success(true);
                }
            }).start();


        } else if (method.equals(gotoLocationSettingViewForAndroid)) {
            // Opens the system location settings and replies null without waiting for the user.
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            mContext.startActivity(intent);
            result.success(null);
        } else if (method.equals(get_detection_model)) {
            jniLib.getDetectionModel(r -> {
                result.success(r);
            });
        } else if (method.equals(set_detection_model)) {
            new Thread(() -> {
                // The detection model must be an int; the device's Boolean result is the reply.
                int detectionModel = (int) call.arguments;
                Boolean isOk = jniLib.setDetectionModel(detectionModel);
                result.success(isOk);
            }).start();
        } else if (method.equals(ruler_switch_set)) {
            new Thread(() -> {
                // As with the other switches, true is sent to the device as 1 and false as 0.
                boolean isOn = (boolean) call.arguments;
                Boolean isOk = jniLib.setRulerSwitch(isOn ? 1 : 0);
                result.success(isOk);
            }).start();

        } else if (method.equals(early_warning_switch_set)) {
            new Thread(() -> {
                boolean isOn = (boolean) call.arguments;
                Boolean isOk = jniLib.setEarlyWarningSwitch(isOn ? 1 : 0);
                result.success(isOk);
            }).start();

        } else if (method.equals(get_calibration_setting)) {
            new Thread(() -> {
                // The getter is started on a new thread, but the reply comes from the callback,
                // whichever thread runs it.
                jniLib.getCalibrationSetting(r -> {
                    result.success(r);
                });
            }).start();
        } else if (method.equals(get_device_abilities)) {
            new Thread(() -> {
                jniLib.getDeviceAbilities(r -> {
                    result.success(r);
                });
            }).start();
        } else if (method.equals(get_system_disposition)) {
            new Thread(() -> {
                jniLib.getSystemDisposition(r -> {
                    result.success(r);
                });
            }).start();
        } else if (method.equals(set_system_disposition)) {
            new Thread(() -> {
                // Every key is optional. Defaults are early_warning_switch 1, ruler_switch 1,
                // mirror 0, detection_model 0, the four picture values 0.5, adas_switch 1, angle 0
                // and distance 80, so {mirror:1} sends zero points with all other defaults. Values
                // present must have the cast type; for example, luminance must be a double such as
                // 1.0, not the int 1.
                Map<String, Object> map = (Map<String, Object>) call.arguments;
                // With no "points" key the list stays empty, giving arrays of length 0 and a count
                // of 0.
                List<Map<String, Double>> points = new ArrayList<>();

                if (map.get("points") != null) {
                    points = (List<Map<String, Double>>) map.get("points");
                }

                // Passed through as-is, and is null when the key is absent.
                String rulerType = (String) map.get("ruler_type");
                int early_warning_switch = 1;
                if (map.get("early_warning_switch") != null) {
                    early_warning_switch = (int) map.get("early_warning_switch");
                }
                int ruler_switch = 1;
                if (map.get("ruler_switch") != null) {
                    ruler_switch = (int) map.get("ruler_switch");
                }
                int mirror = 0;
                if (map.get("mirror") != null) {
                    mirror = (int) map.get("mirror");
                }

                int detection_model = 0;
                if (map.get("detection_model") != null) {
                    detection_model = (int) map.get("detection_model");
                }
                double[] pointX = new double[points.size()];
                double[] pointY = new double[points.size()];
                for (int i = 0; i < points.size(); i++) {
                    Map<String, ?> point = points.get(i);
                    pointX[i] = Double.valueOf(point.get("x").toString());
                    pointY[i] = Double.valueOf(point.get("y").toString());
                }
                double luminance = 0.5;
                if (map.get("luminance") != null) {
                    luminance = (double) map.get("luminance");
                }
                double chroma = 0.5;
                if (map.get("chroma") != null) {
                    chroma = (double) map.get("chroma");
                }
                double contrast = 0.5;
                if (map.get("contrast") != null) {
                    contrast = (double) map.get("contrast");
                }
                double saturation = 0.5;
                if (map.get("saturation") != null) {
                    saturation = (double) map.get("saturation");
                }
                int adas_switch = 1;
                if (map.get("adas_switch") != null) {
                    adas_switch = (int) map.get("adas_switch");
                }
                int angle = 0;
                // The angle is read from the key "ange", and that key name must match what Dart
                // sends.
                if (map.get("ange") != null) {
                    angle = (int) map.get("ange");
                }

                double distance = 80;
                if (map.get("distance") != null) {
                    distance = (double) map.get("distance");
                }

                boolean isOk = jniLib.setSystemDisposition(pointX, pointY, pointX.length, rulerType, early_warning_switch, ruler_switch, mirror, detection_model, luminance, chroma, contrast, saturation, adas_switch, angle, distance);
                result.success(isOk);
            }).start();
        } else if (method.equals(graphic_set)) {
            new Thread(() -> {
                Map<String, Object> map = (Map<String, Object>) call.arguments;
                // All four keys are required and must be doubles; a missing key throws
                // NullPointerException on unboxing.
                boolean set = jniLib.setGraphic((double) map.get("luminance"), (double) map.get("chroma"), (double) map.get("contrast"), (double) map.get("saturation"));
                result.success(set);
            }).start();

        } else if (method.equals(graphic_get)) {
            new Thread(() -> {
                jniLib.getGraphic(r -> {
                    result.success(r);
                });
            }).start();

        } else if (method.equals(set_adas_switch)) {
            new Thread(() -> {
                int isOn = (int) call.arguments;
                Boolean isOk = jniLib.setAdasSwitch(isOn);
                result.success(isOk);
            }).start();

        } else if (method.equals(get_adas_info)) {
            new Thread(() -> {
                jniLib.getAdasInfo(r -> {
                    result.success(r);
                });
            }).start();

        } else if (method.equals(set_lens_install_info)) {
            new Thread(() -> {
                Map<String, Object> map = (Map<String, Object>) call.arguments;
                // Both values are required: "ange" must be an int and "distance" a double.
                boolean set = jniLib.setLensInstallInfo((int) map.get("ange"), (double) map.get("distance"));
                result.success(set);
            }).start();

        } else if (method.equals(get_device_info_v2)) {
            new Thread(() -> {
                jniLib.getDeviceInfoV2(r -> {
                    result.success(r);
                });
            }).start();

        } else if (method.equals(set_device_info_v2)) {
            new Thread(() -> {
                // The JSON string is passed unparsed to the device.
                String json = (String) call.arguments;
                boolean set = jniLib.setDeviceInfoV2(json);
                result.success(set);
            }).start();

        } else if (method.equals(restore_factory_setting)) {
            new Thread(() -> {
                // Factory reset runs on its own thread and replies with the device's boolean.
                boolean restore = jniLib.restoreFactorySetting();
                result.success(restore);
            }).start();
        } else if (method.equals(import_configuration)) {
            new Thread(() -> {
                // The argument is the path of the configuration file to import.
                String filePath = (String) call.arguments;
                boolean success = jniLib.importConfiguration(filePath);
                result.success(success);
            }).start();
        } else if (method.equals(set_bits_per_sec)) {
            new Thread(() -> {
                // The bit rate arrives as an int and is passed on unchanged.
                int bps = (int) call.arguments;
                Boolean isOk = jniLib.setBitsPerSecond(bps);
                result.success(isOk);
            }).start();
        } else if (method.equals(get_bits_per_sec)) {
            jniLib.getBitsPerSecond(r -> {
                result.success(r);
            });
        } else if (method.equals(checkFloatingPermissionForAndroid)) {
            new Thread(() -> {
                // Overlay permission is only read here and never requested; the reply is false
                // when the user has not granted it.
                boolean canDraw = Settings.canDrawOverlays(mContext);
                result.success(canDraw);
            }).start();

        } else if (method.equals(startForegroundServiceForAndroid)) {
            // Later calls skip the start but still reply null. Android requires a service started
            // this way to call startForeground shortly after it starts.
            if (!isStartForegroundService) {
                isStartForegroundService = true;
                Intent intent = new Intent(mContext, ForegroundService.class);
                mContext.startForegroundService(intent);
            }
            result.success(null);
        } else {
            // Any name not matched above gets notImplemented, which Dart sees as a
            // MissingPluginException.
            result.notImplemented();
        }
    }

    /**
     * Creates a new Timer on each call, and getUpdateProgressTimer keeps only the latest one, so
     * callers stop any running timer first, as the updateDevice callback does.
     */
    void startGetUpdateProgressTimer() {
        // The stop flag is cleared before scheduling, so the immediate first tick reports. While
        // the flag is true, ticks skip their work.
        isGetUpdateProgressTimerStop = false;
        // Each Timer runs its ticks on its own background thread, so getUpdateProgress is never
        // called on the main thread.
        getUpdateProgressTimer = new Timer();
        getUpdateProgressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!isGetUpdateProgressTimerStop) {
                    // The progress is polled on the timer thread, and only the resulting double
                    // crosses to the main thread.
                    double result = jniLib.getUpdateProgress();
                    //切到主线程再通知dart端
                    new Handler(Looper.getMainLooper()).post(() -> {
                        methodChannel.invokeMethod(updateDeviceProgress, result);
                    });
                }
            }
        }, 0, 500);
    }

    /**
     * Can be called any number of times: the flag makes ticks that have not yet checked it skip
     * their work, cancel stops further scheduling, and setting the field to null turns the next
     * call into a no-op.
     */
    void stopGetUpdateProgressTimer() {
        isGetUpdateProgressTimerStop = true;
        if (getUpdateProgressTimer != null) {
            getUpdateProgressTimer.cancel();
            getUpdateProgressTimer.purge();
            getUpdateProgressTimer = null;
        }
    }

    /**
     * Returns true at once if a recorder already exists. Otherwise it needs a valid buffer size, a
     * granted RECORD_AUDIO permission and a recorder in STATE_INITIALIZED, and returns false if
     * any of these fails.
     */
    public boolean initRecorder() {
        if (record != null) {
            return true;
        }
        // The size is in bytes for 16 kHz mono 16-bit PCM; ERROR and ERROR_BAD_VALUE are negative
        // codes, not sizes.
        miniBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (miniBufferSize == AudioRecord.ERROR || miniBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            Log.e("LOG_TAGLOG_TAG", "Audio buffer can't initialize!");
            return false;
        }
        // Only checks the permission; it never asks the user, so without the permission this keeps
        // returning false.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Utils.LOG_E(" 没有录音权限 ----------->");
            return false;
        }
        // The minimum size is also used as the recorder's internal buffer size.
        record = new AudioRecord(android.media.MediaRecorder.AudioSource.DEFAULT, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, miniBufferSize);
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e("LOG_TAG", "Audio Record can't initialize!");
            // A failed recorder is released and dropped, so the next call tries again.
            record.release();
            record = null;
            return false;
        }
        Log.e("LOG_TAG", "Record init okay");

        return true;
    }

    /**
     * Call only after initRecorder returned true and startRecord is set; otherwise record is null,
     * or the loop exits at once and stops the recorder.
     */
    private void startRecordThread() {
        new Thread(() -> {
            record.startRecording();
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            while (this.startRecord) {
                // A 16-bit sample takes two bytes, so a 1280-byte minimum gives 640 samples, which
                // is 40 ms at 16 kHz. A new array is allocated on each pass because the queue
                // keeps a reference to every array put into it.
                short[] micData = new short[miniBufferSize / 2];
                int readSize = record.read(micData, 0, micData.length);
                // Only ERROR_INVALID_OPERATION is filtered out, and every other read result queues
                // the whole array.
                if (AudioRecord.ERROR_INVALID_OPERATION != readSize) {
                    try {
                        // Blocks while the queue already holds 2500 arrays, which pauses reading
                        // until a consumer takes one.
                        bufferQueue.put(micData);
                    } catch (InterruptedException e) {
                        Log.e("LOG_TAG", e.getMessage());
                    }
                }
            }
            // Stops capture but keeps the recorder object, so initRecorder returns true at once
            // and the recorder can be started again.
            record.stop();
        }).start();
    }
}
