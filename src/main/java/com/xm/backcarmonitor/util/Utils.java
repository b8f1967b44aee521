/*
 * Static wrappers over android.util.Log, one for each level, each writing the message under a
 * fixed tag.
 */
package com.xm.backcarmonitor.util;

import android.util.Log;

public class Utils {
    public static void LOG_I(String log){
        Log.i("LOG_I: ",log);
    }
    public static void LOG_E(String log){
        Log.e("yanglin: ",log);
    }
    public static void LOG_D(String log){
        Log.d("LOG_D: ",log);
    }

    public static void LOG_V(String log){
        Log.v("LOG_V: ",log);
    }

    public static void LOG_W(String log){
        Log.w("LOG_W: ",log);
    }
}
