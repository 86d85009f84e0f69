/*
 * Callbacks for one speech recognition session: engine init and teardown, speech begin and end,
 * volume changes, result chunks, errors and loss.
 */
package cn.xiaoneng.stt;

/**
 * 语音识别回调(SttProxy调用)
 */
public interface ISttView {

    /** 识别引擎已销毁 */
    void onIFlyDestroy();

    /** 引擎初始化结果, 0为成功 */
    void onInit(int config);

    void onVolumeChanged(int volume);

    void onBeginOfSpeech();

    void onEndOfSpeech();

    /** 识别结果, isLast为本次识别的最后一段 */
    void onResult(String recognizerResult, boolean isLast);

    /** 识别出错, 10118为没有检测到说话 */
    void onError(int errorCode);

    void onLost();
}
