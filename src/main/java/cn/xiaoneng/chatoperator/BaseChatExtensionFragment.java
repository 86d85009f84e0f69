/*
 * An abstract base for panels shown beside the chat input box. Subclasses supply the view and
 * optional hooks, and the base calls them in lifecycle order: initCustomData in onCreate, initView
 * plus height sizing in onCreateView, initListener in onViewCreated, and initData once the
 * activity exists and the fragment is visible to the user. It reaches its controller only through
 * the Handler given in setChatArguments, posting messages whose what codes come from
 * IChatOperatorEvent. The hidden flag is saved and reapplied through a fragment transaction when
 * the fragment is recreated, and the final onDestroy clears the shared references before recycle
 * runs.
 */
package cn.xiaoneng.chatoperator;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.xiaoneng.utils.NtLog;
import cn.xiaoneng.utils.common.XNUIUtils;

public abstract class BaseChatExtensionFragment extends Fragment implements IChatOperatorEvent {

    /**
     * Key under which isHidden is written in onSaveInstanceState and read back in
     * restoreHiddenStatus.
     */
    private static final String STATE_SAVE_IS_HIDDEN = "STATE_SAVE_IS_HIDDEN";

    /**
     * 用来控制输入框和扩展栏之间的控制
     */
    protected Handler mControlHandler;
    /**
     * 用来管理扩展栏内部的视图
     */
    protected View         mRootView;
    /**
     * 用于给子类提供使用的上下文对象
     */
    protected Context      mContext;
    /**
     * 用于控制输入框内容的一个实例
     */
    protected EditText     mEditTextToControl;
    /**
     * 保存Fragment创建时获得的arguments
     */
    protected Bundle       mBundle;
    /**
     * 这个在onActivityCreated之后就是true
     */
    protected boolean      mViewHasAttached    = false;
    /**
     * 是否需要刷新数据
     */
    protected boolean      mNeedRefreshData    = true;
    
    /**
     * 用户类型
     */
    protected static final int USER_TYPE_HUM = 100;
    protected static final int USER_TYPE_ROBOT = 200;
    /**
     * Stays USER_TYPE_HUM until setChatArguments overwrites it.
     */
    protected              int mUserType          = USER_TYPE_HUM;

    /**
     * 获取Fragment需要的容器高度
     */
    protected int getContainerHeight() {
        // The value is in dp; onCreateView converts it to pixels with dip2px, so 0 gives the root
        // view zero height.
        return 0;
    }

    /**
     * 初始化必备信息，比如从参数中取出动态传入进来的数据
     * @param bundle 传入到这个fragment的bundle参数
     */
    protected void initCustomData(Bundle bundle) { }

    /**
     * 初始化一部分View，比如要添加ViewPager中的子页面，
     * 这时就要在这里添加
     */
    protected abstract View initView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState);
    
    /**
     * 初始化一个监听器，比如ViewPager的页面切换监听器
     */
    protected void initListener() { }
    
    /**
     * 初始化数据，添加到页面上的数据等等
     */
    protected void initData() { }
    
    /**
     * 销毁一部分数据，比如ViewPager的Listener，adapter之类的
     */
    protected void recycle() { }

    /**
     * Arguments are stored before initCustomData so the hook can read them; this runs before
     * onCreateView, where mContext is first assigned.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBundle = getArguments();
        initCustomData(mBundle);
        restoreHiddenStatus(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = inflater.getContext();
        // initView must return a view that already carries layout params, as inflating with
        // attachToRoot false does; otherwise getLayoutParams returns null and the next lines
        // throw.
        mRootView = initView(inflater, container, savedInstanceState);
        ViewGroup.LayoutParams layoutParams = mRootView.getLayoutParams();
        layoutParams.height = XNUIUtils.dip2px(mContext, getContainerHeight());
        mRootView.setLayoutParams(layoutParams);
        return mRootView;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initListener();
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mViewHasAttached = true;
        // Falls back to the application context only if onCreateView did not assign one.
        mContext = mContext == null ? getActivity().getApplicationContext() : mContext;
        // Data loads only when the view exists and the fragment is visible; setUserVisibleHint
        // covers the case where visibility arrives later. needRefreshData is stored before
        // initData, so returning false makes the load one-shot.
        if (getUserVisibleHint() && mNeedRefreshData) {
            mNeedRefreshData = needRefreshData();
            initData();
        }
    }

    @Override public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // mViewHasAttached keeps an early visibility hint from calling initData before
        // onActivityCreated has run.
        if (isVisibleToUser && mViewHasAttached && mNeedRefreshData) {
            mNeedRefreshData = needRefreshData();
            initData();
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_SAVE_IS_HIDDEN, isHidden());
    }

    /**
     * Final, so subclasses clean up only in recycle. A null token removes every pending callback
     * and message on the handler, not just those this fragment posted.
     */
    @Override public final void onDestroy() {
        super.onDestroy();
        if (mControlHandler != null) {
            mControlHandler.removeCallbacksAndMessages(null);
        }
        mControlHandler = null;
        mEditTextToControl = null;
        recycle();
    }

    /**
     * 设置Fragment需要的数据，主要是输入框与和输入框关联的用户事件控制Handler
     */
    public final void setChatArguments(int userType, Handler handler, EditText editText) {
        // Until this is called mControlHandler is null and every send from sendInfoToController is
        // silently dropped.
        mUserType = userType;
        mControlHandler = handler;
        mEditTextToControl = editText;
    }

    /**
     * 请求设置一个高度给View
     */
    public void requestDefaultContainerHeight() {
        // Re-sends the subclass's own getContainerHeight value through the same UPDATE_HIGHT
        // message.
        requestContainerHeight(getContainerHeight());
    }
    
    /**
     * 控制可见性改变回调
     */
    public void onVisiabilityChanged(boolean visiable) {
    }
    
    /**
     * 恢复隐藏状态
     */
    private void restoreHiddenStatus(Bundle savedInstanceState) {
        // Null on first creation, so nothing is done; on recreation the saved flag is applied as a
        // hide or show in a new transaction.
        if (null != savedInstanceState) {
            boolean isSupportHidden = savedInstanceState.getBoolean(STATE_SAVE_IS_HIDDEN);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            if (isSupportHidden) {
                ft.hide(this);
            } else {
                ft.show(this);
            }
            ft.commit();
        }
    }

    /**
     * 用于发送信息给控制类，以后针对这个输入框的控制就可以使用该方法，并且在控制类
     * 中处理event
     * @param event 将要给控制类使用的事件
     */
    protected final void sendInfoToController(int event, int info1, int info2, Object info3) {
        // Message.obtain binds the message to this handler with what, arg1, arg2 and obj in that
        // order; without a handler the event is dropped.
        if (mControlHandler != null) {
            NtLog.i_logic("ChatOperator", "SendInfoToController --- what : " + event + ", arg1 : " + info1 + ", arg2 : " + info2 + ", obj : " + info3);
            mControlHandler.sendMessage(Message.obtain(mControlHandler,
                event, info1, info2, info3));
        }
    }

    /**
     * 这个方法是用于给控制类发送控制输入框布局的一个事件
     *
     * @param height 需要改变输入框容器的高度
     */
    protected final void requestContainerHeight(int height) {
        // UPDATE_HIGHT carries the height in arg1, HIDE hides, and INTERCEPT_STATUS_CHANGE sends
        // arg1 0 to intercept and 1 to release.
        sendInfoToController(UPDATE_HIGHT, height, 0, null);
    }

    /**
     * 请求把当前Fragment隐藏
     */
    protected final void requestHide() {
        // HIDE carries no payload, so both args are 0 and obj is null.
        sendInfoToController(HIDE, 0, 0, null);
    }
    
    /**
     * 拦截/放开事件
     */
    protected final void requestInterceptStatusChange(boolean intercept) {
        sendInfoToController(INTERCEPT_STATUS_CHANGE, 
            intercept ? 0 : 1, 
            0, null);
    }
    
    /**
     * 这个方法用于是否需要在onActivityCreated之后刷新一次数据
     * 刷新条件与onActivityCreated和setUserVisibleHint这两个方法差不多
     * 返回值会赋给mNeedRefreshData
     */
    protected boolean needRefreshData() {
        // The default true makes initData run again every time the fragment becomes visible;
        // returning false stops it after the first load.
        return true;
    }
}
