/*
 * Turns raw touch events on the talk button into gesture callbacks for a listener. It reports a
 * new press, a press that comes too soon after the previous gesture, and, for move, release and
 * cancel, whether the finger has slid up past a fixed distance from where it went down. The
 * constructor attaches the dispatcher as the button's touch listener. mStartY is set on press and
 * mEndY on every event; mLastPressMillis is set on every non-press event and drives the
 * repeat-press check.
 */
package cn.xiaoneng.chatoperator.voice.voicemessage;

import android.view.MotionEvent;
import android.view.View;

import cn.xiaoneng.utils.NtLog;

/**
 * Touch事件分发投递
 */
public class BtnVoiceTouchStatusDispatcher
        implements
        View.OnTouchListener {

    private OnTouchStatusChangedListener mListener;
    /**
     * Evaluates to 200 pixels of upward travel from the press point.
     */
    private static final int UPWARD_LIMIT_PX
            =
            (int) (100 * 2.0f + 0.5f);
    private static final int MIN_INTERVAL_MILLIS
            =
            1000;
    private float mStartY;
    private float mEndY;
    private long  mLastPressMillis;

    public BtnVoiceTouchStatusDispatcher(
            View btnVoice,
            OnTouchStatusChangedListener listener)
    {
        btnVoice.setOnTouchListener(this);
        mListener = listener;
    }


    @Override
    public boolean onTouch(
            View v,
            MotionEvent event)
    {

        // Stamps the time on every event except the press itself, so the next press is timed
        // against the last move, release or cancel of the previous gesture.
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            mLastPressMillis = System.currentTimeMillis();
        }
        mEndY = event.getY();
        if(mListener==null)
        {
            // With no listener the event is not consumed and is left to the view's own handling.
            return false;
        }

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                mStartY = event.getY();
                // Example: a release at 5000 ms and a new press at 5800 ms give 800, which is not
                // above 1000. The press is reported as malicious and onFirstPress does not fire.
                if (checkFrequency(System.currentTimeMillis())) {

                    NtLog.i_logic("FirstPress");
                    mListener.onFirstPress(event);


                } else {
                    mListener.onMaliciousContinualTouch();
                }


                break;
            case MotionEvent.ACTION_MOVE:
                if (belowLimit())
                {
                    NtLog.i_logic("on move touch below upward limit");
                    mListener.onTouchBelowUpwardLimit(event);
                }
                else
                {
                    NtLog.i_logic("on move touch above upward limit");
                    mListener.onTouchAboveUpwardLimit(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (belowLimit())
                {
                    NtLog.i_logic("on release touch below upward limit");
                    mListener.onReleaseBelowUpwardLimit(event);
                }
                else
                {
                    NtLog.i_logic("on release touch above upward limit");
                    mListener.onReleaseAboveUpwardLimit(event);
                }
                break;
            // A cancelled gesture is reported the same way as a release, so a cancel below the
            // limit goes to onReleaseBelowUpwardLimit.
            case MotionEvent.ACTION_CANCEL:
                if (belowLimit())
                {
                    NtLog.i_logic("on cancel touch below upward limit");
                    mListener.onReleaseBelowUpwardLimit(event);
                }
                else
                {
                    NtLog.i_logic("on cancel touch above upward limit");
                    mListener.onReleaseAboveUpwardLimit(event);
                }
                break;
            default:
                break;
        }
        // Consuming every event keeps the rest of the gesture coming to this listener.
        return true;
    }

    private boolean belowLimit()
    {
        // View y grows downward, so start minus current is the upward travel. Example: down at 300
        // and now at 90 gives 210, which is not below 200, so it counts as above the limit. Any
        // downward move gives a negative value and stays below.
        return (mStartY - mEndY) < UPWARD_LIMIT_PX;
    }

    /**
     * 检查触摸频率,避免恶意连点
     */
    private boolean checkFrequency(long currenTime)
    {

        // mLastPressMillis starts at 0, so the very first press passes this check.
        return Math.abs(currenTime - mLastPressMillis) > MIN_INTERVAL_MILLIS;

    }


    public interface OnTouchStatusChangedListener
    {
        /**
         * 恶意连续点击
         */
        void onMaliciousContinualTouch();
        /**
         * 第一次按下(新一次事件)
         */
        void onFirstPress(MotionEvent event);

        /**
         * 触摸且在上行限制以下
         */
        void onTouchBelowUpwardLimit(MotionEvent event);


        /**
         * 触摸且在上行限制以上
         */
        void onTouchAboveUpwardLimit(MotionEvent event);


        /**
         * 释放 且在上行限制以下
         */
        void onReleaseBelowUpwardLimit(MotionEvent event);


        /**
         * 释放且在上行限制以上
         */
        void onReleaseAboveUpwardLimit(MotionEvent event);

    }

}
