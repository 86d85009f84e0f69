package cn.xiaoneng.base;

/**
 * 类描述：MVP的View的基类
 */
public interface BaseView<T>{}
