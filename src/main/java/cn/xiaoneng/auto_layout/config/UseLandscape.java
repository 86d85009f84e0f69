package cn.xiaoneng.auto_layout.config;

/**
 * 这个Activity使用横屏，
 * 否则使用竖屏
 * 只有activity或Fragment或View内的实现类内部才会使用横屏
 * 并且View的布局参数将以横屏为准
 */
public interface UseLandscape {
}
