/*
 * Immutable parameter set for one wave layer. ShellWaveView reads its fields on every frame to
 * place, shift and colour that layer.
 */
package cn.xiaoneng.chatoperator.voice.wave;

/**
 * ShellWaveView的一层波浪
 */
public class InputSourceFeature {
    /** 整个宽度内的波浪个数 */
    public final float waveCount;
    /** 相位速度, 弧度/毫秒 */
    public final float phaseSpeed;
    /** 初始相位, 以一个波长为1 */
    public final float phaseOffset;
    /** 基线相对中线的垂直偏移, 以视图高度为1(正数向下) */
    public final float offsetY;
    /** 水平渐变的颜色与位置 */
    public final int[] colors;
    /**
     * Gradient stops passed with colors to LinearGradient, which requires both arrays to have the
     * same length when positions is not null.
     */
    public final float[] positions;

    public InputSourceFeature(float waveCount, float phaseSpeed, float phaseOffset, float offsetY,
                              int[] colors, float[] positions) {
        this.waveCount = waveCount;
        this.phaseSpeed = phaseSpeed;
        this.phaseOffset = phaseOffset;
        this.offsetY = offsetY;
        this.colors = colors;
        this.positions = positions;
    }
}
