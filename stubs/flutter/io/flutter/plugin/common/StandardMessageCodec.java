// Stand-in for Flutter's engine (not served here): values travel unencoded, so it only names the codec.
package io.flutter.plugin.common;

public class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
