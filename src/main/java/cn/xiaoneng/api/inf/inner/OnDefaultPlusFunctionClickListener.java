/*
 * Callback receiving the default plus-function string when it is clicked.
 */
package cn.xiaoneng.api.inf.inner;

public  interface OnDefaultPlusFunctionClickListener {
     void onDefaultPlusFunctionClick(String defaultFunctionStr);
}
