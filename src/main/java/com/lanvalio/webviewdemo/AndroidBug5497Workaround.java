/*
 * Keeps a full-screen activity's content above the soft keyboard. A global-layout listener on the
 * content view reads the window's visible frame after every layout pass. When the frame's bottom
 * edge has moved, that edge becomes the content's height and a new layout is requested.
 */
package com.lanvalio.webviewdemo;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * 全屏Activity弹出软键盘时内容不会自动调整大小：每次布局变化时把内容高度设为窗口可见区域的高度
 */
public class AndroidBug5497Workaround {

    private final View mContent;
    /**
     * Last height applied; because it starts at 0, the first layout pass always sets a height.
     */
    private int usableHeightPrevious;

    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        mContent = activity.findViewById(android.R.id.content);
        mContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeContent();
            }
        });
    }

    private void possiblyResizeContent() {
        Rect visible = new Rect();
        mContent.getWindowVisibleDisplayFrame(visible);
        int usableHeight = visible.bottom;
        // Without this check, each requestLayout would set off another global layout and another
        // resize.
        if (usableHeight != usableHeightPrevious) {
            ViewGroup.LayoutParams params = mContent.getLayoutParams();
            params.height = usableHeight;
            mContent.requestLayout();
            usableHeightPrevious = usableHeight;
        }
    }
}
