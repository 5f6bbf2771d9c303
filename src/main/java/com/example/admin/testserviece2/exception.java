package com.example.admin.testserviece2;

import android.content.Context;
import android.util.Log;

/**
 * The crash reporter that every screen binds through ExceptionHandler.bindReporter: it logs an
 * uncaught exception with the screen's name, then hands it on to the handler that was the default
 * before any screen bound one.
 */
public final class exception implements Thread.UncaughtExceptionHandler {
    static final String LOG_TAG = "CRASH";
    private static Thread.UncaughtExceptionHandler previous;
    private final String page;

    private exception(String page) {
        this.page = page;
    }

    public static synchronized Thread.UncaughtExceptionHandler inContext(Context context, String page) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (previous == null && !(current instanceof exception)) previous = current;
        return new exception(page);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(LOG_TAG, "Uncaught exception on screen " + page + " in thread " + thread.getName(), ex);
        if (previous != null) previous.uncaughtException(thread, ex);
    }
}
