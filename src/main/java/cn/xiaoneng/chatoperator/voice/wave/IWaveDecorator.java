/*
 * Supplies the configuration for a wave animation: a set of input-source features and whether the
 * phase advances on its own. The built-in implementation builds two features from the two themed
 * wave colours and always reports automatic phase increase.
 */
package cn.xiaoneng.chatoperator.voice.wave;

import cn.xiaoneng.utils.common.XNThemeManager;

import com.xiaoneng.xnchatui.R;

public interface IWaveDecorator {

    InputSourceFeature[] getInputSourceFeatures();

    boolean isPhaseIncreaseAuto();

    class SimpleWaveDecorator implements IWaveDecorator {
        @Override
        public InputSourceFeature[] getInputSourceFeatures() {
            int bkColor1 = XNThemeManager.getColor(R.color.wave_1);
            int bkColor2 = XNThemeManager.getColor(R.color.wave_2);
            // A new array is built on every call, so the theme colours are read again each time;
            // the second feature uses the colours in reverse order.
            return new InputSourceFeature[]{
                    new InputSourceFeature(1.8f, 0.0038f, 0, 0.05f,
                            new int[]{bkColor1, bkColor2}, new float[]{0, 1.0f}),
                    new InputSourceFeature(2.6f, -0.0026f, 0.05f, -0.03f,
                            new int[]{bkColor2, bkColor1}, new float[]{0, 1.0f})};
        }

        @Override
        public boolean isPhaseIncreaseAuto() {
            return true;
        }
    }
}
