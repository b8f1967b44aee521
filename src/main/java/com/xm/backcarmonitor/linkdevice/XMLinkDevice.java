/*
 * Java face of a native device-link library: every method is a JNI call into the xmlinkdevice
 * library, which the static block loads when the class is first used. Events come back through an
 * IXMDeviceEventCallback kept in a public field. Queries deliver their results to an
 * IXMGetDeviceInfoCallback as a raw HashMap rather than a return value, while setters and commands
 * return a boolean. startConnect, preparePlay and closeVideo are synchronized on the instance, so
 * on one object those three never run at the same time.
 */
package com.xm.backcarmonitor.linkdevice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XMLinkDevice {
    /**
     * Stores the callback before calling init, so the field is already set when native
     * initialization runs.
     */
    public XMLinkDevice(IXMDeviceEventCallback callback) {
        this.deviceEventCallback = callback;
        init();
    }

    /**
     * Called only from the constructor; outside code cannot reach it.
     */
    private native void init();
    //初始化SDK函数 需要在连接设备前调用
    public native void initSDK();
    //绑定SDK登录状态回调函数
    public interface IXMDeviceEventCallback {
        void onFlashEncryption(int type);
        void onAlarmRsg(List objects);
        void onAlarmRsgAdas(List objects);
        void onFirstYUVFrame(int width, int height);
        // 重要！ 在线程内调用 请勿阻塞此线程 如需图像处理请在生成新的线程
        // 调用该接口后请勿对 ucpYUV重新分配内存操作
        void yuvCallBack(byte[] ucpYUV, int width, int height, long timeStamp);
        void onAudioHeader(int type, int audioChannel0, int audioRecordingDigit);
        // 重要！ 在线程内调用 请勿阻塞此线程 如需图像处理请在生成新的线程
        boolean onAudioData(byte[] ucpAudio, long timeStamp);
        void onDisconnectEvent();
        void onDriveCar();
        void onReturnCar();
    }
    //设置App能否升级回调接口
    public interface ICanUpdateDevice {
        /**
         * 通过该接口通知linkdevice库 设置升级结果
         * @param bCanUpdate 是否允许升级 true表示允许升级 false表示不允许升级
         */
        void canUpdate(boolean bCanUpdate);
    }
    /**
     * It has a single abstract method, so every get query below accepts a lambda that takes the
     * result map.
     */
    @FunctionalInterface
    public interface IXMGetDeviceInfoCallback {
        /**
         * Receives a raw HashMap whose keys and values depend on which query it was passed to.
         */
        void onDeviceConfigResultCallback(HashMap mapData);
    }

    //设置开始连接 注意不能阻塞调用 否则会造成线程阻塞异常
    public synchronized native boolean startConnect();

    //设置黑匣子数据导入
    public native boolean importConfiguration(String strFilePath);
    //切换车速线条显示以及隐藏
    public native boolean setRulerSwitch(int type);

    /**
     * The pICallback argument is an ICanUpdateDevice, through which the caller reports whether the
     * update may go ahead.
     */
    public native boolean updateDevice(String strFilePath ,ICanUpdateDevice pICallback);

    public native double getUpdateProgress();

    public native int getRecordMp4Duration();

    public native boolean setLensInstallInfo(int type ,double dMountHeight);

    public native boolean setGraphic(double dTopLeftX,double dTopLeftY,double dBottomRightX,double dBottomRightY);

    public native boolean setDeviceInfoV2(String strJson);

    public native void getDeviceInfoV2(IXMGetDeviceInfoCallback pCallback);

    public native void getGraphic(IXMGetDeviceInfoCallback pCallback);

    public native void getBitsPerSecond(IXMGetDeviceInfoCallback pCallback);

    public native void getDeviceAbilities(IXMGetDeviceInfoCallback pCallback);

    public native boolean setBitsPerSecond(int bps);

    public native void getMirror(IXMGetDeviceInfoCallback pCallback);

    public native boolean setMirror(int type);

    public native void getCalibrationSetting(IXMGetDeviceInfoCallback pCallback);

    public native void getRuler(IXMGetDeviceInfoCallback pCallback);

    /**
     * Inner and outer point sets arrive as two double arrays, and their count is passed separately
     * in nPointNum.
     */
    public native boolean setRuler(double[] arrInnerPoints,double[] arrOuterPoints,int nPointNum,String AdasCalcSettingParameter);

    /**
     * Takes its on/off value as an int rather than a boolean, like the smart-alarm switch setters.
     */
    public native boolean setIOSwitch(int bIOOpen);


    public native void getSystemDisposition(IXMGetDeviceInfoCallback pCallback);

    /**
     * Takes the same first four arguments as setRuler, followed by sensitivity, alarm and
     * detection settings, two int flags and a resolution.
     */
    public native boolean setSystemDisposition(double[] arrInnerPoints,double[] arrOuterPoints,int nPointNum,String AdasCalcSettingParameter,
                                               int nAdasCalcSensitivity,int nAlarmSpeed,int nAlarmLevel,int nAlarmEventMask,
                                               double nDetectFrequency,
                                               double dAdasCalcSetApproachSpeed,double dAdasCalcSetLateralAccSpeed,
                                               double dAdasCalcSetSensory,
                                               int flag0,int flag1,double dResolution);

    public native boolean setAdasSwitch(int type);

    public native void getAdasInfo(IXMGetDeviceInfoCallback pCallback);

    public native boolean setEarlyWarningSwitch(int type);

    public native boolean setDetectionModel(int nFcwMode);

    public native void getDetectionModel(IXMGetDeviceInfoCallback pCallback);

    public native void getIOSwitch(IXMGetDeviceInfoCallback pCallback);

    public native boolean restoreFactorySetting();

    static {
        // Runs once on class load, before any native method can be called; if the library cannot
        // be found, the JVM throws UnsatisfiedLinkError and the class fails to initialize.
        System.loadLibrary("xmlinkdevice");
    }

    /**
     * Public and set by the constructor; holds the receiver for device events.
     */
    public IXMDeviceEventCallback deviceEventCallback;

    //设置设备和手机的连接
    public synchronized native void preparePlay(int width, int height);

    //设备视频流停止播放
    public synchronized native void closeVideo();

    //开始录像生成MP4  有些SDCARD不能很好支持H264的时候使用
    public native boolean startSaveVideo(String strMP4FilePath);

    //停止录像
    public native boolean stopSaveVideo();

    public native boolean captureJpgImage(String jpgPath);

    public native boolean SetFlip(int type);

    //智能报警开关
    public native boolean setSmartAlarmSwitch(int isOpen);

    public native boolean SmartAlarmHumanSwitch(int isOpen);

    public native boolean SmartAlarmHeadSwitch(int isOpen);

    public native boolean SmartAlarmMancarSwitch(int isOpen);

    public native boolean SmartAlarmAnimalSwitch(int isOpen);

    public native boolean SmartAlarmGestureSwitch(int isOpen);

    public native boolean SmartAlarmFightSwitch(int isOpen);

    public native boolean SmartAlarmFaceSwitch(int isOpen);

    public native boolean SmartAlarmTumbleSwitch(int isOpen);

    public native boolean SmartAlarmAreaSwitch(int isOpen);

    public native boolean SmartAlarmTraceSwitch(int isOpen);

    public native boolean SmartAlarmBikeSwitch(int isOpen);

    public native void GetSmartAlarmSwitch(IXMGetDeviceInfoCallback pCallback);

    /**
     * Points are given as parallel X and Y int arrays with a separate count.
     */
    public native boolean SmartAlarmAreaRectSet(int[] arrPointX, int[] arrPointY, int nPointNum);

    public native void GetSmartAlarmAreaSwitch(IXMGetDeviceInfoCallback pCallback);

    public native boolean SmartAlarmHumanHeadAreaRectSet(int[] arrPointX, int[] arrPointY, int nPointNum);

    public native void GetSmartAlarmHumanHeadArea(IXMGetDeviceInfoCallback pCallback);

    public native boolean SmartAlarmHumanHeadCountSet(int count);

    public native void SmartAlarmHumanHeadCountGet(IXMGetDeviceInfoCallback pCallback);

    /**
     * Points are passed as an array of raw Map objects plus an arrow direction string.
     */
    public native boolean SmartAlarmAreaLineSet(Map[] arrPoints, String arrowDirection);

    public native void SmartAlarmHeadSelectionGet(IXMGetDeviceInfoCallback pCallback);

    //降噪开关
    public native void noiseReductionSwitchGet(IXMGetDeviceInfoCallback pCallback);

    public native boolean NoiseReductionSwitchSet(int state);

    //对讲
    public native boolean voiceSet(int status);

    /**
     * Takes the talk audio format as four ints: format code, bits per sample, sample rate and
     * channel count.
     */
    public native boolean startTalk(int audioFormat, int bitsPerSample, int samplesPerSec, int audioChannel);

    /**
     * Each call sends one raw byte buffer of talk audio.
     */
    public native boolean sendTalkData(byte[] talkData);

    public native boolean stopTalk();
}
