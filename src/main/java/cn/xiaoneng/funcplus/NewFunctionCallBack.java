/*
 * Process-wide holder for the host's function button list and for a callback on clicks of
 * host-defined buttons. setXNFunctions stores both together. xiaonengCallBack forwards a click
 * with the button's name, and does nothing if no callback was set.
 */
package cn.xiaoneng.funcplus;

import android.content.Context;

import java.util.List;

/**
 * 聊窗功能按钮的注册与点击分发
 */
public class NewFunctionCallBack {

    private static NewFunctionCallBack instance;

    /**
     * Public and shared; it stays null until setXNFunctions replaces it as a whole.
     */
    public List<FunctionSettingsBody> functionList;
    private NewXiaoNengCallBack callBack;

    public static NewFunctionCallBack getInstance() {
        if (instance == null) {
            instance = new NewFunctionCallBack();
        }
        return instance;
    }

    public interface NewXiaoNengCallBack {
        void onClickToSelect(Context context, String functionName);
    }

    public void setXNFunctions(List<FunctionSettingsBody> functions, NewXiaoNengCallBack callBack) {
        this.functionList = functions;
        this.callBack = callBack;
    }

    public void xiaonengCallBack(Context context, String functionName) {
        if (callBack != null) {
            callBack.onClickToSelect(context, functionName);
        }
    }
}
