/*
 * Shrinks the activity's first content child when the window's visible frame drops by more than a
 * quarter of the content root's height, as when a soft keyboard opens, and otherwise restores it
 * to fill its parent. The constructor captures that child and its layout params, reads the status
 * bar height and registers a global-layout listener that runs adjustContentHeight on every layout
 * pass. One instance lives in a static field; release clears the activity, after which
 * adjustContentHeight returns early on each pass.
 */
package app.layout;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import io.dcloud.common.util.AppStatusBarManager;

public class KeyboardAdjuster {
    public Activity activity;
    public View contentView;
    public int statusBarHeight = 0;
    /**
     * Starts at 0, so the first layout pass always runs the adjustment.
     */
    public int lastVisibleHeight;
    public AppStatusBarManager statusBarManager;
    public ViewGroup.LayoutParams contentLayoutParams;
    public static KeyboardAdjuster instance;

    public KeyboardAdjuster(Activity activity){
        // The layout listener is registered on the content view's tree
        contentView = ((ViewGroup) getContentRoot(activity)).getChildAt(0);
        contentLayoutParams = contentView.getLayoutParams();
        statusBarManager = new AppStatusBarManager(activity);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjustContentHeight();
            }
        });
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        statusBarHeight = activity.getResources().getDimensionPixelSize(id);
        this.activity = activity;
    }

    /**
     * The activity argument is used only on first creation; later calls return the existing
     * instance.
     */
    public static KeyboardAdjuster getInstance(Activity activity){
        if(instance == null){
            instance = new KeyboardAdjuster(activity);
        }
        return instance;
    }

    public final View getContentRoot(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    public final int getVisibleHeight() {
        Rect rect = new Rect();
        contentView.getWindowVisibleDisplayFrame(rect);//获取屏幕的可视区域
        return rect.bottom - rect.top ;
    }

    public void release(){
        activity = null;
        statusBarManager = null;
        instance = null;
    }

    public final void adjustContentHeight() {
        if (contentView == null||activity == null) return;
        // A skipped pass also leaves lastVisibleHeight unchanged, so the next pass compares
        // against the older value.
        if(AppState.getInstance().shouldSkipAdjust()){
            return;
        }
        int visibleHeight = getVisibleHeight();
        if (visibleHeight == lastVisibleHeight) {
            return;
        }
        int contentRootHeight = getContentRoot(activity).getHeight();
        int heightDiff = contentRootHeight - visibleHeight; //键盘高度或者0
        // Example: root 2000 and visible 1200 give a difference of 800, above 500, so the view is
        // shrunk to 1200.
        if (heightDiff > (contentRootHeight / 4)) {   // 一般软键盘至少要占屏幕的四分之一
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                // In immersive mode the status bar height is added back, giving 1200 plus
                // statusBarHeight in the example.
                contentLayoutParams.height = contentRootHeight - heightDiff + (statusBarManager.isImmersive ? statusBarHeight : 0);
            }else{
                contentLayoutParams.height = contentRootHeight - heightDiff ;
            }

            contentView.setLayoutParams(contentLayoutParams);
        } else {
            // This value is not applied here; the posted task below replaces it with MATCH_PARENT
            // on a later message-loop turn.
            contentLayoutParams.height = contentRootHeight;
            contentView.post(new Runnable() {
                @Override
                public void run() {
                    if(contentLayoutParams != null){
                        contentLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        contentLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        if(contentLayoutParams instanceof FrameLayout.LayoutParams){
                            contentView.setLayoutParams(contentLayoutParams);
                        } else {
                            contentView.setLayoutParams((LinearLayout.LayoutParams) contentLayoutParams);
                        }

                    }

                }
            });

        }
        // Recorded only after a real change is handled.
        lastVisibleHeight = visibleHeight;
    }
}
