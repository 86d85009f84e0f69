/*
 * Mutable pair of page title and URL that records one page in a user's visit trail.
 */
package cn.xiaoneng.trailcollector;

/**
 * 一条行为轨迹: 用户访问的页面
 */
public class TrailCollector {
    public String title;
    public String url;

    public TrailCollector(String title, String url) {
        this.title = title;
        this.url = url;
    }
}
