package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for the support library's AppCompatActivity: a plain Activity (the real one comes only
 * as AARs that need their own themes and resources).
 */
public class AppCompatActivity extends Activity {
}
