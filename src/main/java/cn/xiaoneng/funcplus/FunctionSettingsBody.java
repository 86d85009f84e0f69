/*
 * Describes one chat-window function button: where it sits, its name and icon, the page it opens,
 * and whether it can be clicked. Equality and hashing use only the position type and the name. Two
 * bodies with the same type and name therefore count as the same entry in sets and list lookups,
 * whatever their icon, class or flags.
 */
package cn.xiaoneng.funcplus;

import android.text.TextUtils;

/**
 * 一个功能按钮: plusFunctionType 0 在底部栏, 1 在加号面板
 */
public class FunctionSettingsBody {
    public int plusFunctionType;
    /** 宿主自定义的功能, 点击交给 OnPlusFunctionClickListener */
    public boolean isDefineFunc;
    public String functionName;
    public int functionIcon;
    /** 点击时打开的页面, 为null时交给默认的加号监听 */
    public Class<?> functionClass;
    public boolean isClickable = true;

    /**
     * 同一位置上同名的按钮视为同一个
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FunctionSettingsBody)) {
            return false;
        }
        FunctionSettingsBody other = (FunctionSettingsBody) o;
        return plusFunctionType == other.plusFunctionType && TextUtils.equals(functionName, other.functionName);
    }

    @Override
    public int hashCode() {
        // The hash matches equals: only the name (null counts as 0) and the type feed it. For
        // example, a null name with type 1 gives 1.
        return (functionName == null ? 0 : functionName.hashCode()) * 31 + plusFunctionType;
    }
}
