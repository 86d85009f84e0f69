/*
 * ViewPager whose touch paging can be switched off. When mScroll is false, both touch hooks return
 * false before ViewPager sees the event, so swipes neither change the page nor get taken from
 * children. setCurrentItem still works.
 */
package cn.xiaoneng.uiview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 可禁止手势滑动的ViewPager, setCurrentItem不受影响
 */
public class NoScrollViewPager extends ViewPager {

    private boolean mScroll = true;

    public NoScrollViewPager(Context context) {
        super(context);
    }

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param scrollable false时忽略滑动手势
     */
    public void setScroll(boolean scrollable) {
        mScroll = scrollable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mScroll && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false here leaves the touch to child views while paging is off.
        return mScroll && super.onInterceptTouchEvent(ev);
    }
}
