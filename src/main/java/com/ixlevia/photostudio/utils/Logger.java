/*
 * A static logging facade that forwards every call to a single process-wide LogSink. Until
 * setLogSink is called with a non-null sink, and after it is set to null, each call is silently
 * dropped. Setting a sink replaces the previous one, so the latest call wins.
 */
package com.ixlevia.photostudio.utils;

public class Logger {

    private static LogSink logSink;

    public static void setLogSink(LogSink logSink) {
        Logger.logSink = logSink;
    }

    public static void log(String message) {
        if (logSink != null) {
            logSink.log(message);
        }
    }

    public static void log(String message, int value) {
        if (logSink != null) {
            logSink.log(message, value);
        }
    }

    public static void log(String operationId, String value) {
        if (logSink != null) {
            logSink.log(operationId, value);
        }
    }

    public static void log(String operationId, boolean value) {
        if (logSink != null) {
            logSink.log(operationId, value);
        }
    }

    public static void logException(Throwable throwable) {
        if (logSink != null) {
            logSink.logException(throwable);
        }
    }
}
