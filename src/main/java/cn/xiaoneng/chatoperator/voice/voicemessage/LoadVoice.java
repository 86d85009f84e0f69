/*
 * Downloads one file on AsyncTask's background thread. params[0] is the source URL, and params[1]
 * is a file name appended to the audio directory path. The callback runs on the UI thread only
 * when NtHttp.download reports success, and a failed download calls nothing.
 */
package cn.xiaoneng.chatoperator.voice.voicemessage;

import android.os.AsyncTask;

import cn.xiaoneng.http.NtHttp;
import cn.xiaoneng.utils.base.GlobalUtilFactory;

import java.io.File;

/**
 * 下载语音文件到语音目录: execute(voiceUrl, voiceName), 成功后回调onPost
 */
public class LoadVoice extends AsyncTask<String, Void, Boolean> {

    private final OnPostLoad mOnPostLoad;

    public LoadVoice(OnPostLoad onPostLoad) {
        mOnPostLoad = onPostLoad;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // audiodir is joined by plain concatenation, so it must end with a separator for the file
        // to land inside it.
        return NtHttp.download(params[0], new File(GlobalUtilFactory.getGlobalUtil().audiodir + params[1]));
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            mOnPostLoad.onPost();
        }
    }

    public interface OnPostLoad {
        void onPost();
    }
}
