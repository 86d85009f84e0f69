/*
 * A transparent touch layer that turns gestures into listener calls: a single finger that goes
 * down and lifts without drifting past the touch slop reports a focus point, and two fingers
 * moving apart or together report zoom steps. onTouchEvent keeps the press origin, the tap flag
 * and the last two-finger distance between events. A second finger, drift past the slop, or a
 * cancel clears the tap flag, so the lift that follows reports nothing. The listener may be null
 * at any time, and calls are then skipped.
 */
package cn.xiaoneng.video.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * 盖在预览上的透明层: 单指点一下对焦, 双指张开/捏合变焦
 */
public class CameraView extends View {

    private final int touchSlop;
    private OnViewTouchListener listener;
    private float downX;
    private float downY;
    /** 这次按下还算不算一次点击 */
    private boolean tap;
    /** 上次变焦时两指的距离 */
    private float lastDistance;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The scaled system slop in pixels serves two purposes: it is the tap drift limit and also
        // the size of one zoom step.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnViewTouchListener(OnViewTouchListener listener) {
        this.listener = listener;
    }

    public void removeOnZoomListener() {
        listener = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The masked action separates secondary-finger downs from the first down, whatever pointer
        // index is packed into the action.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                tap = true;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                tap = false;
                // Only the arrival of the second finger sets the baseline; a third finger leaves
                // it alone, and moves still measure pointers 0 and 1.
                if (event.getPointerCount() == 2) {
                    lastDistance = distance(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    float distance = distance(event);
                    // 两指距离每变化一个 touchSlop 变焦一档
                    if (Math.abs(distance - lastDistance) >= touchSlop) {
                        if (listener != null) {
                            listener.handleZoom(distance > lastDistance);
                        }
                        // The baseline moves only when a step fires, so slow changes add up: with
                        // a slop of 16, two moves that each widen the fingers by 10 fire one
                        // zoom-in at 20 and make that distance the new baseline.
                        lastDistance = distance;
                    }
                } else if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                    tap = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (tap && listener != null) {
                    listener.handleFocus(event.getX(), event.getY());
                }
                tap = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                tap = false;
                break;
        }
        // Every event is consumed, so this view keeps getting the rest of each gesture it saw
        // begin.
        return true;
    }

    private static float distance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public interface OnViewTouchListener {
        /** 单指点击, 坐标相对本 View */
        void handleFocus(float x, float y);

        /** true 放大, false 缩小 */
        void handleZoom(boolean zoom);
    }
}
