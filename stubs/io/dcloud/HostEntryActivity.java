/*
 * Shows only an empty FrameLayout.
 */
package io.dcloud;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * Stand-in for the host runtime's entry activity (the launcher): a plain activity with an empty
 * content view.
 */
public class HostEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
    }
}
