package cn.xiaoneng.base;

/**
 * 类描述：MVP的Presenter的基类
 */
public interface BasePresenter{}
