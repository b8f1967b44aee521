package com.xm.backcarmonitor.util;

/**
 * Reads what the phone reports of HarmonyOS: its brand through Huawei's build class, its version
 * through the system properties.
 */
public class DeviceUtil {
    public static boolean isHarmonyOs() {
        try {
            Class<?> buildEx = Class.forName("com.huawei.system.BuildEx");
            Object osBrand = buildEx.getMethod("getOsBrand").invoke(null);
            return "harmony".equalsIgnoreCase(String.valueOf(osBrand));
        } catch (Throwable e) {
            return false;
        }
    }

    //鸿蒙版本号，非鸿蒙系统为空
    public static String getHarmonyVersion() {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Object version = systemProperties.getMethod("get", String.class, String.class)
                    .invoke(null, "hw_sc.build.platform.version", "");
            return version == null ? "" : (String) version;
        } catch (Throwable e) {
            return "";
        }
    }
}
