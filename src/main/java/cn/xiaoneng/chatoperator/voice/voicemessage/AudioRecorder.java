/*
 * Records microphone audio with Android's MediaRecorder into an AMR-NB file at 8 kHz, placed under
 * the global audio directory. start checks external storage and the target directory, then sets up
 * and starts the recorder. getAmplitude can be polled for a level reading while recording, and
 * stop releases the recorder and returns the elapsed seconds. isReadyToRecoder tracks whether
 * recording is live; after stop the MediaRecorder field is null, so one instance serves one
 * recording.
 */
package cn.xiaoneng.chatoperator.voice.voicemessage;

import android.media.MediaRecorder;
import android.os.Environment;
import android.text.TextUtils;

import cn.xiaoneng.utils.base.GlobalUtil;
import cn.xiaoneng.utils.base.GlobalUtilFactory;

import java.io.File;

/**
 * 录音类
 */
public class AudioRecorder {
    private MediaRecorder mMediaRecorder = new MediaRecorder();
    private String mFilePath;
    private long mStartTime = 0;
    private boolean isReadyToRecoder = false;
    private static final int SAMPLE_RATE_IN_HZ = 8000;




    /**
     * The name becomes a full file path once, here; start and startRecord write to that path.
     */
    public AudioRecorder(String fileName) {
        mFilePath = sanitizePath(fileName);
    }



    /**
     * 开始录制
     *
     * @return 声音文件路径
     */
    public String start() throws RecordInterceptByPermissionException {

        // Returns an empty string instead of throwing when storage is not mounted or the parent
        // directory cannot be created, so callers must read "" as no recording started.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return "";
        }

        File directory = new File(mFilePath).getParentFile();
        if (!directory.exists() && !directory.mkdirs()) {
            return "";
        }

        startRecord();

        return mFilePath;
    }

    /**
     * @return 音频时长，单位：秒
     */
    public float stop() {
        stopRecord();
        // Measured from the moment startRecord succeeded; Math.max stops a backward step of the
        // wall clock from giving a negative length.
        float seconds = (System.currentTimeMillis() - mStartTime) / 1000f;
        return Math.max(seconds, 0);
    }


    /**
     * 判断是否正在录制
     */
    public boolean isRecording() {
        return isReadyToRecoder;
    }

    public double getAmplitude() {

        try {

            if (mMediaRecorder == null) {
                return 0;
            }
            // MediaRecorder.getMaxAmplitude returns the peak since the previous call, so each poll
            // reads the level of its own interval. After stop (field null), or when the call
            // throws, the result is 0.
            return (mMediaRecorder.getMaxAmplitude());
        }catch (Exception e)
        {
            return 0;
        }


    }


    private String sanitizePath(String path) {
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();

        if (globalUtil != null) {
            if (!TextUtils.isEmpty(path)) {
                path += ".amr";
            }
            // Example: the name "abc" gives audiodir + "abc.amr". An empty name gets no extension
            // and yields audiodir alone.
            return globalUtil.audiodir + path;
        } else {
            return "";
        }
    }


    static class RecordInterceptByPermissionException extends Exception {
    }


    /**
     * 开始录音
     */
    private synchronized void startRecord() throws RecordInterceptByPermissionException {
        try {

            // MediaRecorder requires this order: source, then output format, then encoder, rate
            // and file, then prepare and start. Calling them out of order throws
            // IllegalStateException.
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // 录取为amr格式
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            // 选择amr编码
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            mMediaRecorder.setAudioSamplingRate(SAMPLE_RATE_IN_HZ); // 8k

            // 录取到文件
            mMediaRecorder.setOutputFile(mFilePath);

            mMediaRecorder.prepare();
            mMediaRecorder.start();
            mStartTime = System.currentTimeMillis();
            isReadyToRecoder = true;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RecordInterceptByPermissionException();
        }
    }

    /**
     * 结束录音
     */
    private synchronized void stopRecord() {
        try {
            if (mMediaRecorder != null) {
                // Cleared before stopping, so isRecording reports false even when stop throws.
                isReadyToRecoder = false;


                try {
                    mMediaRecorder.stop();
                } finally {
                    // Reset and release also run when stop() throws (stopped right after start,
                    // or setup failed), so the recorder and the microphone are let go.
                    mMediaRecorder.reset();
                    mMediaRecorder.release();
                    mMediaRecorder = null;
                }

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }



}
