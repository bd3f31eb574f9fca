/*
 * Shows only an empty FrameLayout and never reads the intent's appid.
 */
package io.dcloud.appstream;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * Stand-in for the host runtime's stream app activity, which a desktop shortcut starts with the
 * appid in its intent: a plain activity with an empty content view.
 */
public class StreamAppListFakeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
    }
}
