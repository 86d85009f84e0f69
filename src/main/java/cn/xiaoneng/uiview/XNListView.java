/*
 * ListView that tracks its own scroll state. init installs an inner scroll listener once; it sets
 * scrolling for any state other than idle and forwards each event to the listener given from
 * outside.
 */
package cn.xiaoneng.uiview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * 聊天列表; isScrolling() 在手指拖动或惯性滑动时为 true (长按复制时用来区分滑动)
 */
public class XNListView extends ListView {

    private boolean scrolling;
    private OnScrollListener outerListener;

    public XNListView(Context context) {
        super(context);
        init();
    }

    public XNListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Calls super because the overridden setOnScrollListener only stores the outer listener;
        // calling the override would drop the tracking listener.
        super.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                scrolling = scrollState != SCROLL_STATE_IDLE;
                if (outerListener != null) {
                    outerListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (outerListener != null) {
                    outerListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    /**
     * 外部的监听器, 由内部的监听器转发
     */
    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // The inner listener stays in place. Passing null only stops forwarding, and tracking
        // continues.
        outerListener = l;
    }

    public boolean isScrolling() {
        return scrolling;
    }
}
