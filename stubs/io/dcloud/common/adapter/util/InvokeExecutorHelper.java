/*
 * Reads static fields and calls static methods by reflection. A missing class or field gives null
 * or 0, and invoke calls the first method that matches by name and argument count.
 */
package io.dcloud.common.adapter.util;

import java.lang.reflect.Method;

/**
 * Stand-in for the host runtime's InvokeExecutorHelper: reaches the stream download classes by
 * reflection, as the host does when they may be absent.
 */
public class InvokeExecutorHelper {
    public static class AppStreamUtils {
        public static final String CLASS = "io.dcloud.streamdownload.utils.AppStreamUtils";

        private static Object field(String name) {
            try {
                return Class.forName(CLASS).getField(name).get(null);
            } catch (Exception e) {
                return null;
            }
        }

        public static String getString(String name) {
            Object v = field(name);
            return v == null ? null : String.valueOf(v);
        }

        public static int getInt(String name) {
            Object v = field(name);
            return v instanceof Integer ? (Integer) v : 0;
        }

        /**
         * Calls the static method of that name whose parameter count matches; null when it fails.
         */
        public static Object invoke(String name, Object... args) {
            try {
                for (Method m : Class.forName(CLASS).getMethods()) {
                    if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                        return m.invoke(null, args);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
