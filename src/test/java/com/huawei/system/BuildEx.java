// Test-only stand-in of Huawei's build class, which DeviceUtil reads through reflection.
package com.huawei.system;

public class BuildEx {
    public static String brand;

    public static String getOsBrand() {
        return brand;
    }
}
