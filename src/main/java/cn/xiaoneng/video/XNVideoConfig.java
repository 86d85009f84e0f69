/*
 * Decides whether recording has storage room: StatFs on the global utility's video directory must
 * report at least 20 MB available, and a missing utility passes the check.
 */
package cn.xiaoneng.video;

import android.os.StatFs;

import cn.xiaoneng.utils.base.GlobalUtil;
import cn.xiaoneng.utils.base.GlobalUtilFactory;

/**
 * 小视频录制前的检查
 */
public class XNVideoConfig {

    /** 录制至少需要的剩余空间 */
    private static final long MIN_FREE_BYTES = 20L * 1024 * 1024;

    public XNVideoConfig() {
    }

    /**
     * 视频目录所在的文件系统是否还有至少 20 MB 可用. 没有视频目录 (SDK 未初始化) 时不检查
     */
    public boolean checkFreeSpace() {
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil == null) {
            return true;
        }
        StatFs statFs = new StatFs(globalUtil.videodir);
        return statFs.getAvailableBytes() >= MIN_FREE_BYTES;
    }
}
