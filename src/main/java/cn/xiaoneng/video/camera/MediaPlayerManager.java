/*
 * Process-wide holder of one MediaPlayer and the Surface it draws on. playMedia releases any
 * earlier player and surface, then prepares asynchronously and starts looping from the prepared
 * callback. stopMedia releases both and can be called repeatedly.
 */
package cn.xiaoneng.video.camera;

import android.media.MediaPlayer;
import android.view.Surface;

import java.io.IOException;

/**
 * 在 Surface 上循环播放录好的视频
 */
public class MediaPlayerManager {

    private static MediaPlayerManager instance;

    private MediaPlayer player;
    private Surface surface;

    private MediaPlayerManager() {
    }

    public static synchronized MediaPlayerManager getInstance() {
        if (instance == null) {
            instance = new MediaPlayerManager();
        }
        return instance;
    }

    /**
     * 停掉正在放的, 在 surface 上循环播放 path
     */
    public void playMedia(Surface surface, String path) {
        stopMedia();
        // The manager now owns this surface: the next stopMedia or playMedia releases it.
        this.surface = surface;
        player = new MediaPlayer();
        try {
            player.setSurface(surface);
            player.setDataSource(path);
            player.setLooping(true);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            // Returns at once; playback starts only in onPrepared.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // 文件不能播放
            e.printStackTrace();
            // On a setup failure, both the new player and the passed surface are released.
            stopMedia();
        }
    }

    public void stopMedia() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }
}
