package cn.xiaoneng.stt;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the outside speech recogniser behind SttProxy (not available here).
 * It recognises nothing: it only reports the listening states to the ISttView. A test feeds
 * results by calling the ISttView callbacks (onResult, onError, onVolumeChanged...) itself.
 */
public class SttProxy {

    private static SttProxy sInstance;

    private ISttView mView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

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

    /**
     * A recogniser reports the end of speech later, on the main thread, not from inside this call.
     */
    public void stopListening() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mView != null) {
                    mView.onEndOfSpeech();
                }
            }
        });
    }

    public void destroy() {
        if (mView != null) {
            mView.onIFlyDestroy();
        }
        mView = null;
    }
}
