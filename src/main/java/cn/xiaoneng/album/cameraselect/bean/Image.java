package cn.xiaoneng.album.cameraselect.bean;

/**
 * 设备上的一张图片
 */
public class Image {
    /** 本地文件路径 */
    public String path;
    /** 加入图库的时间, 秒 (MediaStore DATE_ADDED) */
    public long time;

    public Image(String path, long time) {
        this.path = path;
        this.time = time;
    }
}
