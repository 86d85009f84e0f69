/*
 * Chat window screen. It keeps its own list of messages shown by ChatMsgAdapter, and ChatPresenter
 * calls its public methods to add, replace or reload rows, update the title bar, and run
 * evaluation, transfer and closing steps. onCreate builds the adapter, operator control, adapter
 * observer and presenter in that order, and only then starts listening to the network. Messages
 * and system notices go through NSDKMsgUtils, and a full refresh rebuilds this list from the SDK's
 * list. Closing sends the chat messages and saves the last one through the presenter before
 * finishing.
 */
package cn.xiaoneng.newchatwindow;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.xiaoneng.base.NBaseActivity;
import cn.xiaoneng.chatoperator.ChatOperatorControl;
import cn.xiaoneng.chatoperator.IChatControl;
import cn.xiaoneng.chatuicore.NChatUIUtil;
import cn.xiaoneng.chatuicore.NSDKMsgUtils;
import cn.xiaoneng.chatuicore.NotifyCloseChatActivity;
import cn.xiaoneng.conversation.msgutil.MsgUtils;
import cn.xiaoneng.http.NtThreadPools;
import cn.xiaoneng.newchatwindow.adapter.ChatMsgAdapter;
import cn.xiaoneng.newchatwindow.adapter.bubble.BubbleTool;
import cn.xiaoneng.newchatwindow.mvp.ChatBuilder;
import cn.xiaoneng.newchatwindow.mvp.ChatPresenter;
import cn.xiaoneng.uiview.XNListView;
import cn.xiaoneng.utils.base.GlobalUtilFactory;
import cn.xiaoneng.utils.common.ObserverTools;
import cn.xiaoneng.utils.common.XNGeneralDialog;
import cn.xiaoneng.utils.entity.NMsg;
import cn.xiaoneng.utils.entity.ObMsgBean;
import cn.xiaoneng.valuation.ValuationActivity;

import com.xiaoneng.xnchatui.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天窗口. ChatPresenter 把 SDK 的回调转到这里 (都在主线程), 本页只管显示与操作
 */
public class ChatActivity extends NBaseActivity implements NotifyCloseChatActivity {

    /** 满意度评价页的请求码 */
    private static final int REQUEST_VALUATION = 1001;
    /** 预测消息 (客服正在输入) 的类型 */
    private static final int MSG_PREDICT = 10086;

    private ChatPresenter presenter;
    private ChatMsgAdapter adapter;
    private IChatControl control;
    private XNListView listView;
    private TextView tvTitle, tvKefu, tvCustom;
    /** 列表显示的消息, adapter 持有这个列表 */
    private final List<NMsg> msgList = new ArrayList<>();
    /** 打开聊窗的时间, 企业logo消息排在它之前 */
    private long openTime;
    /**
     * The last known agent name. It is empty until the presenter reports queuing or an agent
     * status, and it is passed along on back press and in the close JSON.
     */
    private String kfName = "";

    @Override
    protected int initLayout() {
        return R.layout.nt_activity_chat;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        ChatBuilder builder = new ChatBuilder(intent.getStringExtra("goodsId"),
                intent.getStringExtra("templateId"), intent.getStringExtra("templateName"));
        // Taken before any history is loaded, so older messages have smaller times. It places the
        // logo message and decides where the history tip goes.
        openTime = MsgUtils.getMsgTime();

        initTitleBar();
        listView = (XNListView) findViewById(R.id.nt_chat_listview);
        adapter = new ChatMsgAdapter(this);
        listView.setAdapter(adapter);
        // The adapter gets this same list object, so later edits to msgList show once the adapter
        // is refreshed.
        adapter.setData(msgList);
        // One BubbleTool instance is shared by the adapter and the presenter.
        BubbleTool bubbleTool = new BubbleTool();
        adapter.setBubbleTool(bubbleTool);

        control = new ChatOperatorControl();
        // The control must exist before onBackPressed or any presenter callback uses it.
        control.init(this, findViewById(R.id.nt_chat_root));

        // 重发 (1000, 附msgID) 与发送状态显示 (1000/1001) 都要重画列表
        ObserverTools.getInstance(ObMsgBean.CHAT_ADAPTER).addXNObserver(this, new ObserverTools.OnObserverToolListener() {
            @Override
            public void onNext(int type, Object... o) throws Exception {
                // Other event types from this observer are ignored.
                if (type == 1000 || type == 1001) {
                    refreshList();
                }
            }
        });

        presenter = new ChatPresenter(this);
        presenter.setBuilder(builder);
        presenter.setBubbleTool(bubbleTool);
        presenter.onCreatView();

        // presenter 就绪后才监听网络: 断网时显示提示, 恢复时重连
        OnNetWorkListener netListener = new OnNetWorkListener() {
            @Override
            public void onWIFI() {
                onNetConnected();
            }

            @Override
            public void onMOBILE() {
                onNetConnected();
            }

            @Override
            public void onERROR() {
                // 0 marks offline, and onNetConnected acts only when it sees 0. The notice uses
                // msgID "offline" so it can be found and removed later.
                GlobalUtilFactory.getGlobalUtil().netStatus = 0;
                NSDKMsgUtils.getInstance().sendSystemMsg("offline", getString(R.string.nt_chat_offline));
            }
        };
        setOnNetWorkListener(netListener);
        // 以打开时的网络状态开始 (同注册时收到的粘性广播)
        checkNetStatus(netListener);
    }

    private void initTitleBar() {
        tvTitle = (TextView) findViewById(R.id.nt_chat_title);
        tvKefu = (TextView) findViewById(R.id.nt_chat_kefu);
        tvCustom = (TextView) findViewById(R.id.nt_chat_custom);
        findViewById(R.id.nt_chat_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.nt_chat_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host's close listener, if any, is notified before the conversation is ended
                // and the window closed.
                if (NSDKMsgUtils.getInstance()._closeBtnClickListener != null) {
                    NSDKMsgUtils.getInstance()._closeBtnClickListener.OnCloseBtnClick();
                }
                presenter.finishConversationAndCloseWindow();
            }
        });
        tvCustom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NSDKMsgUtils.getInstance()._customButtonListener != null) {
                    NSDKMsgUtils.getInstance()._customButtonListener.onCustomButtonClick();
                }
            }
        });
    }

    /**
     * 网络恢复: 去掉断网提示, 重新连接并请求客服
     */
    private void onNetConnected() {
        // Only a change from offline reconnects, so repeated connected broadcasts return here.
        if (GlobalUtilFactory.getGlobalUtil().netStatus != 0) {
            return;
        }
        GlobalUtilFactory.getGlobalUtil().netStatus = 1;
        // The offline notice is removed from both the SDK's list and this list. The view is
        // redrawn only if a row was actually removed.
        NSDKMsgUtils.getInstance().removeSameMsg("offline");
        if (removeRow("offline")) {
            showList();
        }
        // Login and the agent request run in that order on the callback thread, off the main
        // thread.
        NtThreadPools.getInstance().getThread().execute(new Runnable() {
            @Override
            public void run() {
                NSDKMsgUtils.getInstance().loginIM(null);
                NSDKMsgUtils.getInstance().requestWaiter();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so a listener set while another screen was shown takes effect
        // when the user returns.
        tvCustom.setVisibility(NSDKMsgUtils.getInstance()._customButtonListener != null ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // When the control had a panel to hide, back only closes that panel. Otherwise the
        // presenter gets the agent name and the unsent input text.
        if (control.hide()) {
            return;
        }
        presenter.backKeyFunc(kfName, control.getTextFromEdit());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked: returning from the evaluation page always closes the
        // window.
        if (requestCode == REQUEST_VALUATION) {
            onNotifyCloseChatActivity();
        }
    }

    @Override
    public void onNotifyCloseChatActivity() {
        presenter.closeWindow();
    }

    @Override
    protected void onDestroy() {
        presenter.unregisterReceiver();
        adapter.destroy();
        control.destroy();
        ObserverTools.getInstance(ObMsgBean.CHAT_ADAPTER).deleteObservers();
        super.onDestroy();
    }

    // ------------------------------------------------------------ 列表

    /**
     * 显示全部消息并滚到最后
     */
    private void showList() {
        int n = msgList.size();
        // The count is set on the adapter and its MsgTools before the data, so both agree on how
        // many rows to draw.
        adapter.setShowMsgNum(n);
        adapter.getMsgTools().setShowMsgNum(n);
        adapter.setData(msgList);
        // 让 MsgTools 按新的条数计算第一行 (时间轴用)
        adapter.getMsgTools().getShowMsgNum();
        if (n > 0) {
            // Scrolls to the last row. It is skipped on an empty list, where n - 1 would be -1.
            listView.setSelection(n - 1);
        }
    }

    private int indexOfRow(String msgID) {
        for (int i = 0; i < msgList.size(); i++) {
            // Uses msgID.equals, so every row in the list needs a non-null msgID.
            if (msgList.get(i).msgID.equals(msgID)) {
                return i;
            }
        }
        return -1;
    }

    private boolean removeRow(String msgID) {
        int i = indexOfRow(msgID);
        if (i >= 0) {
            msgList.remove(i);
        }
        // Only the first matching row is removed. The result tells the caller whether a redraw is
        // needed.
        return i >= 0;
    }

    private void removePredictRows() {
        // Walks backwards so that removing a row does not shift rows still to be checked.
        for (int i = msgList.size() - 1; i >= 0; i--) {
            if (msgList.get(i).msgType == MSG_PREDICT) {
                msgList.remove(i);
            }
        }
    }

    /**
     * 预测消息放在最后, null 去掉它; 其他消息替换同msgID的行或追加, 并去掉预测行
     * (列表一有更新 presenter 就取消了预测消息的10秒计时)
     */
    public void vOnNotifyFreshOneItem(NMsg msg) {
        // Predict rows are dropped first, so at most one stays in the list and a new predict
        // message replaces the old one at the end.
        removePredictRows();
        if (msg != null) {
            // Predict messages skip the lookup and are always appended. For example, [a, b, p]
            // with b' carrying b's id becomes [a, b'], and with a new predict p2 it becomes [a, b,
            // p2].
            int i = msg.msgType == MSG_PREDICT ? -1 : indexOfRow(msg.msgID);
            if (i >= 0) {
                msgList.set(i, msg);
            } else {
                msgList.add(msg);
            }
        }
        showList();
    }

    /**
     * list 是通知时的拷贝, 到这里时SDK可能已有更新的列表 (如其后载入了历史): 以SDK当前的列表为准
     */
    public void vOnNotifyFreshListview(List<NMsg> list, int location) {
        // Clearing and refilling keeps the same list object that the adapter holds.
        msgList.clear();
        msgList.addAll(NSDKMsgUtils.getInstance().getMsgList());
        showList();
    }

    /**
     * 历史消息载入后: 有本次打开前的消息时, 在其中最后一条之后加历史提示, 并滚到最后
     */
    public void vOnNotifyFreshHistoryMsg(boolean isShowTimeHint, long lastMsgTime) {
        long lastOldTime = -1;
        // Keeps the time of the last chat message that is both before openTime and no later than
        // lastMsgTime. For example, with openTime 500, lastMsgTime 400 and message times 100, 300
        // and 600, the result is 300.
        for (NMsg msg : chatMsgs()) {
            if (msg.msgTime < openTime && msg.msgTime <= lastMsgTime) {
                lastOldTime = msg.msgTime;
            }
        }
        if (isShowTimeHint && lastOldTime >= 0) {
            // The tip is placed at lastOldTime + 1, so it sorts right after that message and
            // before anything newer.
            NSDKMsgUtils.getInstance().sendSystemMsg("historytip", getString(R.string.nt_chat_history_tip), lastOldTime + 1);
        }
        // No redraw happens here; this only scrolls to the end.
        if (!msgList.isEmpty()) {
            listView.setSelection(msgList.size() - 1);
        }
    }

    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    // ------------------------------------------------------------ 设置与客服

    public void getConfigResult(boolean isSuccess) {
        // Function buttons are rebuilt whatever isSuccess is, then the control's buttons are
        // refreshed.
        NChatUIUtil.getIns().setNewChatFunctions(this);
        control.updateButtonStatus();
    }

    /**
     * 设置已有 (网络或缓存): 标题显示企业名, 功能按钮按设置重建
     */
    public void notifySettingsInfo(String corporationName) {
        // An empty name keeps the current title.
        if (!TextUtils.isEmpty(corporationName)) {
            tvTitle.setText(corporationName);
        }
        getConfigResult(true);
    }

    public long getSendLogoMsgTime() {
        return openTime;
    }

    public void setKeFuInfo(String info) {
        tvKefu.setText(info);
    }

    public void vOnNotifyQueuingKFName(String waiterName) {
        // An empty name keeps the previous kfName, while the label always switches to the queuing
        // text.
        if (!TextUtils.isEmpty(waiterName)) {
            kfName = waiterName;
        }
        tvKefu.setText(R.string.nt_chat_queuing);
    }

    public void vOnNotifyKefuStatus(String kfname, int status) {
        // Stored even when empty, unlike in the queuing case.
        kfName = kfname;
        presenter.setNameView(status, kfname);
    }

    public void vOnNotifyConverStatus(int newconver) {
        presenter.showHistoryMsg(newconver);
        NChatUIUtil.getIns().refreshEvaluateSuccess(this);
        control.refreshEvaluateFunction(true);
    }

    /**
     * 访客状态 (客服端): 与客服状态同样显示在标题栏
     */
    public void vOnNotifyVistorStatus(int status) {
        // Pairs the visitor status with the last known agent name.
        presenter.setNameView(status, kfName);
    }

    // ------------------------------------------------------------ 评价

    public void goValuation() {
        // The result comes back in onActivityResult under REQUEST_VALUATION.
        startActivityForResult(new Intent(this, ValuationActivity.class), REQUEST_VALUATION);
    }

    public void vOnNotifyEvaluatedResult(int errortype, String content, long time) {
        // 0 means success. The notice includes the content when there is any.
        if (errortype == 0) {
            String text = TextUtils.isEmpty(content) ? getString(R.string.nt_chat_evaluate_success)
                    : getString(R.string.nt_chat_evaluate_success_content, content);
            NSDKMsgUtils.getInstance().sendSystemMsg("evaluate", text);
            NChatUIUtil.getIns().setEvaluateSuccess(this);
            control.refreshEvaluateFunction(true);
        } else {
            toast(getString(R.string.nt_chat_evaluate_failed));
        }
    }

    public void vOnNotifyInviteEvaluate(String converid) {
        NSDKMsgUtils.getInstance().sendSystemMsg("evaluate", getString(R.string.nt_chat_invite_evaluate));
        NChatUIUtil.getIns().refreshEvaluateSuccess(this);
        control.refreshEvaluateFunction(true);
    }

    // ------------------------------------------------------------ 转接, 留言, 超媒体

    public void vOnShowTransferTip(String targetName, int timeout, String taskid) {
        toast(getString(R.string.nt_chat_transfer_tip, targetName));
    }

    public void vSendTransferResult(int timeout, String taskid) {
        toast(getString(R.string.nt_chat_transfer_done));
    }

    public void vNotifyEnterLeavmsg() {
        toast(getString(R.string.nt_chat_leave_msg));
    }

    public void vOnNotifyOpenHyperPage(Intent intent) {
        startActivity(intent);
    }

    public void openPopHyper(Intent intent) {
        startActivity(intent);
    }

    public void vOnNotifyRreshButtomHyperMedia(String url, String html) {
        control.setNavigationbar(url, html);
    }

    // ------------------------------------------------------------ 关闭

    public void showGiveUpQueneTip() {
        XNGeneralDialog dialog = new XNGeneralDialog(this);
        // Only confirm gives up the queue and closes; back leaves everything as is.
        dialog.builder(dialog, getString(R.string.nt_chat_giveup_queue_tip), getString(R.string.xn_confirm),
                getString(R.string.xn_cancel), new XNGeneralDialog.OnCustomDialogListener() {
                    @Override
                    public void back(String name) {
                        // 对话框已关闭, 继续排队
                    }

                    @Override
                    public void confirm(String name) {
                        presenter.closeWindow();
                    }
                });
    }

    /**
     * 关闭时的会话信息: 会话id, 客服名, 时间, 消息数
     */
    public JSONObject getCloseChatWindowJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("converid", GlobalUtilFactory.getGlobalUtil().converId);
            json.put("kfname", kfName);
            json.put("time", MsgUtils.getMsgTime());
            // Counts only messages from both sides currently in this list, not system or predict
            // rows.
            json.put("msgcount", chatMsgs().size());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 列表中双方的消息 (不含系统消息与预测消息)
     */
    private List<NMsg> chatMsgs() {
        List<NMsg> list = new ArrayList<>();
        for (NMsg msg : msgList) {
            if (msg.superMsgType != 0 && msg.msgType != MSG_PREDICT) {
                list.add(msg);
            }
        }
        return list;
    }

    public void closeWindow() {
        // The messages are sent and the last one saved before finish, while the list is still
        // intact.
        presenter.sendCloseMsg(chatMsgs());
        presenter.saveLastMsg();
        finish();
    }
}
