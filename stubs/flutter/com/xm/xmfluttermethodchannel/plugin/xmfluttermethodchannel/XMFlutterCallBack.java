// Replacement for the maker's Flutter plugin library xmfluttermethodchannel (not served here).
package com.xm.xmfluttermethodchannel.plugin.xmfluttermethodchannel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of an XMFlutterMethodChannel as the handler of the Dart call with this name. The
 * method takes (argument, MethodChannel.Result).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface XMFlutterCallBack {
    String value();
}
