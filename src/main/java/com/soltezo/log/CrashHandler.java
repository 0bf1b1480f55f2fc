/*
 * Process-wide uncaught exception handler that init installs as the default, keeping the previous
 * one. Each non-null throwable is stored and logged on a fresh thread through Logger2, which
 * prints only when debug output is enabled. It is then passed to SdkConfig.uncaughtHandler when
 * one is set.
 */
package com.soltezo.log;

import android.content.Context;

import com.soltezo.config.SdkConfig;

public class CrashHandler extends Thread implements Thread.UncaughtExceptionHandler {
    // 系统默认的UncaughtException处理器
    private Thread.UncaughtExceptionHandler defaultHandler;
    // 单例模式
    private static CrashHandler instance;
    // 出错时的上下文环境
    private Context context;
    private Throwable throwable;


    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    /**
     * 当UncaughtException发生时会转入该函数用来处理
     */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        throwable.printStackTrace();
        // 如果处理了异常则不交给系统处理
        if (!handleException(throwable) && defaultHandler != null) {
            // 如果没有处理异常，则交给系统处理
            defaultHandler.uncaughtException(thread, throwable);
        } else {
            // Reached for every non-null throwable, since handleException then returns true, so
            // the previous default handler runs only for a null one.
            if (null != SdkConfig.uncaughtHandler) {
                SdkConfig.uncaughtHandler.uncaughtException(thread, throwable);
            }
        }
    }

    @Override
    public void run() {
        super.run();
        Logger2.logThrowable(throwable);
    }

    /**
     * 记下异常并另起线程记录日志
     */
    private boolean handleException(Throwable throwable) {
        if (throwable == null) {
            return false;
        }

        this.throwable = throwable;
        // The handler itself is the Runnable; run reads the throwable field set just above.
        new Thread(this).start();

        return true;
    }

    public void init(Context context) {
        this.context = context;

        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }
}
