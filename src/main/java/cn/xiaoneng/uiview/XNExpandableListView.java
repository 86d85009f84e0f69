/*
 * ExpandableListView subclass with only the two attribute-set constructors, so it is made by
 * layout inflation; there is no constructor that takes just a Context.
 */
package cn.xiaoneng.uiview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * 会话总结页的两级列表
 */
public class XNExpandableListView extends ExpandableListView {

    public XNExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XNExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
