/*
 * Installs a handler built from the given context and page name as the default for uncaught
 * exceptions, which applies to every thread.
 */
package com.example.admin.testserviece2;

import android.content.Context;

public final class ExceptionHandler {

    private ExceptionHandler() {}

    public static void bindReporter(final Context context, String page) {
        Thread.UncaughtExceptionHandler handler = exception.inContext(context, page);
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }
}
