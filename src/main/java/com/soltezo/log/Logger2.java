/*
 * Debug-only logger: each public method does nothing unless debugEnabled is set, and otherwise
 * hands the message to printChunks with a level code. printChunks writes it to android.util.Log in
 * pieces of at most 5000 characters.
 */
package com.soltezo.log;

import android.util.Log;

import com.soltezo.service.proxy.ProxyServiceImpl;

public class Logger2 {
    private final static String TAG = "b";
    public static boolean debugEnabled;
    private static boolean traceEnabled = false;
    private static boolean logAllClasses = true;

    // 分段输出(每段5000字符)，级别: 1 error, 2 debug, 3 warn, 4 info, 5 verbose
    private static void printChunks(int level, String tag, String msg) {
        // While logAllClasses is true every tag passes; if it were false only the ProxyServiceImpl
        // tag would be printed.
        if (!tag.equals(ProxyServiceImpl.class.getSimpleName()) && !logAllClasses) {
            return;
        }
        // Pieces are [i*5000, (i+1)*5000) clipped to the length: 12000 characters print as 0-5000,
        // 5000-10000 and 10000-12000. An empty message still prints one empty line.
        for (int i = 0; i <= msg.length() / 5000; i++) {
            int start = i * 5000;
            int end = (i + 1) * 5000;
            end = end > msg.length() ? msg.length() : end;
            switch (level) {
                case 2:
                    Log.d(tag, msg.substring(start, end));
                    break;
                case 4:
                    Log.i(tag, msg.substring(start, end));
                    break;
                case 3:
                    Log.w(tag, msg.substring(start, end));
                    break;
                case 5:
                    Log.v(tag, msg.substring(start, end));
                    break;
                case 1:
                    Log.e(tag, msg.substring(start, end));
                default:
                    break;
            }
        }
    }

    public static void logThrowable(final Throwable tr) {
        if (debugEnabled && tr != null) {
            // Stack traces go under the fixed tag "b".
            printChunks(1, TAG, Log.getStackTraceString(tr));
        }
    }

    public static void error(String tag, String msg) {
        if (debugEnabled) {
            printChunks(1, tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (debugEnabled) {
            printChunks(2, tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (debugEnabled) {
            printChunks(4, tag, msg);
        }
    }
}
