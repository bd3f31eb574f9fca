/*
 * One lazily created instance. updateStatus only overwrites lastAppId, so only the latest appid is
 * kept, and the field is null before the first call.
 */
package app.stream.status;

/**
 * Notes which stream app last changed its download status.
 */
public class StreamStatusManager {
    private static StreamStatusManager instance;
    public String lastAppId;

    public static synchronized StreamStatusManager getInstance() {
        if (instance == null) {
            instance = new StreamStatusManager();
        }
        return instance;
    }

    public void updateStatus(String appid) {
        lastAppId = appid;
    }
}
