/*
 * ViewPager subclass that only forwards the two standard constructors and adds no behavior of its
 * own.
 */
package cn.xiaoneng.uiview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 加号功能面板的ViewPager
 */
public class MyViewPager extends ViewPager {

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
