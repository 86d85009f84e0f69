package cn.xiaoneng.utils.base;

/**
 * SDK初始化参数
 */
public class GlobalConfig {
    public String siteId;
    /** 1 客服, 2 访客 */
    public int clientType;
    /** 聊天服务器地址, 例如 http://127.0.0.1:8080 */
    public String serverHeader;
}
