/*
 * Mutable state shared across the SDK, plus its storage folders. The constructor keeps the
 * application context and creates audio, thumbnail, picture, video and log folders under
 * files/xiaoneng, storing each path with a trailing separator. Fields are mostly public and
 * written directly. checkNetState asks ConnectivityManager on every call rather than reading
 * netStatus.
 */
package cn.xiaoneng.utils.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.util.Map;

/**
 * SDK运行时的全局状态
 */
public class GlobalUtil {

    public final Context context;
    public boolean isDebug;
    public String serverHeader;
    public Bitmap vistorPortrait;
    public Map<String, String> hyperdata;
    public String templateId = "";
    /** 1 客服端, 2 访客端 */
    public int clientType = 2;
    /** 0 无网络 */
    public int netStatus = 1;
    public boolean initListFinish;
    public String converId;
    public String videoTaskId;
    public boolean isAvailableInviteEvaluate;
    public int enable_voiceInfo;
    public int enable_voice_recognition;
    /** 0 识别后直接发送, 1 放入输入框 */
    public int voice_recognition_position;
    public String audiodir;
    public String picthumbdir;
    public String picdir;
    public String videodir;
    public String logdir;
    public int vistorIcon;
    public Bitmap waiterIcon;

    private String trailSignId;
    /** 0 手动加载历史消息, 1 自动加载 */
    private int historyDataMode = 1;

    public GlobalUtil(Context context) {
        // Holds the application context, so a GlobalUtil kept for the life of the process does not
        // keep an Activity alive.
        this.context = context.getApplicationContext();
        // Example: with files dir F, root is F/xiaoneng/ and picdir becomes F/xiaoneng/pic/.
        String root = this.context.getFilesDir().getAbsolutePath() + File.separator + "xiaoneng" + File.separator;
        audiodir = mkdir(root + "audio" + File.separator);
        picthumbdir = mkdir(root + "picthumb" + File.separator);
        picdir = mkdir(root + "pic" + File.separator);
        videodir = mkdir(root + "video" + File.separator);
        logdir = mkdir(root + "log" + File.separator);
    }

    private static String mkdir(String dir) {
        // The result of mkdirs is ignored. The path is returned whether or not the folder could be
        // made, and existing folders are left as they are.
        new File(dir).mkdirs();
        return dir;
    }

    public void setTrailSignId(String trailSignId) {
        this.trailSignId = trailSignId;
    }

    public String getTrailSignId() {
        return trailSignId;
    }

    public void setHistoryDataMode(int mode) {
        historyDataMode = mode;
    }

    public int getHistoryDataMode() {
        return historyDataMode;
    }

    /**
     * 当前是否有可用网络
     */
    public boolean checkNetState() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that is still connecting is not connected, so it counts as no network here.
        return info != null && info.isConnected();
    }
}
