/*
 * Serves a fixed list of fragments to a ViewPager by position. The list is kept as given, so its
 * order sets the page order and its size the page count.
 */
package cn.xiaoneng.chatoperator.voice;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * 语音面板的页面适配器(语音消息 / 语音识别)
 */
public class VoicePagerAdapter extends FragmentPagerAdapter {

    private final ArrayList<Fragment> mFragments;

    public VoicePagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
}
