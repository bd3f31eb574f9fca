/*
 * Checks KeyboardAdjuster, which on each global layout sets the content view's layout height to
 * the visible window height, as when a keyboard opens, and returns it to MATCH_PARENT when the
 * full height is visible again. Content reports a visible frame the test chooses, and layout sets
 * that height and runs the main looper so the layout pass finishes. KeyboardAdjuster keeps one
 * static instance bound to an activity: setUp clears it, and release frees it for the next
 * activity.
 */
package app.layout;

import static android.os.Looper.getMainLooper;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.WindowManager;
import android.widget.FrameLayout;

import io.dcloud.HostEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyboardAdjusterTest {
    /** Content whose visible window frame the test sets, as the keyboard would. */
    static class Content extends FrameLayout {
        int visible;

        Content(Context c) {
            super(c);
        }

        @Override
        public void getWindowVisibleDisplayFrame(Rect r) {
            // The reported frame is 100 wide and visible tall, measured from the top.
            r.set(0, 0, 100, visible);
        }
    }

    Activity activity = Robolectric.buildActivity(HostEntryActivity.class).setup().get();
    Content content = new Content(activity);
    int root;

    @Before
    public void setUp() {
        // The static instance is cleared so each test's adjuster binds to that test's own
        // activity.
        KeyboardAdjuster.instance = null;
        activity.setContentView(content);
        layout(0);
        // root is measured before any adjuster exists, so it is the full content height the tests
        // compare against.
        root = activity.findViewById(android.R.id.content).getHeight();
    }

    void layout(int visible) {
        content.visible = visible;
        content.requestLayout();
        shadowOf(getMainLooper()).idle();
    }

    int height() {
        return content.getLayoutParams().height;
    }

    @Test
    public void contentFollowsKeyboard() {
        KeyboardAdjuster.getInstance(activity);
        layout(root / 2);
        // With half of root visible, both the requested height and the laid-out height are root /
        // 2.
        assertEquals(root / 2, height());
        assertEquals(root / 2, content.getHeight());
    }

    @Test
    public void restoreWaitsForPassAndSameHeightDoesNothing() {
        KeyboardAdjuster.getInstance(activity);
        layout(root / 2);
        content.getLayoutParams().height = 7;
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        // The height is forced to 7; a layout pass with the same visible height leaves it
        // unchanged.
        assertEquals(7, height());
        content.visible = root;
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(root, height());
        shadowOf(getMainLooper()).idle();
        // When the visible height equals root, height is first set to root and becomes
        // MATCH_PARENT only after the looper runs the posted step.
        assertEquals(MATCH_PARENT, height());
    }

    @Test
    public void immersiveAddsStatusBar() {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        KeyboardAdjuster k = KeyboardAdjuster.getInstance(activity);
        layout(root / 2);
        assertTrue(k.statusBarHeight > 0);
        // With a translucent status bar, the height is the visible height plus statusBarHeight,
        // here root / 2 + statusBarHeight.
        assertEquals(root / 2 + k.statusBarHeight, height());
    }

    @Test
    public void releaseLetsNextActivityIn() {
        KeyboardAdjuster k = KeyboardAdjuster.getInstance(activity);
        Activity other = Robolectric.buildActivity(HostEntryActivity.class).setup().get();
        // While the first activity holds it, getInstance for another activity returns the same
        // instance; after release it returns one bound to other.
        assertSame(k, KeyboardAdjuster.getInstance(other));
        k.release();
        assertSame(other, KeyboardAdjuster.getInstance(other).activity);
    }
}
