/*
 * A zero-height placeholder panel: getContainerHeight returns 0, and initView returns a bare View
 * with 0×0 layout params and no data or listeners.
 */
package cn.xiaoneng.chatoperator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 空的占位Fragment
 */
public class EmptyFragment extends BaseChatExtensionFragment {
    @Override
    public int getContainerHeight() {
        return 0;
    }

    @Override protected void initCustomData(Bundle bundle) {

    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(mContext);
        // Params are set here because the base onCreateView reads getLayoutParams and would fail
        // on null.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(0, 0);
        view.setLayoutParams(layoutParams);
        return view;
    }

    @Override protected void initListener() { }

    @Override protected void initData() { }

    @Override
    protected void recycle() { }
}
