/*
 * The destination Logger forwards to: plain messages, key-value pairs of three value types, and
 * exceptions.
 */
package com.ixlevia.photostudio.utils;

public interface LogSink {

    void log(String message);

    void log(String key, int value);

    void log(String key, String value);

    void log(String key, boolean value);

    void logException(Throwable throwable);
}
