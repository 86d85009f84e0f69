/*
 * Hosts the voice panel, a pager with up to two pages: a voice-message page and a
 * speech-recognition page. Each page is added only when its global switch is on, and the
 * recognition page also needs SttProxy.kernal() to be non-null. Two tab labels above the pager
 * switch pages on click and change colour when a page is selected; they are shown only when both
 * pages exist. The pages call back through VoicePageScrollListener: startRecorder locks the pager
 * and hides the tabs, and stopRecorder unlocks it. Showing or hiding the panel is passed on to the
 * current page.
 */
package cn.xiaoneng.chatoperator.voice;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.xiaoneng.chatoperator.BaseChatExtensionFragment;
import cn.xiaoneng.chatoperator.voice.voicemessage.VoiceMessageFragment;
import cn.xiaoneng.chatoperator.voice.voicereco.VoiceRecoFragment;
import cn.xiaoneng.chatoperator.voice.wave.VoicePageScrollListener;
import cn.xiaoneng.stt.SttProxy;
import cn.xiaoneng.uiview.NoScrollViewPager;
import cn.xiaoneng.utils.base.GlobalUtilFactory;

import com.xiaoneng.xnchatui.R;

import java.util.ArrayList;

/**
 * Fragment:语音
 */
public class VoiceFragment extends BaseChatExtensionFragment implements VoicePageScrollListener,View.OnClickListener,ViewPager.OnPageChangeListener {
    private TextView voiceMessageTv;
    private TextView voiceRecoTv;
    private NoScrollViewPager voicePager;

    /**
     * Pages in pager order. Built once in initData and read by the adapter, the visibility
     * forwarder and the tab-visibility checks.
     */
    private ArrayList<Fragment> fragments;
    /**
     * 获取容器高度
     */
    @Override
    public int getContainerHeight() {
        return 240;
    }

    /**
     *  初始化参数
     */
    @Override
    protected void initCustomData(Bundle bundle) {

    }

    /**
     * 初始化布局
     */
    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.nt_fragment_voice, container, false);
        voicePager = (NoScrollViewPager)inflate.findViewById(R.id.nt_voice_pager);
        voiceMessageTv = (TextView) inflate.findViewById(R.id.nt_tv_voice_message);
        voiceRecoTv = (TextView) inflate.findViewById(R.id.nt_tv_voice_recognition);

        return inflate;
    }

    @Override
    protected void initData() {
        super.initData();

        // The message page is added before the recognition page, so with both enabled index 0 is
        // the message page and index 1 the recognition page, the positions onClick and
        // onPageSelected rely on. With only one enabled, that page is the only one and sits at
        // index 0.
        fragments = new ArrayList<>();
        VoiceMessageFragment voiceMessageFragment = new VoiceMessageFragment(this);
        VoiceRecoFragment voiceRecoFragment = new VoiceRecoFragment(this);

        // 是否支持语音消息
        boolean enableVoiceInfo  = GlobalUtilFactory.getGlobalUtil().enable_voiceInfo != 0;
        if(enableVoiceInfo){
            fragments.add(voiceMessageFragment);
            voiceMessageFragment.setChatArguments(1, mControlHandler, mEditTextToControl);
        }

        // 是否支持语音识别
        boolean enableVoiceReco = GlobalUtilFactory.getGlobalUtil().enable_voice_recognition != 0 && SttProxy.kernal() != null;
        if(enableVoiceReco){
            voiceRecoFragment.setChatArguments(1, mControlHandler, mEditTextToControl);
            fragments.add(voiceRecoFragment);
        }


        VoicePagerAdapter voicePagerAdapter = new VoicePagerAdapter(getChildFragmentManager(), fragments);
        voicePager.setAdapter(voicePagerAdapter);
        // A limit equal to the page count keeps every page created and attached while another page
        // is shown.
        voicePager.setOffscreenPageLimit(fragments.size());

        // The tabs appear only when both pages were added. With a single page both stay INVISIBLE,
        // which keeps their layout space.
        voiceMessageTv.setVisibility(enableVoiceInfo && fragments.size() > 1?View.VISIBLE:View.INVISIBLE);
        voiceRecoTv.setVisibility(enableVoiceReco && fragments.size()>1?View.VISIBLE:View.INVISIBLE);

        // 默认选中语音消息
        selectVoiceMessagTv();
    }

    /**
     * 面板的显示与隐藏交给正在显示的页面. 页面在面板第一次显示后的布局中才建好, 所以布局之后再交给它
     */
    @Override
    public void onVisiabilityChanged(final boolean visiable) {
        voicePager.post(new Runnable() {
            @Override
            public void run() {
                int current = voicePager.getCurrentItem();
                // The bounds check covers an empty page list, and the null-view check skips a page
                // whose view is not built yet. The cast assumes each page is a
                // BaseChatExtensionFragment, as VoiceMessageFragment is.
                if (current < fragments.size() && fragments.get(current).getView() != null) {
                    ((BaseChatExtensionFragment) fragments.get(current)).onVisiabilityChanged(visiable);
                }
            }
        });
    }

    @Override
    public void startRecorder() {
        // A page calls this when recording begins; it locks swiping and hides the tabs so the page
        // cannot change during the recording.
        setPagerScroll(false);
    }

    @Override
    public void stopRecorder() {
        setPagerScroll(true);
    }


    /**
     * 设置ViewPager是可滑动的,录音的时候禁止滑动
     */
    private void setPagerScroll(boolean scrollable){
        if(voicePager!=null){
            voicePager.setScroll(scrollable);
        }
        // There are two pages only when both switches are on, so using size > 1 here matches the
        // visibility rule in initData.
        voiceMessageTv.setVisibility(scrollable && fragments.size() > 1? View.VISIBLE:View.INVISIBLE);
        voiceRecoTv.setVisibility(scrollable && fragments.size() > 1? View.VISIBLE:View.INVISIBLE);
    }
    @Override
    protected void initListener() {
        voiceMessageTv.setOnClickListener(this);
        voiceRecoTv.setOnClickListener(this);

        voicePager.addOnPageChangeListener(this);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // A click moves the pager and sets the colours at once. If the page actually changes,
        // onPageSelected also fires and sets the same colours again.
        if (id == R.id.nt_tv_voice_message) {
            voicePager.setCurrentItem(0);
            selectVoiceMessagTv();
        } else if (id == R.id.nt_tv_voice_recognition) {
            voicePager.setCurrentItem(1);
            selectRecodeTv();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the tab colours in step with swipes; any position other than 0 or 1 leaves the
        // colours unchanged.
        switch (position) {
            case 0:
                selectVoiceMessagTv();
                break;
            case 1:
                selectRecodeTv();
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    /**
     * 选中语音识别tab
     */
    private void selectRecodeTv(){
        voiceRecoTv.setTextColor(getResources().getColor(R.color.xn_sdk_voice_select_tv_color));
        voiceMessageTv.setTextColor(getResources().getColor(R.color.xn_black));
    }

    /**
     * 选中语音消息tab
     */
    private void selectVoiceMessagTv(){
        voiceMessageTv.setTextColor(getResources().getColor(R.color.xn_sdk_voice_select_tv_color));
        voiceRecoTv.setTextColor(getResources().getColor(R.color.xn_black));
    }

}
