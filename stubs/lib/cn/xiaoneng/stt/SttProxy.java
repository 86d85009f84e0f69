package cn.xiaoneng.stt;

import android.content.Context;

/**
 * Stand-in for the outside speech recogniser behind SttProxy (not available here).
 * It recognises nothing: it only reports the listening states to the ISttView. A test feeds
 * results by calling the ISttView callbacks (onResult, onError, onVolumeChanged...) itself.
 */
public class SttProxy {

    private static SttProxy sInstance;

    private ISttView mView;

    public static synchronized SttProxy getInstance() {
        if (sInstance == null) {
            sInstance = new SttProxy();
        }
        return sInstance;
    }

    /**
     * The recogniser engine; non-null means a recogniser is present. The stand-in is its own engine.
     */
    public static Object kernal() {
        return getInstance();
    }

    public void init(Context context, String appKey, ISttView view) {
        mView = view;
        view.onInit(0);
    }

    public void startListening() {
        if (mView != null) {
            mView.onBeginOfSpeech();
        }
    }

    public void stopListening() {
        if (mView != null) {
            mView.onEndOfSpeech();
        }
    }

    public void destroy() {
        if (mView != null) {
            mView.onIFlyDestroy();
        }
        mView = null;
    }
}
