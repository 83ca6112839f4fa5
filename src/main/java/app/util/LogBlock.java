/*
 * Prints sequences of values as columns through AppLog.printLog, after optional header lines. Each
 * item is right-aligned in a ten-column cell, and cells collect in one StringBuilder. When a line
 * holds maxPerLine + 1 items it is printed and the buffer emptied, and flush prints any partial
 * last line. maxPerLine is shared static state: logMap changes it for its own call and restores it
 * afterwards.
 */
package app.util;

import android.util.Log;

import androidx.annotation.NonNull;

import app.core.App;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Logs grouped data without its context
 */

public class LogBlock {
    /**
     * Holds the per-line count minus one, because appendItem prints when its zero-based counter
     * reaches this value; the default 9 gives ten items per line.
     */
    private static int maxPerLine = 9;
    private static String indent = "          ";

    private static void flush(int priority, StringBuilder buf, int counter) {
        // A zero counter means the last line was already printed by appendItem, so no empty line
        // is emitted.
        if (counter > 0) AppLog.printLog(priority, buf.toString());
    }

    private static int appendItem(int priority, StringBuilder buf, int inLineCounter, String item) {
        int itemLen = item.length(), iLen = indent.length();
        // Pads each item to ten columns with at least one space: an item of length 3 gets 7
        // spaces, and an item of 9 or more characters gets exactly one.
        buf.append(indent.substring(itemLen > iLen - 1 ? iLen - 1 : itemLen));// 10 columns
        buf.append(item);
        if (inLineCounter == maxPerLine) {
            AppLog.printLog(priority, buf.toString());
            buf.delete(0, buf.length());
            // Set to -1 so that the increment below returns 0 for the now empty buffer.
            inLineCounter = -1;
        }
        return ++inLineCounter;
    }

    public static void setMaxPerLine(int maxPerLine) {
        LogBlock.maxPerLine = maxPerLine - 1;
    }

    private static StringBuilder startBlock(int priority, @NonNull String ... header) {
        if (header.length > 0) {
            StringBuilder buf = new StringBuilder();
            for (String line : header) buf.append(line);
            AppLog.printLog(priority, buf.toString());
        }
        return new StringBuilder();
    }

    public static <K, V> void logMap(int priority, HashMap<K, V> map, @NonNull String ... header) {
        // Skip building the output when the priority is not logged
        if (!AppLog.isLoggable(priority)) return;
        List items = new LinkedList<K>();
        for (K key : map.keySet()) {
            items.add(key);
            // Keys and values alternate, and with two items per line each printed line is one key
            // followed by its value. Line order follows the map's iteration order.
            items.add(map.get(key));
        }
        int oldMaxPerLine = maxPerLine;
        setMaxPerLine(2);
        logAll(priority, items, header);
        maxPerLine = oldMaxPerLine;
    }

    public static <T> void logAll(int priority, Iterable<T> items, @NonNull String ... header) {
        // Skip building the output when the priority is not logged
        if (!AppLog.isLoggable(priority)) return;
        StringBuilder buf = startBlock(priority, header);
        int inLineCounter = 0;
        for (T value: items) inLineCounter = appendItem(priority, buf, inLineCounter, value.toString());
        flush(priority, buf, inLineCounter);
    }

    public static <T> void logFloats(int priority, float[] items, @NonNull String ... header) {
        // Skip building the output when the priority is not logged
        if (!AppLog.isLoggable(priority)) return;
        StringBuilder buf = startBlock(priority, header);
        int inLineCounter = 0;
        for (float value: items) inLineCounter = appendItem(priority, buf, inLineCounter, String.format(
                App.locale, "%.7f", value));
        flush(priority, buf, inLineCounter);
    }

    public static <T> void logAllDefault(Iterable<T> items, @NonNull String ... header) {
        logAll(Log.DEBUG, items, header);
    }

    public static <K, V> void logMapDefault(HashMap<K, V> map, @NonNull String ... header) {
        logMap(Log.DEBUG, map, header);
    }

}
