/*
 * Callback contract a voice page uses to start and stop recording.
 */
package cn.xiaoneng.chatoperator.wave;

public interface VoicePageScrollListener {

    /**
     开始录音
     */
    void startRecorder();

    /**
     停止录音
     */
    void stopRecorder();

}
