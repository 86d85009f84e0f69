/*
 * Declares what a wave decorator supplies, a boolean read through isPhaseIncreaseAuto and an array
 * of InputSourceFeature layers, with SimpleWaveDecorator as a two-layer implementation.
 */
package cn.xiaoneng.chatoperator.wave;

import cn.xiaoneng.chatoperator.voice.wave.InputSourceFeature;
import cn.xiaoneng.utils.common.XNThemeManager;

import com.xiaoneng.xnchatui.R;

public interface IWaveDecorator {

    boolean isPhaseIncreaseAuto();

    InputSourceFeature[] getInputSourceFeatures();

    /**
     * Returns true for the flag and builds two layers from the wave_1 and wave_2 theme colors.
     */
    class SimpleWaveDecorator implements IWaveDecorator {

        @Override
        public boolean isPhaseIncreaseAuto() {
            return true;
        }

        @Override
        public InputSourceFeature[] getInputSourceFeatures() {
            // Colors are looked up through XNThemeManager on each call and a new array is built
            // every time; the second layer takes the same two colors in reversed order.
            int colorBright = XNThemeManager.getColor(R.color.wave_1);
            int colorDark = XNThemeManager.getColor(R.color.wave_2);
            return new InputSourceFeature[]{
                    new InputSourceFeature(1.8f, 0.0038f, 0, 0.05f, new int[]{colorBright, colorDark}, new float[]{0, 1}),
                    new InputSourceFeature(2.6f, -0.0026f, 0.05f, -0.03f, new int[]{colorDark, colorBright}, new float[]{0, 1})
            };
        }
    }
}
