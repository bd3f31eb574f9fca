/*
 * One lazily created instance per process. skipAdjust is public, so writers set it directly and
 * readers call shouldSkipAdjust.
 */
package app.layout;

/**
 * App-wide state of the layout: while skipAdjust is set, the keyboard adjuster leaves the content
 * alone.
 */
public class AppState {
    private static AppState instance;
    public boolean skipAdjust = false;

    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    public boolean shouldSkipAdjust() {
        return skipAdjust;
    }
}
