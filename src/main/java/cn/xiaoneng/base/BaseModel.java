package cn.xiaoneng.base;

/**
 * 类描述：Model的基类
 */

public interface BaseModel<T> {
        }
