/*
 * Single no-argument callback invoked for a close-button click.
 */
package cn.xiaoneng.api.inf.outer;

public interface OnCloseBtnClickListener {
    void OnCloseBtnClick();
}
