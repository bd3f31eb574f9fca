package io.dcloud.common.util;

/**
 * Stand-in for the host runtime's JSUtil: the status of a callback.
 */
public class JSUtil {
    public static final int OK = 1;
    public static final int ERROR = 2;
}
