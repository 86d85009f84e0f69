/*
 * Two callbacks, each given a function id, for opening a URL or page.
 */
package cn.xiaoneng.api.inf.outer;

public interface OnHyperMsgListener {

     void OnOpenHyperUrl(String functionId);//打开指定的url路径

     void OnOpenHyperPage(String funcionId);//指定页面

}
