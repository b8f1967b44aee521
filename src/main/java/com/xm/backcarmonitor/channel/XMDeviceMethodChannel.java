/*
 * Bridges a Flutter method channel to the native device library. Each @XMFlutterCallBack handler
 * receives the decoded Dart argument and a MethodChannel.Result, calls XMLinkDevice or an Android
 * system service, and replies through that result. Most handlers start a new thread for the
 * blocking device call and reply from it; the getters that take a callback reply whenever the
 * library hands back a map. Traffic the other way uses the string constants with invokeFlutter,
 * such as the update progress polled by a Timer that the updateDevice callback starts. The other
 * mutable state is the background flag, the foreground-service flag, the progress timer with its
 * stop flag, and the Wi-Fi network callback.
 */
package com.xm.backcarmonitor.channel;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.xm.backcarmonitor.MainActivity;
import com.xm.backcarmonitor.linkdevice.XMLinkDevice;
import com.xm.backcarmonitor.service.ForegroundService;
import com.xm.backcarmonitor.util.WiFiUtil;
import com.xm.xmfluttermethodchannel.plugin.xmfluttermethodchannel.XMFlutterCallBack;
import com.xm.xmfluttermethodchannel.plugin.xmfluttermethodchannel.XMFlutterMethodChannel;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Each handler is a private method tagged with the Flutter method name it answers, and it must
 * reply through its Result.
 */
public class XMDeviceMethodChannel extends XMFlutterMethodChannel {
    /**
     * Native device library that every device handler calls; it is set once in the constructor.
     */
    private XMLinkDevice jniLib;
    /**
     * The activity serves both as the Context for system services and as the source of activities
     * and task moves.
     */
    private MainActivity mContext;
    // onFirstYUVFrame
    public final static String onFirstYUVFrame = "onFirstYUVFrame";
    // onAlarmRsg
    public final static String onAlarmRsg = "onAlarmRsg";
    // onFlashEncryption
    public final static String onFlashEncryption = "onFlashEncryption";
    // checkReadWritePermissionForAndroid
    public static final String checkReadWritePermissionForAndroid = "checkReadWritePermissionForAndroid";
    // openDeviceUpdateFile
    public static final String openDeviceUpdateFile = "openDeviceUpdateFile";
    // updateDeviceProgress
    public static final String updateDeviceProgress = "updateDeviceProgress";
    // onAlarmRsgAdas 接收到ADAS报警通知
    public final static String onAlarmRsgAdas = "onAlarmRsgAdas";
    // disConnect 已断开与硬件连接
    public static final String disConnect = "disConnect";


    /**
     * Both arguments are stored without checks, so a null here only fails later inside the handler
     * that uses it.
     */
    public XMDeviceMethodChannel(XMLinkDevice jniLib, MainActivity context) {
        super();
        this.jniLib = jniLib;
        this.mContext = context;
    }

    @Override
    public String channelName() {
        // The Dart side must open a MethodChannel with exactly this name, or none of the handlers
        // below is reached.
        return "com.xm.device.methodchannel";
    }

    //截图保存为JPG
    @XMFlutterCallBack("captureImage")
    private void captureImage(String fileName, MethodChannel.Result result) {
        // The JPEG capture runs off the calling thread, and the boolean it returns is boxed and
        // sent back as the reply.
        new Thread(()->{
            Boolean saved = jniLib.captureJpgImage(fileName);
            result.success(saved);
        }).start();
    }

    //暂停YUV显示
    @XMFlutterCallBack("stopYUVPlay")
    private void stopYUVPlay(Object arguments, MethodChannel.Result result) {
        // The reply is always true once closeVideo returns, whatever closeVideo did.
        new Thread(()->{
            jniLib.closeVideo();
            result.success(true);
        }).start();
    }

    //开始录像
    @XMFlutterCallBack("startRecordVideo")
    private void startRecordVideo(String fileName, MethodChannel.Result result) {
        // Unlike stopRecordVideo, this call runs on the thread that delivered the Flutter call,
        // which waits until startSaveVideo returns.
        Boolean ret = jniLib.startSaveVideo(fileName);
        result.success(ret);
    }

    //停止录像
    @XMFlutterCallBack("stopRecordVideo")
    private void stopRecordVideo(Object arguments, MethodChannel.Result result) {
        new Thread(()->{
            Boolean ret = jniLib.stopSaveVideo();
            result.success(ret);
        }).start();
    }

    //录像时长
    @XMFlutterCallBack("getCurMp4Duration")
    private void getCurMp4Duration(Object arguments, MethodChannel.Result result) {
        // The duration value is passed to Flutter exactly as the library returns it.
        new Thread(()->{
            result.success(jniLib.getRecordMp4Duration());
        }).start();
    }

    //上位机点击镜像按钮
    @XMFlutterCallBack("setMirrorMode")
    private void setMirrorMode(int mode, MethodChannel.Result result) {
        //加密端下发镜像设置(方位为上(0)，下(1)，左(2)，右(3))
        boolean isOK = jniLib.setMirror(mode);
        // The mode runs 0 to 3 as listed above, and setMirror is called on the calling thread, so
        // the reply waits for it.
        result.success(isOK);
    }

    @XMFlutterCallBack("checkWifiIsOpen")
    private void checkWifiIsOpen(Object arguments, MethodChannel.Result result) {
        new Thread(()->{
            // The Wi-Fi check is moved to a worker thread and its boolean is replied unchanged.
            result.success(WiFiUtil.isWifiEnable());
        }).start();
    }

    @XMFlutterCallBack("openSettingWifi")
    private void openSettingWifi(Object arguments, MethodChannel.Result result) {
        // The system Wi-Fi settings screen is opened, and true is replied right after the launch
        // request, before the user acts.
        Intent intent = new Intent(
                Settings.ACTION_WIFI_SETTINGS);
        mContext.startActivity(intent);
        result.success(true);
    }

    //开始连接硬件
    @XMFlutterCallBack("startConnectDevice")
    private void startConnectDevice(Object arguments, MethodChannel.Result result) {
        // The reply carries startConnect's own result, so Flutter learns whether the connection
        // attempt succeeded.
        new Thread(()->{
            boolean ret = jniLib.startConnect();
            result.success(ret);
        }).start();
    }

    // android独有  Surface Texture 准备就绪
    @XMFlutterCallBack("preparePlay")
    private void preparePlay(Map<String,Object> sizeMap, MethodChannel.Result result) {
        new Thread(()->{
            // Both keys must be present as integers; the casts unbox the map values, so a missing
            // key throws inside the thread and no reply is sent.
            int width = (int)sizeMap.get("width");
            int height = (int)sizeMap.get("height");
            jniLib.preparePlay(width,height);
            result.success(null);
        }).start();
    }

    @XMFlutterCallBack("moveToDesktopForAndroid")
    private void moveToDesktopForAndroid(Object arguments, MethodChannel.Result result) {
        // With false, the task moves back only when this activity is its root; the reply is true
        // either way.
        mContext.moveTaskToBack(false);
        result.success(true);
    }

    // 应用处于后台运行flag
    private boolean isAppInBackgroundFlag = false;
    /**
     * Other Java code reads this to learn the state Flutter last reported; it stays false until
     * the first isAppInBackground call.
     */
    public boolean isAppInBackgroundFlag() {
        return isAppInBackgroundFlag;
    }
    // 应用处于后台或前台
    @XMFlutterCallBack("isAppInBackground")
    private void isAppInBackground(boolean isAppInBackground, MethodChannel.Result result) {
        // The flag is overwritten on every call, so the most recent report from Flutter wins.
        this.isAppInBackgroundFlag = isAppInBackground;
        result.success(null);
    }

    // 升级设备
    @XMFlutterCallBack("updateDevice")
    private void updateDevice(String filePath, MethodChannel.Result result) {
        new Thread(()->{
            // This flag is shared by the failure callback and the final reply, so the Result gets
            // exactly one answer, whichever side gets there first.
            AtomicBoolean replied = new AtomicBoolean();
            boolean ret = jniLib.updateDevice(filePath,(success)->{
                // Any existing poller is stopped before a new one starts, so at most one progress
                // timer runs. On failure the caller gets false, and only once.
                stopGetUpdateProgressTimer();
                if (success) {
                    // 升级请求成功，开启升级进度定时获取
                    startGetUpdateProgressTimer();
                }else if (!replied.getAndSet(true)){
                    // 升级失败
                    result.success(false);
                }
            });
            // After updateDevice returns, any progress poller is stopped, and its return value is
            // replied unless the failure callback already answered.
            stopGetUpdateProgressTimer();
            if (!replied.getAndSet(true)) {
                result.success(ret);
            }
        }).start();
    }

    // 获取升级进度
    private Timer getUpdateProgressTimer;
    private volatile boolean isGetUpdateProgressTimerStop;
    /**
     * Polls the native update progress every 500 ms, with the first run immediate. The value is
     * read on the Timer thread and posted to the main looper before invokeFlutter. The stop flag
     * lets a run that has already begun skip sending after stop is called, because Timer.cancel
     * does not interrupt a running task. It is cleared before scheduling, so the first run reports.
     */
    private void startGetUpdateProgressTimer() {
        isGetUpdateProgressTimerStop = false;
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (!isGetUpdateProgressTimerStop) {
                    double progress = jniLib.getUpdateProgress();
                    // A new Handler on the main looper is made on each tick so invokeFlutter runs
                    // on the main thread; the progress read on the Timer thread is captured into
                    // the posted lambda.
                    new Handler(Looper.getMainLooper()).post(()->{
                        invokeFlutter(updateDeviceProgress,progress);
                    });
                }
            }
        };
        getUpdateProgressTimer = new Timer();
        getUpdateProgressTimer.schedule(timerTask,0,500);

    }
    /**
     * The flag is set before the cancel so that a run already in progress skips its post, and the
     * method is safe to call when no timer exists.
     */
    private void stopGetUpdateProgressTimer(){
        isGetUpdateProgressTimerStop = true;
        if(getUpdateProgressTimer!=null){
            // A cancelled java.util.Timer cannot be scheduled again, so the field is cleared to
            // null and the next start builds a fresh Timer.
            getUpdateProgressTimer.cancel();
            getUpdateProgressTimer.purge();
            getUpdateProgressTimer = null;
        }

    }

    // 是否需要检测当前连接设备有新版本，需要连接上硬件后再调用，应用启动后首次使用
    @XMFlutterCallBack("updateDeviceIfNeedWhenAppLaunch")
    private void updateDeviceIfNeedWhenAppLaunch(Object arguments, MethodChannel.Result result) {
        // The activity performs the version check itself, and the reply of null comes before that
        // check is done.
        mContext.updateDeviceIfNeedWhenAppLaunch();
        result.success(null);
    }

    /// ruler_get id:0x0f 获取标尺信息
    @XMFlutterCallBack("getRuler")
    private void getRuler(Object arguments, MethodChannel.Result result) {
        // The reply comes from whatever thread the library uses to call back, and only when it
        // does.
        jniLib.getRuler((map)->{
            result.success(map);
        });
    }

    /// ruler_set id:0x0e 设置标尺信息 实现示例代码如下(具体实现看你们自己的TCP数据传输协议)
    @XMFlutterCallBack("setRuler")
    private void setRuler(Map<String,Object> params, MethodChannel.Result result) {
        new Thread(()->{
            // The arguments must hold a list of point maps with x and y, and a rulerType string.
            List points = (List) params.get("points");
            String rulerType = (String) params.get("rulerType");
            int size = points.size();
            double[] pointX = new double[size];
            double[] pointY = new double[size];
            for(int i = 0; i < points.size(); i++){
                Map map = (Map) points.get(i);
                // Each coordinate goes through toString, so both Dart ints and doubles parse; x: 3
                // becomes "3" and then 3.0.
                pointX[i] = Double.valueOf(map.get("x").toString());
                pointY[i] = Double.valueOf(map.get("y").toString());
            }
            // Both arrays have the list's length and share its index, so point i is (pointX[i],
            // pointY[i]).
            boolean isOk = jniLib.setRuler(pointX, pointY, size, rulerType);
            result.success(isOk);
        }).start();
    }

    @XMFlutterCallBack("gotoLocationSettingViewForAndroid")
    private void gotoLocationSettingViewForAndroid(Object arguments, MethodChannel.Result result) {
        // Only the location settings screen is opened; the null reply does not say whether
        // location is on.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        mContext.startActivity(intent);
        result.success(null);
    }

     //get_detection_model id:0x10 获取当前检测模式 实现示例代码如下(具体实现自己的TCP数据传输协议)
    @XMFlutterCallBack("get_detection_model")
    private  void getDetectionModel(Object arguments, MethodChannel.Result result) {
            // This runs on the calling thread, like getRuler; the reply waits for the library's
            // callback.
            jniLib.getDetectionModel((map)->{
            result.success(map);
            });
    }

    // set_detection_model id:0x11 设置当前检测模式 实现示例代码如下(具体实现自己的TCP数据传输协议)
    @XMFlutterCallBack("set_detection_model")
    private  void setDetectionModel(int detectionModel, MethodChannel.Result result) {
        new Thread(()->{
            Boolean bOk = jniLib.setDetectionModel(detectionModel);
            result.success(bOk);
        }).start();
    }

    //  ruler_switch_set id:0x12 标尺开关设置 实现示例代码如下(具体实现自己的TCP数据传输协议)
    @XMFlutterCallBack("ruler_switch_set")
    private  void rulerSwitchSet(boolean enable, MethodChannel.Result result) {
        new Thread(()->{
            // The boolean becomes the integer the library expects: true sends 1 and false sends 0.
            Boolean bOk = jniLib.setRulerSwitch(enable == true ? 1 : 0);
            result.success(bOk);
        }).start();
    }

    // early_warning_switch_set id:0x13 预警显示开关设置 实现示例代码如下(具体实现自己的TCP数据传输协议)
    @XMFlutterCallBack("early_warning_switch_set")
    private  void earlyWarningSwitchSet(boolean enable, MethodChannel.Result result) {
        new Thread(()->{
            Boolean bOk = jniLib.setEarlyWarningSwitch(enable == true ? 1 : 0);
            result.success(bOk);
        }).start();
    }

    //get_calibration_setting id:0x14 获取标定规则 实现示例代码如下(具体实现自己的TCP数据传输协议)
    @XMFlutterCallBack("get_calibration_setting")
    private  void getCalibrationSetting(Object arguments, MethodChannel.Result result) {
        new Thread(()->{
            // The worker thread only starts the request, and the reply is sent from inside the
            // callback.
            jniLib.getCalibrationSetting((map)->{
                result.success(map);
            });
        }).start();
    }

    //get_device_abilities id:0x15 获取设备能力集 实现示例代码如下(具体实现自己的TCP数据传输协议)
    @XMFlutterCallBack("get_device_abilities")
    private  void getDeviceAbilities(Object arguments, MethodChannel.Result result) {
        new Thread(()->{
            jniLib.getDeviceAbilities((map)->{
                result.success(map);
            });
        }).start();
    }

    // get_system_disposition  id:0x16 获取当前配置信息 实现示例代码如下(具体实现自己的TCP数据传输协议)
    @XMFlutterCallBack("get_system_disposition")
    private  void getSystemDisposition(Object arguments, MethodChannel.Result result) {
        new Thread(()->{
            jniLib.getSystemDisposition((map)->{
                result.success(map);
            });
        }).start();
    }

    //  set_system_disposition id:0x17 设置当前配置信息 实现示例代码如下(具体实现自己的TCP数据传输协议)
    @XMFlutterCallBack("set_system_disposition")
    private  void setSystemDisposition(Map<String,Object> params, MethodChannel.Result result) {
        new Thread(()->{
            // Any missing key falls back to a default: no points, both switches at 1, mirror and
            // detection model at 0.
            List points = params.get("points") != null ? (List) params.get("points") : new ArrayList();
            String rulerType = (String) params.get("ruler_type");
            // A present value must arrive as an Integer, because the cast to int unboxes it.
            int early_warning_switch = params.get("early_warning_switch") != null ? (int) params.get("early_warning_switch") : 1;
            int ruler_switch = params.get("ruler_switch") != null ? (int) params.get("ruler_switch") : 1;
            int mirror = params.get("mirror") != null ? (int) params.get("mirror") : 0;
            int detection_model = params.get("detection_model") != null ? (int) params.get("detection_model") : 0;
            int size = points.size();
            double[] pointX = new double[size];
            double[] pointY = new double[size];
            for(int i = 0; i < points.size(); i++){
                Map map = (Map) points.get(i);
                pointX[i] = Double.valueOf(map.get("x").toString());
                pointY[i] = Double.valueOf(map.get("y").toString());
            }
            // A present value must be a Double, since an Integer from Dart fails this cast; when
            // absent, each picture value defaults to 0.5.
            double luminance = params.get("luminance") != null ? (double) params.get("luminance") : 0.5;
            double chroma = params.get("chroma") != null ? (double) params.get("chroma") : 0.5;
            double contrast = params.get("contrast") != null ? (double) params.get("contrast") : 0.5;
            double saturation = params.get("saturation") != null ? (double) params.get("saturation") : 0.5;
            int adas_switch = params.get("adas_switch") != null ? (int) params.get("adas_switch") : 1;
            // The angle is read from the key "ange" and defaults to 0; distance defaults to 80.0.
            int angle = params.get("ange") != null ? (int) params.get("ange") : 0;
            double distance = params.get("distance") != null ? (double) params.get("distance") : 80.0;
            // The arguments keep the order the library's signature expects, with the point count
            // taken from the list size, so an empty list sends 0.
            boolean isOk = jniLib.setSystemDisposition(pointX,pointY,size,rulerType,
                    early_warning_switch,ruler_switch,mirror,detection_model,
                    luminance, chroma, contrast, saturation,
                    adas_switch,angle,distance);
            result.success(isOk);
        }).start();
    }

    // graphic_set id:0x19 通知加密端设置图像参数 实现示例代码如下(具体实现自己的TCP数据传输协议)
    @XMFlutterCallBack("graphic_set")
    private  void graphicSet(Map<String,Double> params, MethodChannel.Result result) {
        new Thread(()->{
            // The four picture values are passed in the order luminance, chroma, contrast,
            // saturation, straight from the map.
            Boolean bOk = jniLib.setGraphic(params.get("luminance"), params.get("chroma"),
                    params.get("contrast"), params.get("saturation"));
            result.success(bOk);
        }).start();
    }

    // 通过TCP命令获取图像配置信息
    // graphic_get id:0x1A 通知加密端获取图像参数 TCP命令实现示例代码如下(具体实现自己的TCP数据传输协议)
    @XMFlutterCallBack("graphic_get")
    private void graphicGet(Object argument,MethodChannel.Result result){
        new Thread(()->{
            jniLib.getGraphic((map)->{
                result.success(map);
            });
        }).start();
    }


    // **************************************** 主页面中，获取新的功能列表，用于控制UI显示 start **************************************** //
    // set_adas_switch id:0x1B
    @XMFlutterCallBack("set_adas_switch")
    private void setAdasSwitch(int switchState,MethodChannel.Result result){
        new Thread(()->{
            Boolean bOk = jniLib.setAdasSwitch(switchState);
            result.success(bOk);
        }).start();
    }
    // get_adas_info id:0x1C
    @XMFlutterCallBack("get_adas_info")
    private void getAdasInfo(Object argument,MethodChannel.Result result){
        new Thread(()->{
            jniLib.getAdasInfo((map)->{
                result.success(map);
            });
        }).start();
    }
    // set_lens_install_info id:0x1D
    @XMFlutterCallBack("set_lens_install_info")
    private void setLensInstallInfo(Map params,MethodChannel.Result result){
        new Thread(()->{
            // The key "ange" must hold an Integer and "distance" a Double.
            Boolean bOk = jniLib.setLensInstallInfo(
                    (Integer) params.get("ange"),
                    (Double) params.get("distance")
            );
            result.success(bOk);
        }).start();
    }

    // get_device_info_v2 id:0x1E
    @XMFlutterCallBack("get_device_info_v2")
    private void getDeviceInfoV2(Object argument, MethodChannel.Result result){
        new Thread(()->{
            jniLib.getDeviceInfoV2((map)->{
                result.success(map);
            });
        }).start();
    }
    // set_device_info_v2 id:0x1F
    @XMFlutterCallBack("set_device_info_v2")
    private void setDeviceInfoV2(String json,MethodChannel.Result result){
        new Thread(()->{
            Boolean bOk = jniLib.setDeviceInfoV2(json);
            result.success(bOk);
        }).start();
    }
    // restore_factory_setting id:0x20
    @XMFlutterCallBack("restore_factory_setting")
    private void restoreFactorySetting(Object argument, MethodChannel.Result result){
        new Thread(()->{
            // The library's boolean is the reply, so Flutter can tell a failed reset.
            boolean bOk = jniLib.restoreFactorySetting();
            result.success(bOk);
        }).start();
    }
    // import_configuration id:0x21
    @XMFlutterCallBack("import_configuration")
    private void importConfiguration(String filePath,MethodChannel.Result result){
        new Thread(()->{
            boolean bOk = jniLib.importConfiguration(filePath);
            result.success(bOk);
        }).start();
    }

    // **************************************** 主页面中，获取新的功能列表，用于控制UI显示 end **************************************** //
     //设置码率 id:0x22码率控制-kbps
    @XMFlutterCallBack("set_bits_per_sec")
    private void setBitsPerSec(int bps,MethodChannel.Result result){
        new Thread(()->{
            Boolean bOk = jniLib.setBitsPerSecond(bps);
            result.success(bOk);
        }).start();
    }
    //获取码率 id:0x23码率控制-kbps
    @XMFlutterCallBack("get_bits_per_sec")
    private void getBitsPerSec(Object arguments, MethodChannel.Result result) {
        // Like getRuler, this call is made on the calling thread and answers from the callback.
        jniLib.getBitsPerSecond((map)->{
            result.success(map);
        });
    }

    // ************** android 独占 start ***************


    @XMFlutterCallBack("checkFloatingPermissionForAndroid")
    private void checkFloatingPermissionForAndroid(Object arguments, MethodChannel.Result result) {
        new Thread(()->{
            // This checks the draw-over-other-apps permission without requesting it.
            boolean canDraw = Settings.canDrawOverlays(mContext);
            result.success(canDraw);
        }).start();
    }
    // 开启前台服务（通知栏显示项目信息）
    private boolean isStartForegroundService = false;
    @XMFlutterCallBack("startForegroundServiceForAndroid")
    private void startForegroundServiceForAndroid(Object arguments, MethodChannel.Result result) {
        // The flag is never reset, so this channel instance starts the service at most once; later
        // calls only reply null.
        if(!isStartForegroundService){
            isStartForegroundService = true;
            mContext.startForegroundService(new Intent(mContext, ForegroundService.class));
        }
        result.success(null);
    }


    @XMFlutterCallBack("getIOSwitch")
    private void getIOSwitch(Object arguments, MethodChannel.Result result) {
        // The switch state comes back as a map from the library's callback.
        jniLib.getIOSwitch((map)->{
            result.success(map);
        });
    }

    @XMFlutterCallBack("setIOSwitch")
    private void setIOSwitch(int mode, MethodChannel.Result result) {
        // This runs on the calling thread and replies with setIOSwitch's boolean.
        boolean isOK = jniLib.setIOSwitch(mode);
        result.success(isOK);
    }


    /**
     * This holds the one network request still registered; it is replaced on each connectWifi
     * call.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    @XMFlutterCallBack("connectWifi")
    private void connectWifi(Map<String,String> map, MethodChannel.Result flutterResult) {
        // Both values may be null if the keys are missing, and they go to the builder unchanged.
        String ssid = map.get("ssid");
        String password = map.get("password");
        // The specifier limits the request to this SSID with a WPA2 passphrase, so the system
        // connects only to a matching network.
        WifiNetworkSpecifier specifier =
                new WifiNetworkSpecifier.Builder()
                        .setSsid(ssid)
                        .setWpa2Passphrase(password)
                        .build();

        NetworkRequest request =
                new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .setNetworkSpecifier(specifier)
                        .build();
        // 获取连接管理器
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // 先取消某次request的监听，再重新监听
        if (networkCallback != null) {
            // The old callback is unregistered first, so two requests are never active together
            // and a stale result cannot reach the new caller.
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
        // The one-element array lets the anonymous callback change a captured local, so each
        // call's Result is answered once.
        final boolean[] isReplied = {false};
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Log.i("connectWifi", "onAvailable");
                // onAvailable can fire again for the same request, and this check ignores every
                // call after the first reply.
                if(!isReplied[0]){
                    // 防止之前的刚好缓存着onAvailable事件，出现脏数据请求,
                    isReplied[0] = true;
                    Log.i("connectWifi", "onAvailable replay");
                    flutterResult.success(true);
                }
            }

            // 在尝试的ssid不存在时调用
            @Override
            public void onUnavailable() {
                Log.i("connectWifi", "onUnavailable");
                // After an earlier onAvailable reply, a later onUnavailable is ignored.
                if(!isReplied[0]){
                    // 防止之前的刚好缓存着onUnavailable事件，出现脏数据请求,
                    isReplied[0] = true;
                    flutterResult.success(false);
                }
            }
        };
        // 如果WiFi状态得到监听就回调NetworkCallback
        connectivityManager.requestNetwork(request, networkCallback);
    }


    /**
     * Connects through a saved WifiConfiguration rather than a network request, and replies with
     * reconnect's boolean.
     */
    private void addNetworkAndEnable(String ssid,String password,MethodChannel.Result result) {
        //需要连接的wifi的配置，如名称，密码等
        WifiConfiguration wifiConfig = new WifiConfiguration();
        // WifiConfiguration expects ASCII SSIDs and passphrases wrapped in double quotes, so "cam"
        // is stored as "\"cam\"".
        wifiConfig.SSID = "\""+ssid+"\"";
        wifiConfig.preSharedKey = "\""+password+"\"";
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

        WifiManager mWifiManager = (WifiManager) mContext.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // addNetwork returns the new network's id, or -1 when the configuration is rejected.
        int netId = mWifiManager.addNetwork(wifiConfig);//添加WIFI配置
        mWifiManager.disconnect();
        // With true, every other configured network is disabled, so the device reconnects to this
        // one.
        mWifiManager.enableNetwork(netId, true);//重新连接wifi
        boolean reconnected = mWifiManager.reconnect();
        // The reply reflects only whether reconnect was accepted, not whether the device finished
        // joining the network.
        result.success(reconnected);
    }

    // android 独占 end

}
