/*
 * Fragment that shows the chat's extra function buttons in a pager of grids. initFuncs copies the
 * function list registered on NewFunctionCallBack, keeps only entries whose plusFunctionType is 1,
 * and puts them all into one page. initData then turns each page into a four-column GridView, adds
 * dot indicators only when there is more than one page, and hands the grids to the view pager.
 * mFuncData, mFuncPageList and mFuncAdapterList are filled in that order and share the same page
 * index. Tapping a button passes its functionName to NewFunctionCallBack together with the hosting
 * activity.
 */
package cn.xiaoneng.chatoperator;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.xiaoneng.funcplus.FunctionPlusAdapter;
import cn.xiaoneng.funcplus.FunctionSettingsBody;
import cn.xiaoneng.funcplus.NewFunctionCallBack;
import cn.xiaoneng.funcplus.ViewPagerAdapter;
import cn.xiaoneng.uiview.MyViewPager;
import cn.xiaoneng.utils.common.ToastUtils;

import com.xiaoneng.xnchatui.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FuncFragment extends BaseChatExtensionFragment {
    private MyViewPager mVpFunc;
    private LinearLayout mPageIndicator;
    /**
     * Replaced by initFuncs. It is a CopyOnWriteArrayList so that entries can be removed while the
     * list is being iterated.
     */
    public List<FunctionSettingsBody> mFuncList = new CopyOnWriteArrayList<>();

    private List<List<FunctionSettingsBody>> mFuncData;              //功能页面的功能数据集合
    private List<FunctionPlusAdapter> mFuncAdapterList;             //功能页面的适配器集合
    private List<View> mFuncPageList;                               //功能页面集合
    /**
     * Read by the item click listener to choose the page adapter. Nothing in this class changes it
     * from 0.
     */
    private int mCurrentPageIndex;                                  //当前页下标
    /**
     * Set by initFuncs to 8, which is the 4 columns times 2 rows.
     */
    private int mSinglePageFuncNum;                                 //单页最多按钮数
    private int mColumnsNum;                                        //每行个数
    private ToastUtils mToast;

    public FuncFragment() {
    }

    @Override
    public int getContainerHeight() {
        return 210;
    }

    @Override
    protected void initCustomData(Bundle bundle) {
        mToast = new ToastUtils();
        initFuncs();
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.nt_chat_operator_fragment_func, container, false);
        mVpFunc = (MyViewPager) root.findViewById(R.id.vp_contains);
        mPageIndicator = (LinearLayout) root.findViewById(R.id.iv_image);
        return root;
    }

    @Override
    protected void initListener() {
    }

    @Override
    protected void initData() {
        initFuncData();
        //初始化圆点指示器
        initIndicator();
        initFuncPager();
    }

    @Override
    public void onVisiabilityChanged(boolean visible) {
        // Pages exist only after initFuncData has run, so any earlier call is ignored.
        if (mFuncPageList==null){
            return;
        }
        for (View v :mFuncPageList){
            // Each page is a GridView backed by a BaseAdapter, and notifying it makes the buttons
            // re-render when the panel's visibility changes. A failed cast is logged, and the
            // remaining pages are still refreshed.
            try {
                GridView bindGridView = (GridView) v;
                BaseAdapter adapter = (BaseAdapter) bindGridView.getAdapter();
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void recycle() {

    }

    /**
     * 初始化功能按钮列表
     */
    private void initFuncs() {
        try {
            List<FunctionSettingsBody> functionList = NewFunctionCallBack.getInstance().functionList;
            // With no registered functions, mFuncData stays null and initFuncData builds no pages.
            if (functionList == null) {
                return;
            }
            // Filtering runs on this copy, so the list held by NewFunctionCallBack is not touched.
            mFuncList = new CopyOnWriteArrayList<>(functionList);
            mColumnsNum = 4;
            mSinglePageFuncNum = 4 * 2;

            int pageNum = mFuncList.size() / mSinglePageFuncNum;
            if (mFuncList.size() % mSinglePageFuncNum != 0) {
                pageNum++;
            }
            // The iterator walks a snapshot taken before the loop, so remove does not disturb it.
            // For example, types [1, 2, 1] leave two entries.
            for (FunctionSettingsBody body : mFuncList){
                if (body.plusFunctionType != 1) {
                    mFuncList.remove(body);
                }
            }
            //初始化功能数据，所有功能放在一页
            mFuncData = new ArrayList<>();

            // Exactly one page is built, so the indicator, which needs more than one page, stays
            // empty with this data.
            mFuncData.add(mFuncList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 为每组功能数据创建一个GridView页面
     */
    public void initFuncData() {
        try {
            mFuncPageList = new ArrayList<>();
            mFuncAdapterList = new ArrayList<>();
            // Both lists are created before the null check, so later code sees empty lists rather
            // than null.
            if (mFuncData == null) {
                return;
            }
            for (int i = 0; i < mFuncData.size(); i++) {
                GridView gridView = new GridView(mContext);
                FunctionPlusAdapter mFuncAdapter = new FunctionPlusAdapter(mContext, mFuncData.get(i));
                gridView.setAdapter(mFuncAdapter);
                gridView.requestFocus();
                mFuncAdapterList.add(mFuncAdapter);
                gridView.setOnItemClickListener(functionOnItemClickListener);
                gridView.setNumColumns(mColumnsNum);
                gridView.setHorizontalSpacing(0);
                gridView.setVerticalSpacing(0);
                gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
                gridView.setCacheColorHint(0);
                gridView.setPadding(1, 0, 1, 1);
                gridView.setVerticalScrollBarEnabled(false);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                gridView.setLayoutParams(params);
                gridView.setGravity(Gravity.TOP);
                mFuncPageList.add(gridView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 功能条目单击事件
     */
    AdapterView.OnItemClickListener functionOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The item is looked up by grid position in the adapter of the current page.
            // Exceptions are swallowed, so a bad index or a missing callback does not crash the
            // tap.
            try {
                // 点击功能按钮
                FunctionSettingsBody functionBody = (FunctionSettingsBody) mFuncAdapterList
                        .get(mCurrentPageIndex).getItem(position);
                NewFunctionCallBack.getInstance().xiaonengCallBack(getActivity(),functionBody.functionName);
            } catch (Exception e) {
            }
        }
    };

    /**
     * 初始化圆点指示器
     */
    private void initIndicator() {
        // The strip is cleared first so that repeated calls do not duplicate dots. Each dot is
        // 12x12 px with 12 px side margins and gets its image only when updateIndicatorByPosition
        // runs.
        if (mFuncPageList != null && mFuncPageList.size() > 1) {
            // 移除所有指示器
            mPageIndicator.removeAllViews();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(12,12);
            params.leftMargin = 12;
            params.rightMargin = 12;
            // 每页添加一个指示器
            for (int i = 0; i < mFuncPageList.size(); i++) {
                ImageView indicator = new ImageView(mContext);
                mPageIndicator.addView(indicator, params);
            }
        }
    }

    /**
     * 初始化功能显示的viewpager
     */
    private void initFuncPager() {
        try {
            ViewPagerAdapter adapter = new ViewPagerAdapter(mFuncPageList);
            mVpFunc.setAdapter(adapter);
            // Keeps the dots in step with swipes, because each selected page highlights the dot at
            // the same index.
            mVpFunc.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    updateIndicatorByPosition(position);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新功能指示器
     */
    private void updateIndicatorByPosition(int index) {
        // 刷新指示器
        for (int i = 0; i < mPageIndicator.getChildCount(); i++) {
            ImageView indicatori = (ImageView) mPageIndicator.getChildAt(i);
            // Only the dot at the selected index gets the second image, and every other dot gets
            // the first.
            if (i == index) {
                indicatori.setImageResource(R.drawable.nt_emoji_point_2);
            } else {
                indicatori.setImageResource(R.drawable.nt_emoji_point_1);
            }
        }
    }


    /**
     * Uses the ToastUtils created in initCustomData, so this must not run before that method.
     */
    private void showToast(int resId) {
        mToast.showToast(mContext, mContext.getResources().getString(resId));
    }
}
