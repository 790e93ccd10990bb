package app.util;

import android.util.Log;

/**
 * Log helpers whose tag may be any object: a String is used as is, otherwise the simple name of
 * the class (or of the object's class).
 */
public class Logger {

    public static void logDebug(Object tag, String message) {
        Log.d(tagOf(tag), String.valueOf(message));
    }

    public static void logError(Object tag, String message) {
        Log.e(tagOf(tag), String.valueOf(message));
    }

    public static void logException(Object tag, Exception e) {
        Log.e(tagOf(tag), String.valueOf(e), e);
    }

    private static String tagOf(Object tag) {
        if (tag instanceof String) {
            return (String) tag;
        }
        Class<?> c = tag instanceof Class ? (Class<?>) tag : tag.getClass();
        // Anonymous classes have an empty simple name.
        return c.getSimpleName().isEmpty() ? c.getName() : c.getSimpleName();
    }
}
