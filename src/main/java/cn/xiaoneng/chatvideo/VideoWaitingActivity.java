/*
 * Shows the waiting screen before a video call, for either an incoming call (answer button
 * visible) or an outgoing one (answer button hidden and the SDK asked to start the call). The
 * ACTIVITY_TYPE extra picks the mode. The screen fills in the agent's avatar and name from the
 * conversation manager and registers itself as a CHAT_VIDEO observer with ObserverTools. It moves
 * on to ChatVideoActivity, with the global videoTaskId, either when the user taps answer or when
 * that observer fires onNext. The exit button refuses the call. Observers are removed in
 * onDestroy.
 */
package cn.xiaoneng.chatvideo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.xiaoneng.base.NBaseActivity;
import cn.xiaoneng.chatuicore.NSDKMsgUtils;
import cn.xiaoneng.conversation.NConversationManager;
import cn.xiaoneng.utils.MD5Util;
import cn.xiaoneng.utils.base.GlobalUtilFactory;
import cn.xiaoneng.utils.common.NetUtil;
import cn.xiaoneng.utils.common.ObserverTools;
import cn.xiaoneng.utils.common.XNGeneralDialog;
import cn.xiaoneng.utils.entity.ObMsgBean;
import cn.xiaoneng.utils.imageutil.ImageShow;

import com.xiaoneng.xnchatui.R;

public class VideoWaitingActivity extends NBaseActivity implements View.OnClickListener, ObserverTools.OnObserverToolListener {

    public static final int ACTIVITY_TYPE_ANSWER = 0;//被动接受
    public static final int ACTIVITY_TYPE_CALL = 1;//主动呼出
    private static String ACTIVITY_TYPE = "ACTIVITY_TYPE";
    private static final String KEY_CONVER_ID = "KEY_CONVER_ID";
    private int activityType;
    private String converId;
    private View anwserBtn;
    private ImageView iconImg;
    private TextView kfNameIV, hintIv;
    private ImageView loadingImg;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a Context that is not an
     * Activity.
     */
    public static void startActivity(Context context, int startType, String converID) {
        Intent intent = new Intent(context, VideoWaitingActivity.class);
        intent.putExtra(ACTIVITY_TYPE, startType);
        intent.putExtra(KEY_CONVER_ID, converID);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected int initLayout() {
        return R.layout.nt_activity_video_waiting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
    }

    private void initData() {
        // On mobile data a dialog warns the user. Its back callback closes the screen and confirm
        // does nothing. Setup below runs regardless, while the dialog is still showing.
        if (NetUtil.isMobileNet()) {
            XNGeneralDialog xnGeneralDialog = new XNGeneralDialog(this);
            xnGeneralDialog.builder(xnGeneralDialog, getString(R.string.xn_video_waiting_mobile_net_hint), getString(R.string.xn_confirm), getString(R.string.xn_cancel), new XNGeneralDialog.OnCustomDialogListener() {
                @Override
                public void back(String name) {
                    finish();
                }

                @Override
                public void confirm(String name) {

                }
            });
        }
        Intent intent = getIntent();
        // A missing type extra falls back to ACTIVITY_TYPE_ANSWER, the incoming-call layout.
        activityType = intent.getIntExtra(ACTIVITY_TYPE, ACTIVITY_TYPE_ANSWER);
        converId = intent.getStringExtra(KEY_CONVER_ID);
        if (activityType == ACTIVITY_TYPE_CALL) {
            anwserBtn.setVisibility(View.GONE);
            NSDKMsgUtils.getInstance().startChatVideo();
        }
        NConversationManager manager = NSDKMsgUtils.getInstance().getConversationManager();
        // The cached file name is the thumbnail directory plus the MD5 of the icon URL plus
        // ".jpg", so the same URL always maps to the same file. nt_cust_serv is passed for both
        // drawable arguments.
        ImageShow.getInstance(this).DisplayImage(1, GlobalUtilFactory.getGlobalUtil().picthumbdir + MD5Util.encode(manager.waiterIconUrl) + ".jpg", manager.waiterIconUrl, iconImg, null, R.drawable.nt_cust_serv, R.drawable.nt_cust_serv, true, null);
        kfNameIV.setText(manager.waitername);
        ObserverTools instance = ObserverTools.getInstance(ObMsgBean.CHAT_VIDEO);
        // From here on, any CHAT_VIDEO notification reaches onNext and opens the call screen.
        instance.addXNObserver(this, this);
        ImageShow.getInstance(this).DisplayImage(5, GlobalUtilFactory.getGlobalUtil().picthumbdir, R.drawable.nt_chat_video_waiting_loading, loadingImg);
    }

    private void initView() {
        View exitIv = findViewById(R.id.nt_iv_video_waiting_exit);
        iconImg = findViewById(R.id.nt_iv_video_waiting_kficon);
        hintIv = findViewById(R.id.nt_tv_video_waiting_kf_hint);
        kfNameIV = findViewById(R.id.nt_tv_video_waiting_kf_name);
        anwserBtn = findViewById(R.id.nt_iv_video_waiting_answer);
        loadingImg = findViewById(R.id.nt_iv_video_waiting_loading);

        anwserBtn.setOnClickListener(this);
        exitIv.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.nt_iv_video_waiting_exit) {
            NSDKMsgUtils.getInstance().refuseVideoChat();
            finish();
        } else if (id == R.id.nt_iv_video_waiting_answer) {
            NSDKMsgUtils.getInstance().jionVideoChat();
            // The call screen gets the global videoTaskId as its conversation id, not the converId
            // extra read in initData.
            ChatVideoActivity.startActivity(this, GlobalUtilFactory.getGlobalUtil().videoTaskId);
            finish();
        }
    }

    @Override
    public void onNext(int type, Object... o) throws Exception {
        // type and the arguments are ignored. Every CHAT_VIDEO notification moves straight to the
        // call screen and closes this one.
        ChatVideoActivity.startActivity(this, GlobalUtilFactory.getGlobalUtil().videoTaskId);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the CHAT_VIDEO observers registered in initData once this screen is destroyed.
        ObserverTools.getInstance(ObMsgBean.CHAT_VIDEO).deleteObservers();
    }
}
