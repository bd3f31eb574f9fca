package io.dcloud.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host runtime's TestUtil: named timing points and the error records of a run.
 */
public class TestUtil {
    public static final String STREAM_APP_POINT = "stream_app";

    public static class DCErrorInfo {
        public final int code;
        public final int type;

        public DCErrorInfo(int code, int type) {
            this.code = code;
            this.type = type;
        }
    }

    public static class PointTime {
        public static final List<DCErrorInfo> errors = new ArrayList<DCErrorInfo>();
        private static final Map<String, PointTime> points = new HashMap<String, PointTime>();
        public final Map<Integer, Long> times = new HashMap<Integer, Long>();

        public static synchronized PointTime getPointTime(String name) {
            PointTime p = points.get(name);
            if (p == null) {
                p = new PointTime();
                points.put(name, p);
            }
            return p;
        }

        public static synchronized void addErrorInfo(DCErrorInfo info) {
            errors.add(info);
        }

        public synchronized void point(int step) {
            point(step, System.currentTimeMillis());
        }

        public synchronized void point(int step, long time) {
            times.put(step, time);
        }
    }

    public static class PointTimeExt {
        public static final Map<String, List<Long>> points = new HashMap<String, List<Long>>();

        public static synchronized void point(String name) {
            List<Long> list = points.get(name);
            if (list == null) {
                list = new ArrayList<Long>();
                points.put(name, list);
            }
            list.add(System.currentTimeMillis());
        }
    }
}
