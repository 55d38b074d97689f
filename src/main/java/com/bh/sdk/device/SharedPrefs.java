/*
 * Stores and reads string values in the private "local_data" preferences file; writes go through
 * EditorApplier, which prefers the asynchronous apply and falls back to the synchronous commit.
 */
package com.bh.sdk.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class SharedPrefs {
    /**
     * A null value is ignored, so the key keeps its previous value; any other object is stored as
     * its toString.
     */
    public static void saveLocal(Context context, String key, Object value) {
        if (value != null) {
            SharedPreferences.Editor edit = context.getSharedPreferences("local_data", Context.MODE_PRIVATE).edit();
            if (value instanceof String) {
                edit.putString(key, (String) value);
            } else edit.putString(key, value.toString());
            EditorApplier.applyEditor(edit);
        }
    }

    public static String getLocal(Context context, String key, String defaultValue) {
        return context.getSharedPreferences("local_data", Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    static final class EditorApplier {
        private static final Method applyMethod;

        /**
         * Looks up Editor.apply reflectively once, from the static initializer, and caches null
         * when the method is absent.
         */
        private static Method findApplyMethod() {
            Method result;
            try {
                result = SharedPreferences.Editor.class.getMethod("apply");
            } catch (NoSuchMethodException unused) {
                result = null;
            }
            return result;
        }

        static {
            applyMethod = findApplyMethod();
        }

        public static void applyEditor(SharedPreferences.Editor editor) {
            try {
                if (applyMethod != null) {
                    applyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException unused) {
            }
            // Reached when apply is unavailable or its reflective call throws; commit writes
            // synchronously on the calling thread.
            editor.commit();
        }
    }

}
