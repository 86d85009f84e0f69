/*
 * Host-side listener for custom function buttons, receiving the button's name.
 */
package cn.xiaoneng.api.inf.outer;

public interface OnPlusFunctionClickListener {
    /**
     * 自定义功能按钮被点击, 参数为按钮名称
     */
    void onPlusFunctionClick(String function);
}
