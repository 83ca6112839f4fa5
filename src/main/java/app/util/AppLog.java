/*
 * Formats log messages and writes them under the fixed tag "A_P", and output reaches the system
 * log only through the warning and error methods. Each value passed in goes through describeValue,
 * which expands throwables, intents and bundles into readable text before String.format applies
 * App.locale. The trace methods prefix the text with the class and method of their caller, found
 * from a fresh stack trace, while the log methods print only the formatted message. isLoggable
 * decides which priorities printLog passes, and LogBlock asks it before building any output.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import app.core.App;

import java.util.Arrays;

public class AppLog {

    @NonNull
    private static String describeCaller(Object... optionalFormatArgs) {
        // Index 0 of the trace is this method and index 1 is traceWarning or traceError, so index
        // 2 is the code that called the trace method; calling describeCaller from any other depth
        // would name the wrong frame.
        StackTraceElement callerStackTrace = new Throwable().getStackTrace()[2];
        StringBuilder sb = new StringBuilder(callerStackTrace.getClassName())
                .append('.')
                .append(callerStackTrace.getMethodName());
        // With no arguments only Class.method is returned, and a single argument is appended as a
        // described value. With more, the first is the template and the rest fill it:
        // traceError("id=%d", 5) called from Foo.bar gives "Foo.bar: id=5".
        int argsNum = optionalFormatArgs.length;
        if (argsNum > 0) {
            sb.append(": ");
            if (argsNum > 1) {
                Object[] formatArgs = new Object[argsNum - 1];
                for (int i = 1; i < argsNum; i++) formatArgs[i - 1] = describeValue(optionalFormatArgs[i]);
                try {
                    sb.append(String.format(
                            App.locale,
                            (String) optionalFormatArgs[0],
                            formatArgs));
                } catch (ClassCastException cce) {
                    // Reached when the first argument is not a String: all raw arguments are
                    // printed as an array, and no formatting is done.
                    sb.append(Arrays.toString(optionalFormatArgs));
                }
            } else
                sb.append(describeValue(optionalFormatArgs[0]));
        }
        return sb.toString();
    }

    /**
     * Returns the item unchanged unless it is a Throwable, Intent or Bundle, so ordinary format
     * arguments keep their type for specifiers such as %d.
     */
    private static Object describeValue(Object item) {
        Object result = item;
        if (item instanceof Throwable) {
            Throwable throwable = (Throwable) item;
            Throwable cause = throwable.getCause();
            String msg = throwable.getMessage(),
                    elements = Log.getStackTraceString(throwable);
            // A throwable with neither a cause nor a message is shown by its stack trace alone;
            // otherwise a labelled block lists the exception, cause, message and trace on separate
            // lines.
            result = cause == null && msg == null ? elements
                    : "Exception: " + throwable
                    + "\n    Cause: " + cause
                    + "\n  Message: " + msg
                    + "\n    Trace: " + elements;
        } else if (item instanceof Intent) {
            result = intentToString((Intent) item);
        } else if (item instanceof Bundle) {
            result = bundleToString((Bundle) item);
        }
        return result;
    }

    @SuppressLint("LogTagMismatch")
    public static void printLog(int priority, @NonNull String msg) {
        // Messages below warning priority are dropped here.
        if (isLoggable(priority)) Log.println(priority, "A_P", msg);
    }

    // Debug, info and verbose output is disabled

    public static void traceDebug(Object... optionalFormatArgs) {
    }

    public static void logDebug(Object messageTemplateOrData, Object... dataItems) {
    }

    public static void logVerbose(Object messageTemplateOrData, Object... dataItems) {
    }

    public static void traceInfo(Object... optionalFormatArgs) {
    }

    public static void logInfo(Object messageTemplateOrData, Object... dataItems) {
    }

    public static void traceWarning(Object... optionalFormatArgs) {
        Log.w("A_P", describeCaller(optionalFormatArgs));
    }

    public static void logWarning(Object messageTemplateOrData, Object... dataItems) {
        Log.w("A_P", formatMessage(messageTemplateOrData, dataItems));
    }

    public static void traceError(Object... optionalFormatArgs) {
        Log.e("A_P", describeCaller(optionalFormatArgs));
    }

    public static void logError(Object messageTemplateOrData, Object... dataItems) {
        Log.e("A_P", formatMessage(messageTemplateOrData, dataItems));
    }

    /**
     * The aliases only pick a level: logObject, logMessage, logDetail, logEvent and logNotice
     * route to methods with empty bodies and produce no output, while logFailure and logException
     * reach logError.
     */
    public static void logObject(Object messageTemplateOrData, Object... dataItems) { logDebug(messageTemplateOrData, dataItems); }

    public static void logMessage(Object messageTemplateOrData, Object... dataItems) { logDebug(messageTemplateOrData, dataItems); }

    public static void logDetail(Object messageTemplateOrData, Object... dataItems) { logVerbose(messageTemplateOrData, dataItems); }

    public static void logEvent(Object messageTemplateOrData, Object... dataItems) { logInfo(messageTemplateOrData, dataItems); }

    public static void logNotice(Object messageTemplateOrData, Object... dataItems) { logInfo(messageTemplateOrData, dataItems); }

    public static void logFailure(Object messageTemplateOrData, Object... dataItems) { logError(messageTemplateOrData, dataItems); }

    public static void logException(Object messageTemplateOrData, Object... dataItems) { logError(messageTemplateOrData, dataItems); }

    /**
     * With no data items the first argument is described and printed as it is, so
     * logError(exception) prints the expanded exception. With items, the first argument must be a
     * String template, and any other type throws ClassCastException.
     */
    private static String formatMessage(Object messageTemplateOrData, Object... dataItems) {
        final int argCount = dataItems.length;
        if (argCount == 0) return describeValue(messageTemplateOrData).toString();
        Object[] formatArgs = new Object[argCount];
        for (int i = 0; i < argCount; i++) formatArgs[i] = describeValue(dataItems[i]);
        return String.format(App.locale, (String) messageTemplateOrData, formatArgs);
    }

    /**
     * Only Log.WARN and Log.ERROR return true; every other priority, DEBUG included, falls through
     * with false.
     */
    public static boolean isLoggable(int priority) {
        boolean result = false;
        switch (priority) {
            case Log.WARN:
            case Log.ERROR:
                result = true;
        }
        return result;
    }

    public static String intentToString(Intent item) {
        // A null intent gives "null"; otherwise the intent's own text is followed by its extras,
        // expanded by bundleToString.
        return item == null ? "null" : item.toString() + " extras=" + bundleToString(item.getExtras());
    }

    public static String bundleToString(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(bundle.toString())
                .append(':');
        // Each key gets its own line with the value's class name, the key and the value. A null
        // value has no class, so it is marked with an ERROR line instead.
        for (String key: bundle.keySet()) {
            Object val = bundle.get(key);
            if (val == null)
                sb.append(String.format(App.locale, "\n  ERROR: key:'%s' val:null", key));
            else {
                sb.append(String.format(
                    App.locale,
                    "\n  class:'%s' key:'%s' val:'%s'",
                    val.getClass().getName(), key,  val
                ));
            }
        }
        return sb.toString();
    }
}
