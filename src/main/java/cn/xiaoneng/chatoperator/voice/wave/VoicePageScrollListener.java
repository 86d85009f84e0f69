/*
 * A callback pair that lets a voice page tell its owner to start or stop recording.
 */
package cn.xiaoneng.chatoperator.voice.wave;

public interface VoicePageScrollListener {
    void startRecorder();

    void stopRecorder();
}
