/*
 * Static logging entry points; each method body is empty, so calls produce nothing.
 */
package com.privoza.client.util;

public class Logger {

    public static void logError(Throwable ex) {
    }

    public static void logDebug(String tag, String msg){
    }

    public static void logFormat(String tag, String format, Object ... args){
    }
}
