/*
 * Drives the hold-to-talk voice-message page. Touch gestures from BtnVoiceTouchStatusDispatcher
 * start a recording on press, after a permission check, and end it on release: below the upward
 * limit it stops with isCancel false, above it with isCancel true. Moves only change the guide
 * text. VoiceRecorder reports start, stop, error and volume through RecordListener, and these
 * callbacks drive the button animation, the one-second timer text and the wave view. The host
 * VoicePageScrollListener is told on each start and stop so the surrounding pager locks and
 * unlocks.
 */
package cn.xiaoneng.chatoperator.voice.voicemessage;

import android.Manifest;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.xiaoneng.chatoperator.BaseChatExtensionFragment;
import cn.xiaoneng.chatoperator.voice.wave.ShellWaveView;
import cn.xiaoneng.chatoperator.voice.wave.VoicePageScrollListener;
import cn.xiaoneng.chatuicore.NSDKMsgUtils;
import cn.xiaoneng.utils.NtLog;
import cn.xiaoneng.utils.common.ToastUtils;
import cn.xiaoneng.utils.common.XNThemeManager;

import com.xiaoneng.xnchatui.R;

public class VoiceMessageFragment extends BaseChatExtensionFragment implements VoiceRecorder.RecordListener,
        BtnVoiceTouchStatusDispatcher.OnTouchStatusChangedListener {

    /**
     * Set only through the constructor; startRecord and stopRecord call it on every recording
     * start and stop.
     */
    private final VoicePageScrollListener voicePageScrollListener;
    /**
     * 按住说话
     */
    private ImageView                     mBtnTalk;
    private TextView mTvTime;
    private TextView mTvGuide;
    private ShellWaveView               mWv;
    private AnimationDrawable mAnim;
    /**
     * Last result of checkPermission, also cleared by onRecordError. A move while this is false
     * cancels the recording.
     */
    private boolean               mPermissionGranted;
    private VoiceRecorder mRecorder;

    /**
     * True while the one-second timer runs; startTiming checks it so the timer is never posted
     * twice.
     */
    private boolean mOnTiming;


    private int mSecond;

    /**
     * Bound to the main looper, so every runnable posted here, timer ticks and the UI work of the
     * record callbacks alike, runs on the UI thread.
     */
    private Handler mTimerHandler = new Handler(Looper.getMainLooper());


    /**
     * 定时任务
     */
    private Runnable mVoiceTimer = new Runnable()
                                 {
                                     @Override
                                     public void run()
                                     {
                                         // A tick that still runs after stopTiming finds the flag
                                         // false and does nothing.
                                         if (!mOnTiming) {
                                             return;
                                         }

                                         // The first tick runs as soon as it is posted and shows
                                         // 1. Each tick reposts itself one second later until
                                         // mSecond reaches 60; after that the display stays at 60
                                         // and no more ticks are posted.
                                         if (mSecond < 60) {
                                             updateTime(++mSecond);
                                             mTimerHandler.postDelayed(this, 1000);
                                         }




                                     }
                                 };




    public VoiceMessageFragment(VoicePageScrollListener voicePageScrollListener) {
        this.voicePageScrollListener = voicePageScrollListener;
    }


    @Override
    public int getContainerHeight() {
        return 210;
    }

    @Override
    protected void initCustomData(Bundle data)
    {

    }

    @Override
    protected View initView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {


        View view = inflater.inflate(R.layout.nt_chat_operator_fragment_voice, container, false);

        mBtnTalk = (ImageView) view.findViewById(R.id.btn_talk);
        mTvTime = (TextView) view.findViewById(R.id.tv_voice_time);
        mTvGuide = (TextView) view.findViewById(R.id.tv_voice_guide);

        mWv = (ShellWaveView) view.findViewById(R.id.swv);


        return view;
    }

    @Override
    protected void initListener()
    {

    }

    @Override
    protected void initData()
    {

        // Permissions are checked before the button is wired, so mPermissionGranted has a value
        // before the first touch. The recorder is created last; the touch path first uses it on a
        // press.
        checkPermission();

        initBtnVoice();


        initAnim();

        mTvGuide.setText(R.string.xn_sdk_presstalk);

        mRecorder = new VoiceRecorder(mContext, this);
    }



    @Override
    public void onVisiabilityChanged(boolean visiable) {
        // Showing the page rebuilds the animation and resets the button to its idle image; hiding
        // it cancels any recording and unlocks the pager.
        if (visiable) {
            initAnim();
            showAnim(false);
        } else {
            stopRecord(true);
        }
    }

    @Override
    protected void recycle()
    {
        // After this mRecorder is null, which stopRecord checks for.
        mRecorder.destory();
        mRecorder = null;
    }

    @Override
    public void onRecordStart()
    {



        // Marks the current conversation as in a voice touch before the UI work is queued;
        // onRecordStop clears the mark after queuing its own UI work.
        NSDKMsgUtils.getInstance().getCurrenctConversationManager().isTouchVoice = true;
        requestInterceptStatusChange(true);
        // UI changes are posted to the main-looper handler so they run on the UI thread, whichever
        // thread reports the start.
        mTimerHandler.post(new Runnable()
                           {
                               @Override
                               public void run()
                               {
                                   NtLog.i_logic("Record","Record start");
                                   mTvGuide.setText(R.string.xn_sdk_loosestop);


                                   showAnim(true);

                                   startTiming();


                               }
                           });


    }

    @Override
    public void onRecordStop()
    {


        requestInterceptStatusChange(false);
        mTimerHandler.post(new Runnable()
                           {
                                   @Override
                                   public void run()
                                   {
                                       NtLog.i_logic("Record","Record stop");
                                       mTvGuide.setText(R.string.xn_sdk_presstalk);
                                       showAnim(false);


                                       stopTiming();

                                       // Feeds a level of zero so the wave view drops back to
                                       // rest.
                                       onVolumeChange(0);
                                   }

                           }
                );
        NSDKMsgUtils.getInstance().getCurrenctConversationManager().isTouchVoice = false;
    }

    @Override
    public void onRecordError()
    {
        requestInterceptStatusChange(false);
        // A recorder error is handled as a permission problem: the flag is cleared, so the next
        // move cancels, and the no-permission toast is shown.
        mPermissionGranted = false;
        showPermissionDeniedToast();

    }

    @Override
    public void onVolumeChange(int volume)
    {

        // Only levels from 0 to 199 reach the wave view; all others are dropped.
        if (mWv != null && volume>=0 && volume < 200) {

            mWv.input(volume);
        }


    }

    @Override
    public void onMaliciousContinualTouch()
    {

        showMediateToast();
    }

    @Override
    public void onFirstPress(final MotionEvent event)
    {

        judgeStartRecordByPermission();


    }

    @Override
    public void onTouchBelowUpwardLimit(MotionEvent event)
    {
        // With no permission or no live recording (the start failed, or the recorder already
        // stopped), a move cancels and unlocks the pager instead of changing the guide text.
        if (!mPermissionGranted || !mRecorder.isRecording()) {
            stopRecord(true);
            return;
        }
        mTvGuide.setText(R.string.xn_fingerslip_totalk);
    }

    @Override
    public void onTouchAboveUpwardLimit(MotionEvent event)
    {
        if (!mPermissionGranted || !mRecorder.isRecording()) {
            stopRecord(true);
            return;
        }
        mTvGuide.setText(R.string.xn_releasetotalk);
    }

    @Override
    public void onReleaseBelowUpwardLimit(MotionEvent event)
    {
        stopRecord(false);
    }

    @Override
    public void onReleaseAboveUpwardLimit(MotionEvent event)
    {
        stopRecord(true);
    }


    private void initAnim()
    {
        // Builds a new looping animation of three frames at 500 ms each from the current theme's
        // drawables.
        mAnim = new AnimationDrawable();
        mAnim.addFrame(XNThemeManager.getDrawable(R.drawable.nt_voice_btn_talking1), 500);
        mAnim.addFrame(XNThemeManager.getDrawable(R.drawable.nt_voice_btn_talking2), 500);
        mAnim.addFrame(XNThemeManager.getDrawable(R.drawable.nt_voice_btn_talking3), 500);
        mAnim.setOneShot(false);
    }


    /**
     * 检查权限
     */
    private boolean checkPermission()
    {
        String[] permissions = new String[]{
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // A return code of 0 sets the flag. A code of 2 or more clears it and shows the
        // no-permission toast. Any other value clears it without a toast.
        int ret = PermissionUtil.checkPermission(getActivity(), permissions);
        if (ret == 0) {
            mPermissionGranted = true;
        } else if (ret >= 2) {
            showPermissionDeniedToast();
            mPermissionGranted = false;
        } else {
            mPermissionGranted = false;
        }
        return mPermissionGranted;
    }

    /**
     * 初始化按钮语音
     */
    private void initBtnVoice()
    {

        // The dispatcher registers itself on the button in its constructor, and the button holds
        // the only reference to it.
        new BtnVoiceTouchStatusDispatcher(mBtnTalk, this);
    }

    /**
     * Toast提示无权限
     */
    private void showPermissionDeniedToast()
    {

        ToastUtils.getInstance().showToast(mContext, R.string.xn_toast_authority);
    }

    /**
     * Toast提示不要恶意连点
     */
    private void showMediateToast()
    {

        ToastUtils.getInstance().showToast(mContext, R.string.xn_toast_mediate);
    }

    /**
     * 通过权限判断录音开始
     */
    private void judgeStartRecordByPermission()
    {

        // Permission is checked again on every press, so a grant made after the page opened takes
        // effect on the next press.
        if (checkPermission()) {
            startRecord();
        }
    }

    private void startRecord() {
        mRecorder.startRecord();
        voicePageScrollListener.startRecorder();
    }

    private void stopRecord(boolean isCancel) {
        // Stops the recorder only while it records, so repeated stops from release, visibility or
        // move do not stop it twice. The pager is unlocked on every stop, also when the recorder
        // failed to start or already stopped itself (time limit, incoming call).
        if (mRecorder != null && mRecorder.isRecording()) {
            mRecorder.stopRecord(isCancel);
        }
        voicePageScrollListener.stopRecorder();

    }



    /**
     * 显示动画
     */
    private void showAnim(boolean show)
    {

        if (show) {
            // Showing sets the looping animation as the button image and starts it. Hiding puts
            // back the first frame as a still image and stops the animation.
            mBtnTalk.setImageDrawable(mAnim);
        } else {
            mBtnTalk.setImageDrawable(XNThemeManager.getDrawable(R.drawable.nt_voice_btn_talking1));
        }

        toggleAnim(show);
    }

    /**
     * 切换动画
     */
    private void toggleAnim(boolean start)
    {
        if (mAnim != null) {
            if (start) {
                if (!mAnim.isRunning()) {
                    mAnim.start();
                }
            } else if (mAnim.isRunning()) {
                mAnim.stop();
            }
        }
    }

    /**
     * 开始计时
     */
    private synchronized void startTiming()
    {
        if (!mOnTiming) {
            mOnTiming = true;
            mTimerHandler.post(mVoiceTimer);
        }
    }

    /**
     * 停止计时
     */
    private synchronized void stopTiming()
    {
        // Removes every pending runnable on this handler, not only the timer tick, then resets the
        // count and clears the time text.
        mTimerHandler.removeCallbacksAndMessages(null);
        mOnTiming = false;
        mSecond = 0;
        mTvTime.setText("");
    }

    /**
     * 更新计时UI
     *
     * @param time 秒
     */

    private void updateTime(final int time)
    {
        // Example: 7 shows "0 : 07" and 42 shows "0 : 42".
        mTvTime.setText(time < 10 ? "0 : 0" + time : "0 : " + time);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Stops the button animation when the fragment leaves its activity.
        if (mAnim != null) {
            mAnim.stop();
        }
    }

}
