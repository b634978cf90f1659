/*
 * Fixes the tag to a class's simple name and forwards each call to MyLog.
 */
package com.velrelin.cloud.log;

/**
 * 以类名为 TAG 的日志
 */
public class Logger {

    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(Class<?> cls) {
        // For example, getLogger(FileIconLoader.class) tags messages "FileIconLoader".
        return new Logger(cls.getSimpleName());
    }

    public void d(String msg) {
        MyLog.d(tag, msg);
    }

    public void e(String format, Object... args) {
        // String.format throws if the format and the arguments do not match.
        MyLog.e(tag, String.format(format, args));
    }
}
