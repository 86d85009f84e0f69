/*
 * Fluent builder for a StateListDrawable whose images come from XNThemeManager rather than plain
 * resources. normal() creates the builder, the other setters add optional state images, and
 * build() puts them together.
 */
package cn.xiaoneng.chatoperator;

import android.graphics.drawable.StateListDrawable;
import android.support.annotation.DrawableRes;

import cn.xiaoneng.utils.common.XNThemeManager;

/**
 * 通过 XNThemeManager 获取资源的 StateListDrawable 生成器
 * 仅支持 pressed、selected、checked、focused 四种 state
 */
public class SkinnableSelectorBuilder {
    /**
     * A resource id of 0 means not set. For normal this makes build return null.
     */
    @DrawableRes
    private int normal;
    @DrawableRes
    private int pressed;
    @DrawableRes
    private int selected;
    @DrawableRes
    private int checked;
    @DrawableRes
    private int focused;

    private SkinnableSelectorBuilder() {}

    public static SkinnableSelectorBuilder normal(@DrawableRes int normal) {
        SkinnableSelectorBuilder builder = new SkinnableSelectorBuilder();
        builder.normal = normal;
        return builder;
    }

    public SkinnableSelectorBuilder pressed(@DrawableRes int pressed) {
        this.pressed = pressed;
        return this;
    }

    public SkinnableSelectorBuilder selected(@DrawableRes int selected) {
        this.selected = selected;
        return this;
    }

    public SkinnableSelectorBuilder checked(@DrawableRes int checked) {
        this.checked = checked;
        return this;
    }

    public SkinnableSelectorBuilder focused(@DrawableRes int focused) {
        this.focused = focused;
        return this;
    }

    public StateListDrawable build() {
        if (normal == 0) {
            return null;
        } else {
            // StateListDrawable uses the first entry that matches the view's state. The optional
            // states are therefore added in priority order: pressed, then selected, then checked,
            // then focused.
            StateListDrawable drawable = new StateListDrawable();
            if (pressed != 0) {
                drawable.addState(new int[]{android.R.attr.state_pressed}, XNThemeManager.getDrawable(pressed));
            }
            if (selected != 0) {
                drawable.addState(new int[]{android.R.attr.state_selected}, XNThemeManager.getDrawable(selected));
            }
            if (checked != 0) {
                drawable.addState(new int[]{android.R.attr.state_checked}, XNThemeManager.getDrawable(checked));
            }
            if (focused != 0) {
                drawable.addState(new int[]{android.R.attr.state_focused}, XNThemeManager.getDrawable(focused));
            }
            // The empty state set matches every state, so it goes last as the fallback. Added
            // earlier, it would hide every entry after it.
            drawable.addState(new int[]{}, XNThemeManager.getDrawable(normal));
            return drawable;
        }
    }
}
