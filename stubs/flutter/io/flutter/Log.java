// Stand-in for Flutter's engine (not served here): only the members the app calls.
package io.flutter;

public final class Log {
    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }
}
