package ru.zaltevio.mykey.sdk.v1.utils;

/**
 * A logger that can stand in for android.util.Log: each method takes Log's arguments and returns
 * what Log would.
 */
public interface AlternativeLogger {
    /**
     * Levels come in pairs. The second form also carries a throwable, which AndroidLoggerTest
     * expects to find on the same log entry.
     */
    int v(String tag, String msg);

    int v(String tag, String msg, Throwable tr);

    int d(String tag, String msg);

    int d(String tag, String msg, Throwable tr);

    int i(String tag, String msg);

    int i(String tag, String msg, Throwable tr);

    int w(String tag, String msg);

    int w(String tag, String msg, Throwable tr);

    int e(String tag, String msg);

    int e(String tag, String msg, Throwable tr);
}
