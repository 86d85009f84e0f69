/*
 * Single no-argument callback invoked for a back-button click.
 */
package cn.xiaoneng.api.inf.outer;

public interface OnBackBtnClickListener {
    void OnBackBtnClick();
}
