/*
 * Animates stacked, filled sine-wave layers whose height follows the latest recording volume.
 * input stores a target from any thread and requests a redraw. Each onDraw eases the current
 * amplitude toward that target and builds one path per layer from the time since construction.
 * Frames keep being scheduled while the amplitude is above zero and the view is shown.
 * onSizeChanged rebuilds the gradients so they span the current width.
 */
package cn.xiaoneng.chatoperator.voice.wave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * 音量波浪: 每个InputSourceFeature画一层填充的正弦波, 振幅随音量缓动
 */
public class ShellWaveView extends View {

    /**
     * Divisor and clamp for input: a volume of 100 gives a target of 100/199 ≈ 0.50, and values
     * outside 0..199 are clamped first.
     */
    private static final float MAX_VOLUME = 199f;
    private static final float EASE = 0.15f; // 每帧向目标振幅靠近的比例
    /**
     * The wave is sampled every 4 px of width, and straight segments join the samples.
     */
    private static final int STEP_PX = 4;

    private final InputSourceFeature[] mFeatures = new IWaveDecorator.SimpleWaveDecorator().getInputSourceFeatures();
    private final LinearGradient[] mShaders = new LinearGradient[mFeatures.length];
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final long mStartTime = SystemClock.uptimeMillis();
    private float mAmplitude; // 0..1
    /**
     * Written by input, possibly on the recording thread, and read in onDraw on the UI thread.
     */
    private float mTarget;

    public ShellWaveView(Context context) {
        super(context);
    }

    public ShellWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param volume 0..199, 设置目标振幅; 录音监听线程也会调用
     */
    public void input(int volume) {
        mTarget = Math.max(0, Math.min(volume, MAX_VOLUME)) / MAX_VOLUME;
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        for (int i = 0; i < mFeatures.length; i++) {
            mShaders[i] = new LinearGradient(0, 0, w, 0, mFeatures[i].colors, mFeatures[i].positions, Shader.TileMode.CLAMP);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Becoming visible restarts the frame loop, which onDraw stops scheduling while the view
        // is not shown.
        if (visibility == VISIBLE) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // Before layout there is nothing to draw and no gradients have been built yet.
        if (w == 0 || h == 0) {
            return;
        }
        // Example: going from 0 toward a target of 1, the amplitude reads 0.15, then 0.2775, and
        // so on. The snap below lets a target of 0 reach exactly 0, which ends the redraw loop.
        mAmplitude += (mTarget - mAmplitude) * EASE;
        if (Math.abs(mTarget - mAmplitude) < 0.002f) {
            mAmplitude = mTarget;
        }
        long t = SystemClock.uptimeMillis() - mStartTime;
        // Peak height of the wave in pixels: with h = 200 and amplitude 1, the wave rises and
        // falls up to 90 px from the baseline.
        float maxHeight = h * 0.45f * mAmplitude;
        for (int i = 0; i < mFeatures.length; i++) {
            InputSourceFeature f = mFeatures[i];
            float base = h * (0.5f + f.offsetY);
            // Starting phase in radians: a phaseOffset of 0.25 shifts the layer by a quarter
            // wavelength, and phaseSpeed·t moves it steadily over time.
            double phase = 2 * Math.PI * f.phaseOffset + f.phaseSpeed * t;
            mPath.reset();
            mPath.moveTo(0, base);
            for (int x = 0; x < w; x += STEP_PX) {
                // k runs from -1 at the left edge to 1 at the right. The factor 1 - k² is
                // therefore 0 at both edges and 1 in the middle, so each layer tapers to its
                // baseline at the sides.
                float k = 2f * x / w - 1; // 两端收拢
                mPath.lineTo(x, base - (float) (maxHeight * (1 - k * k) * Math.sin(2 * Math.PI * f.waveCount * x / w + phase)));
            }
            // Returning to the baseline and closing the path makes the fill cover the area between
            // the wave and its baseline.
            mPath.lineTo(w, base);
            mPath.close();
            mPaint.setShader(mShaders[i]);
            canvas.drawPath(mPath, mPaint);
        }
        // 可见且有波动时持续刷新
        if (mAmplitude > 0 && isShown()) {
            postInvalidateOnAnimation();
        }
    }
}
