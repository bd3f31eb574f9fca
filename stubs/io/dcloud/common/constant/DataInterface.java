package io.dcloud.common.constant;

/**
 * Stand-in for the host runtime's DataInterface: the icon URL of an app, from a base URL setting.
 */
public class DataInterface {
    public static String sIconBaseUrl = "http://127.0.0.1/icons/";

    public static String getIconImageUrl(String appid, String width) {
        return sIconBaseUrl + appid + ".png?width=" + width;
    }
}
