package io.dcloud.common.constant;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host runtime's StringConst: the backup-host table, a setting that maps a host
 * (host or host:port) to the one tried when it fails.
 */
public class StringConst {
    public static final Map<String, String> BACKUP_HOSTS = new HashMap<String, String>();

    private static String authority(String url) {
        try {
            return new URI(url).getRawAuthority();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean canChangeHost(String url) {
        String authority = authority(url);
        return authority != null && BACKUP_HOSTS.containsKey(authority);
    }

    public static String changeHost(String url) {
        String authority = authority(url);
        if (authority == null || !BACKUP_HOSTS.containsKey(authority)) {
            return url;
        }
        return url.replaceFirst("//" + java.util.regex.Pattern.quote(authority), "//" + BACKUP_HOSTS.get(authority));
    }
}
