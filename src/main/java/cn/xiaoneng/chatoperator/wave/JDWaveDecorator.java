/*
 * Supplies a three-layer wave configuration whose isPhaseIncreaseAuto flag is false, each layer
 * using its own left and right theme color pair.
 */
package cn.xiaoneng.chatoperator.wave;

import cn.xiaoneng.chatoperator.voice.wave.InputSourceFeature;
import cn.xiaoneng.utils.common.XNThemeManager;

import com.xiaoneng.xnchatui.R;

/**
 * 波浪动画实现
 */
public class JDWaveDecorator implements IWaveDecorator {

    @Override
    public boolean isPhaseIncreaseAuto() {
        // Constant false, the opposite of SimpleWaveDecorator's true, so callers reading the flag
        // treat this decorator differently.
        return false;
    }

    @Override
    public InputSourceFeature[] getInputSourceFeatures() {
        int color11 = XNThemeManager.getColor(R.color.jd_wave_layer_1_left);
        int color12 = XNThemeManager.getColor(R.color.jd_wave_layer_1_right);

        int color21 = XNThemeManager.getColor(R.color.jd_wave_layer_2_left);
        int color22 = XNThemeManager.getColor(R.color.jd_wave_layer_2_right);

        int color31 = XNThemeManager.getColor(R.color.jd_wave_layer_3_left);
        int color32 = XNThemeManager.getColor(R.color.jd_wave_layer_3_right);
        // A fresh array is built per call with layers in resource order 1, 2, 3; each layer passes
        // its left color first and its right color second, alongside the float array {0, 1}.
        return new InputSourceFeature[]{
                new InputSourceFeature(0.85f, -19f, 0, 1, new int[]{color11, color12}, new float[]{0, 1}),
                new InputSourceFeature(0.75f, -12.0f, 0.05f, 2f, new int[]{color21, color22}, new float[]{0, 1}),
                new InputSourceFeature(0.8f, -22, 0.2f, 3, new int[]{color31, color32}, new float[]{0, 1})
        };
    }

}
