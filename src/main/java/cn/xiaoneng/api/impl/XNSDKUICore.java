/*
 * Public entry point of the chat SDK, kept as one lazily created instance returned by getInstance.
 * Most calls pass straight to the NSDKMsgUtils singleton. Setter-style calls write into the
 * GlobalUtil returned by GlobalUtilFactory. The initSDK overloads build a GlobalConfig with
 * clientType 2 and hand it to NSDKMsgUtils.init. The startChat overloads fill an implicit Intent,
 * check storage permission and launch the chat screen. The class also keeps two lists of
 * plus-panel buttons that other code reads back through the getAll methods.
 */
package cn.xiaoneng.api.impl;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import cn.xiaoneng.api.Ntalker;
import cn.xiaoneng.api.inf.NtalkerAPI4User;
import cn.xiaoneng.api.inf.outer.CustomGoodsUICallback;
import cn.xiaoneng.api.inf.outer.OnBackBtnClickListener;
import cn.xiaoneng.api.inf.outer.OnCloseBtnClickListener;
import cn.xiaoneng.api.inf.outer.OnCustomButtonListener;
import cn.xiaoneng.api.inf.outer.OnHyperMsgListener;
import cn.xiaoneng.api.inf.outer.OnMsgLongClickListener;
import cn.xiaoneng.api.inf.outer.OnPlusFunctionClickListener;
import cn.xiaoneng.api.inf.outer.OnReceiveNMsgListener;
import cn.xiaoneng.api.inf.outer.OnSendMsgResultListener;
import cn.xiaoneng.api.inf.outer.OnUnreadMsgListener;
import cn.xiaoneng.api.inf.outer.OnUrlClickListener;
import cn.xiaoneng.api.inf.outer.XNGoodsListener;
import cn.xiaoneng.chatuicore.NSDKMsgUtils;
import cn.xiaoneng.funcplus.FunctionSettingsBody;
import cn.xiaoneng.manager.SDKCoreManager;
import cn.xiaoneng.manager.bean.ChatParamsBody;
import cn.xiaoneng.manager.inf.outer.NtalkerCoreCallback;
import cn.xiaoneng.manager.inf.outer.NtalkerGetTemplateIdsCallbak;
import cn.xiaoneng.network.utils.NLogger.AndroidLogAdapter;
import cn.xiaoneng.network.utils.NLogger.CsvFormatStrategy;
import cn.xiaoneng.network.utils.NLogger.DiskLogAdapter;
import cn.xiaoneng.network.utils.NLogger.FormatStrategy;
import cn.xiaoneng.network.utils.NLogger.LogStrategy;
import cn.xiaoneng.network.utils.NLogger.NLogger;
import cn.xiaoneng.network.utils.NLogger.PrettyFormatStrategy;
import cn.xiaoneng.nsettings.NtSettingsActivity;
import cn.xiaoneng.push.PushType;
import cn.xiaoneng.trailcollector.TrailCollector;
import cn.xiaoneng.utils.base.GlobalConfig;
import cn.xiaoneng.utils.base.GlobalUtil;
import cn.xiaoneng.utils.base.GlobalUtilFactory;
import cn.xiaoneng.utils.permisions.PermisionUtils;

import com.xiaoneng.xnchatui.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class XNSDKUICore implements NtalkerAPI4User {

    /**
     * Single shared instance, created on the first getInstance call; the two button lists below
     * live on it, so they persist across calls for as long as the process keeps this object.
     */
    private static XNSDKUICore _XNSDKUICore = null;
    /**
     * System/default plus-panel buttons, filled by addSystemPlusFunction and emptied by
     * clearAllDefaultPlusFunctions. It stays null until one of the methods that lazily creates it
     * is called.
     */
    private List<FunctionSettingsBody> plusFunctionList = null;
    /**
     * Caller-added buttons from addPlusFunction, returned as-is by getAllDefinePlusFunctions; kept
     * apart from plusFunctionList.
     */
    private List<FunctionSettingsBody> customeFunctionList = null;
    /**
     * Written as plusFunctionType on entries in both lists, so the type alone does not tell the
     * lists apart; isDefineFunc is the field set differently.
     */
    private final int FUNC_SELFDEFINE = 1;

    /**
     * 初始化外部接口单例
     *
     * @return 返回值
     */
    public static XNSDKUICore getInstance() {
        // The first call creates the instance and later calls return that same object.
        if (_XNSDKUICore == null) {
            _XNSDKUICore = new XNSDKUICore();
        }
        return _XNSDKUICore;
    }

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private XNSDKUICore() {
    }

    /**
     * 设置用户权限
     *
     * @param activity 页面参数
     * @param requestCode 请求code
     * @param permissions 权限组
     * @return 0 失败，1 已发起请求，2 权限均已授予
     */
    @Override
    public int setPermissions(Activity activity, int requestCode, String... permissions){
        // Any exception from the permission APIs is swallowed and reported as 0, the same code as
        // bad input.
        try {

            // A null activity or a null varargs array gives 0 and sends no request.
            if(activity==null || permissions==null)
                return 0;

            List<String> permissionlist=new ArrayList<String>();

            for(String permission : permissions) {

                // Null or blank entries are skipped, so an array holding only blanks leaves the
                // list empty and the method returns 2.
                if(permission==null || permission.trim().length()==0)
                    continue;

                // Only permissions not yet granted are collected; with CAMERA granted and
                // RECORD_AUDIO not, only RECORD_AUDIO is requested.
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionlist.add(permission);
                }

            }

            // Nothing left to ask for, so every usable permission was already granted.
            if(permissionlist.size()==0)
                return 2;

            // The system answers later through the activity's onRequestPermissionsResult with this
            // requestCode, so a return of 1 only means the dialog was started, not that access was
            // given.
            ActivityCompat.requestPermissions(activity, permissionlist.toArray(new String[0]), requestCode);

            return 1;

        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 销毁SDK
     *
     * @return 返回值
     */
    @Override
    public int destroySDK() {
        // The result code comes unchanged from NSDKMsgUtils.destroyNSDK.
        return NSDKMsgUtils.getInstance().destroyNSDK();
    }

    /**
     * debug模式: 开启日志输出
     *
     * @param debugModel 是否开启日志功能,以供接口调用方便开发者调试
     * @return 返回值
     */
    @Override
    public int enableDebug(final boolean debugModel) {

        // When no GlobalUtil is available the debug flag is not stored, but the logger adapters
        // below are still reconfigured.
        GlobalUtil globalUtil= GlobalUtilFactory.getGlobalUtil();

        if (globalUtil!= null) {
            globalUtil.isDebug = debugModel;
        }

        // Debug on installs two adapters: logcat output through the pretty format and a CSV disk
        // log, both tagged NtalkerLog.
        if (debugModel) {

            FormatStrategy formatStrategy=PrettyFormatStrategy.newBuilder()
                    .showThreadInfo(false) // 隐藏线程信息
                    .methodCount(2) // method数量
                    .logStrategy(new LogStrategy() { // 更改log策略以打印随机数log颜色
                        // Holds the previous prefix digit so that two consecutive log lines never
                        // get the same prefix.
                        private int last;
                        @Override
                        public void log(int priority, String tag, String message) {
                            Log.println(priority, randomKey() + tag, message);
                        }

                        private String randomKey() {
                            // Picks a digit from 0 to 9; if it equals the last one it moves up by
                            // one modulo 10, so last 9 with random 9 gives 0. The digit is put in
                            // front of the tag, for example "3NtalkerLog".
                            int random = (int) (10 * Math.random());
                            if (random == last) {
                                random = (random + 1) % 10;
                            }
                            last = random;
                            return String.valueOf(random);
                        }
                    })
                    .tag("NtalkerLog")
                    .build();

            // Clearing first keeps repeated enableDebug(true) calls from stacking duplicate
            // adapters and printing each line twice.
            NLogger.clearLogAdapters();

            //android
            NLogger.addLogAdapter(AndroidLogAdapter.getInstance(formatStrategy));

            FormatStrategy diskFormatStrategy =
                    CsvFormatStrategy.newBuilder()
                            .tag("NtalkerLog")
                            .build();

            //DiskLog写入本地文件
            NLogger.addLogAdapter(DiskLogAdapter.getInstance(diskFormatStrategy));

        } else {
            // With debug off every adapter is removed, so NLogger output goes nowhere.
            NLogger.clearLogAdapters();
        }

        // Always returns 0, whichever branch ran.
        return 0;
    }

    /**
     * 用户初始化用户登录信息
     *
     * @param userid 用户id
     * @param uname uname
     * @param loginResult     登录返回参数
     * @return 返回值
     */
    @Override
    public int login(String userid,String uname,final NtalkerCoreCallback loginResult) {

        // A null or empty userid returns 11001 straight away; loginResult is not called in that
        // case.
        if(TextUtils.isEmpty(userid)) {
            return 11001;
        }

        // Otherwise the code and the later callback come from NSDKMsgUtils.login.
        return NSDKMsgUtils.getInstance().login(userid,uname,loginResult);
    }

    /**
     * 退出登录
     *
     * @return 返回值
     */
    @Override
    public int logout() {
        return NSDKMsgUtils.getInstance().logout();
    }

    /**
     * 请求开始行为轨迹收集
     *
     * @param trailbody 行为轨迹相关参数
     * @return 返回值
     */
    @Override
    public int startTrail(final TrailCollector... trailbody) {
        // The varargs arrive as an array and are forwarded as that array.
        return NSDKMsgUtils.getInstance().startTrail(trailbody);
    }

    /**
     * 当sdk内部收到新消息时回调
     *
     * @param mListener listen
     */
    @Override
    public void setOnUnreadMsgListener(OnUnreadMsgListener mListener) {

        NSDKMsgUtils.getInstance().setOnUnreadMsgListener(mListener);
    }

    /**
     * 请求权限
     *
     * @param activity 相关页面
     * @param permissions 对应权限组
     */
    @Override
    public void requestPermissions(Activity activity,String...permissions){
        // Uses the fixed request code 200 and drops setPermissions' result code.
        setPermissions(activity,200,permissions);
    }

    /**
     * 外部接口：启动聊天视图
     *
     * @param context 该属性对于Android平台不可为空
     * @param goodsId 用户需要进行咨询的商品Id，可为空
     * @param templateid 后台配置模板Id，可为空
     * @return 返回值
     */
    @Override
    public int startChat(final Context context, final String goodsId, final String templateid) {
        // The chat screen is reached through the implicit action packageName + ".chatwindow", for
        // example "com.example.app.chatwindow". Android only starts it if an activity in the app
        // declares that action.
        final Intent intent = new Intent();
        String packageName = context.getPackageName();
        intent.setAction(packageName + ".chatwindow");
        // Null ids are put in as null extras; the receiving screen reads them under the keys
        // goodsId and templateId.
        intent.putExtra("goodsId", goodsId);
        intent.putExtra("templateId", templateid);
        startChat(intent, context);
        // Returns 1 even when the storage check below stops the launch.
        return 1;
    }

    /**
     * 外部接口：启动聊天视图
     *
     * @param context          该属性对于Android平台不可为空
     * @param goodsId          用户需要进行咨询的商品Id，可为空
     * @param templateid       后台配置模板Id，可为空
     * @param xiaonengpagetype 模板名称
     * @return 返回值
     */
    @Override
    public int startChat(final Context context, final String goodsId, final String templateid, final String xiaonengpagetype) {

        final Intent intent = new Intent();
        String packageName = context.getPackageName();
        intent.setAction(packageName + ".chatwindow");
        intent.putExtra("goodsId", goodsId);
        intent.putExtra("templateId", templateid);
        // This overload also adds templateName, holding xiaonengpagetype, on top of the same
        // extras as the three-argument form.
        intent.putExtra("templateName", xiaonengpagetype);
        startChat(intent, context);
        return 1;
    }

    /**
     * 内部方法 启动聊天对话页面
     *
     * @param intent intent
     * @param context context
     */
    private void startChat(final Intent intent, Context context) {
        // The cast needs context to be an Activity; any other Context throws ClassCastException
        // here. When the storage check fails, nothing below runs and the login flag is not set.
        if (PermisionUtils.checkStorage((Activity) context)) {
            // Sets the login flag and makes sure plusFunctionList exists before the chat screen
            // starts; the returned list itself is not used here.
            SDKCoreManager.getInstance().setLoginFlag(true);
            getAllDefaultPlusFunctions(context);
            context.startActivity(intent);
        }
    }

    /**
     * 获取模板信息
     *
     * @param callback 回调模板信息
     */
    @Override
    public void getTemplateIdInfo(NtalkerGetTemplateIdsCallbak callback) {
        // Only registers the callback with NSDKMsgUtils; the template ids arrive through it.
        NSDKMsgUtils.getInstance().setOnGetTemplateIdInfos(callback);
    }

    /**
     * 接收Nmessage消息
     *
     * @param onReceiveNMsgListener 回调
     */
    @Override
    public void setOnReceiveNMsgListener(OnReceiveNMsgListener onReceiveNMsgListener) {
        NSDKMsgUtils.getInstance().setOnReceiveNMsgListener(onReceiveNMsgListener);
    }

    /**
     * 移除接收Nmessage消息监听器
     */
    @Override
    public void removeReceiveNmsgListener() {
        NSDKMsgUtils.getInstance().removeReceiveNMsgListener();
    }

    /**
     * 发送消息，为空时不发送
     *
     * @param msgs 消息内容
     */
    @Override
    public void sendNMsg(final String msgs) {
        // Null or empty text is dropped. Whitespace-only text is still sent, because
        // TextUtils.isEmpty does not trim.
        if (!TextUtils.isEmpty(msgs))
            NSDKMsgUtils.getInstance().sendTextMsg2Net(msgs);
    }

    /**
     * 提供监听是否发送成功
     *
     * @param resultListener 回调
     */
    @Override
    public void setOnSendNmsgResultListener(OnSendMsgResultListener resultListener) {
        NSDKMsgUtils.getInstance().setSendMsgResultListener(resultListener);
    }

    /**
     * 移除发送消息监听器
     */
    @Override
    public void removeSendNmsgResultListener() {
        NSDKMsgUtils.getInstance().removeSendMsgResultListener();
    }

    /**
     * 消息链接点击事件
     *
     * @param onMsgClickListener 回调
     */
    @Override
    public void setOnUrlClickListener(OnUrlClickListener onMsgClickListener) {
        NSDKMsgUtils.getInstance().setOnUrlClickListener(onMsgClickListener);
    }

    /**
     * 反注册点击消息通知事件
     */
    @Override
    public void removeUrlClickListener() {
        NSDKMsgUtils.getInstance().removeUrlClickListener();
    }

    /**
     * 消息长按事件
     *
     * @param onMsgLongClickListener 回调
     */
    @Override
    public void setOnMsgLongClickListener(OnMsgLongClickListener onMsgLongClickListener) {
        NSDKMsgUtils.getInstance().setOnMsgLongClickListener(onMsgLongClickListener);
    }

    /**
     * 反注册消息长按事件
     */
    @Override
    public void removeMsgLongClickListener() {
        NSDKMsgUtils.getInstance().removeMsgLongClickListener();
    }

    /**
     * 首次SDK初始化入口
     *
     * @param context 该属性对于Android平台不可为空
     * @param appKey 小能系统分配的唯一Site标识
     * @return 返回值
     */
    @Override
    public int initSDK(final Context context, final String appKey) {
        // The permission request runs first and does not wait for the user's answer. It is made
        // only when context is an Activity; an application context initializes without it.
        requestPermissions(context);
        // A new GlobalConfig is built on each init call; only the fields set here differ from its
        // defaults.
        final GlobalConfig config = new GlobalConfig();
        config.siteId = appKey;
        // The site id also goes into the static GlobalUtilFactory.siteId. Only this overload and
        // the serverAddress overload without a callback do this.
        GlobalUtilFactory.siteId = appKey;
        config.clientType = 2;

        // Uses the server address returned by getFlashServer when it is non-null. A null result
        // leaves serverHeader at whatever GlobalConfig holds by default.
        final String serverurl = NSDKMsgUtils.getInstance().getFlashServer(context);
        if (serverurl!=null){
            config.serverHeader = serverurl;
            NLogger.t("服务器地址").i(config.serverHeader);
        }
        // Unlike the other overloads, this one returns init's result code, and it passes no
        // callback.
        return NSDKMsgUtils.getInstance().init(context, config, null);
    }

    private void requestPermissions(Context context) {
        // The five runtime permissions the SDK asks for at init: phone state, microphone, external
        // storage read and write, and camera.
        String[] permissions={Manifest.permission.READ_PHONE_STATE,Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA};
        // Goes through Ntalker.getInstance() rather than calling this object directly; a
        // non-Activity context is skipped without a request.
        if (context instanceof Activity)
            Ntalker.getInstance().requestPermissions((Activity) context,permissions);
    }

    /**
     * 外部接口：启动聊天页面
     *
     * @param context 该属性对于Android平台不可为空
     * @param chatBody 聊天参数
     * @return 返回值
     */
    @Override
    public int startChat(Context context, ChatParamsBody chatBody) {
        // Uses goodsId and settingId from the body, with settingId passed as the template id; a
        // null body falls back to empty strings for both.
        if(chatBody!=null)
            return startChat(context,chatBody.goodsId,chatBody.settingId);
        return startChat(context,"","");
    }

    /**
     * 外部接口：启动聊天页面
     *
     * @param context 该属性对于Android平台不可为空
     * @return 返回值
     */
    @Override
    public int startChat(Context context) {
        // Passes a null body, which ends in startChat(context, "", "").
        return startChat(context,null);
    }

    /**
     * 首次SDK初始化入口
     *
     * @param context 该属性对于Android平台不可为空
     * @param appKey 小能系统分配的唯一Site标识
     * @param result 回调
     */
    @Override
    public void initSDK(final Context context, final String appKey, final NtalkerCoreCallback result) {
        // This overload sets no server address and no static siteId, requests no permissions, and
        // returns nothing; the outcome reaches the caller only through result.
        final GlobalConfig config = new GlobalConfig();
        config.siteId = appKey;
        config.clientType = 2;
        NSDKMsgUtils.getInstance().init(context, config, result);
    }

    /**
     * 首次SDK初始化入口
     *
     * @param context       该属性对于Android平台不可为空
     * @param appKey        小能系统分配的唯一Site标识
     * @param serverAddress SDK服务器地址，若为空则为默认地址
     */
    @Override
    public void initSDK(final Context context, final String appKey, String serverAddress) {
        final GlobalConfig config = new GlobalConfig();
        config.siteId = appKey;
        GlobalUtilFactory.siteId = appKey;
        // The address is copied to GlobalUtil even when it is null or empty, which overwrites any
        // earlier value there.
        if (GlobalUtilFactory.getGlobalUtil() != null) {
            GlobalUtilFactory.getGlobalUtil().serverHeader = serverAddress;
        }
        // An explicit address wins. Otherwise getFlashServer is tried, and it is called twice,
        // once to test for null and once to read the value.
        if (!TextUtils.isEmpty(serverAddress)) {
            config.serverHeader = serverAddress;
        } else {
            if(NSDKMsgUtils.getInstance().getFlashServer(context) !=null) {
                config.serverHeader = NSDKMsgUtils.getInstance().getFlashServer(context);
                NLogger.t("服务器地址").i(config.serverHeader);
            }
        }
        config.clientType = 2;
        NSDKMsgUtils.getInstance().init(context, config, null);
    }

    /**
     * 初始化SDK入口
     *
     * @param context 该属性对于Android平台不可为空
     * @param appKey 小能系统分配的唯一Site标识
     * @param serverAddress 服务器地址，若为空则为默认地址
     * @param result 回调
     */
    @Override
    public void initSDK(final Context context, final String appKey, final String serverAddress, final NtalkerCoreCallback result) {
        final GlobalConfig config = new GlobalConfig();
        config.siteId = appKey;
        // Null or empty serverAddress leaves the default header; no flash-server fallback is tried
        // in this overload.
        if (serverAddress != null && serverAddress.length() != 0) {
            config.serverHeader = serverAddress;
        }
        config.clientType = 2;
        NSDKMsgUtils.getInstance().init(context, config, result);
    }

    /**
     * 超媒体文件返回
     *
     * @param onHypermMsgListener 回调
     */
    @Override
    public void setOnHyperMsgListener(OnHyperMsgListener onHypermMsgListener) {
        NSDKMsgUtils.getInstance().setOnHyperMsgListener(onHypermMsgListener);
    }

    /**
     * 移除超媒体文件返回监听器
     */
    @Override
    public void removeHyperMsgListener() {
        NSDKMsgUtils.getInstance().removeHyperMsgListener();
    }

    /**
     * 添加自定义功能按钮
     *
     * @param functionName 功能名称
     * @param functionIcon 功能图标
     * @return 成功返回0，名称为空返回30
     */
    @Override
    public int addPlusFunction(final String functionName, final int functionIcon) {
        // The list is created before the name is validated, so even a rejected call leaves an
        // empty list behind.
        if (customeFunctionList == null) {
            customeFunctionList = new ArrayList<FunctionSettingsBody>();
        }

        // A null or blank name returns 30 and adds nothing.
        if (functionName == null || functionName.trim().length() == 0)
            return 30;

        FunctionSettingsBody functionSettingsBody = new FunctionSettingsBody();
        functionSettingsBody.plusFunctionType = FUNC_SELFDEFINE;
        functionSettingsBody.isDefineFunc = true;
        functionSettingsBody.functionName = functionName;
        functionSettingsBody.functionIcon = functionIcon;
        // Duplicates are filtered only as far as FunctionSettingsBody.equals treats two separately
        // built entries as equal.
        if (!customeFunctionList.contains(functionSettingsBody)) {
            customeFunctionList.add(functionSettingsBody);
        }
        return 0;
    }

    /**
     * 添加系统Function
     *
     * @param functionName     名称
     * @param functionIcon     icon
     * @param isDefineFunction 是否
     * @return 返回值
     */
    public int addSystemPlusFunction(String functionName, int functionIcon, boolean isDefineFunction) {
        if (plusFunctionList == null) {
            plusFunctionList = new ArrayList<FunctionSettingsBody>();
        }

        if (functionName == null || functionName.trim().length() == 0)
            return 30;

        FunctionSettingsBody addfunctionSettingsBody = null;
        // Scans the whole list and keeps the last entry whose name matches; only that one entry is
        // removed below.
        for (int i = 0; i < plusFunctionList.size(); i++) {
            if (plusFunctionList.get(i).functionName.equals(functionName))
                addfunctionSettingsBody = plusFunctionList.get(i);
        }

        // Removing before adding means that registering an existing name replaces its entry and
        // moves it to the end of the list.
        if (addfunctionSettingsBody != null) plusFunctionList.remove(addfunctionSettingsBody);

        FunctionSettingsBody functionSettingsBody = new FunctionSettingsBody();
        functionSettingsBody.plusFunctionType = FUNC_SELFDEFINE;
        functionSettingsBody.isDefineFunc = isDefineFunction;
        functionSettingsBody.functionName = functionName;
        functionSettingsBody.functionIcon = functionIcon;
        // Needs GlobalUtilFactory.appContext to be set. A name equal to the xn_function_setting
        // string gets NtSettingsActivity as its target class, and other names get no class.
        if (functionName.equals(GlobalUtilFactory.appContext.getResources().getString(R.string.xn_function_setting))) {
            functionSettingsBody.functionClass = NtSettingsActivity.class;
        }

        if (!plusFunctionList.contains(functionSettingsBody)) {
            plusFunctionList.add(functionSettingsBody);
        }
        return 0;
    }

    /**
     * 获取所有自定义功能按钮集合
     *
     * @return 自定义功能按钮集合
     */
    public List<FunctionSettingsBody> getAllDefinePlusFunctions(Context context) {
        // Returns the live list, not a copy, so changes made by the caller change the stored
        // buttons. The context argument is not used.
        if (customeFunctionList == null) {
            customeFunctionList = new ArrayList<FunctionSettingsBody>();
            return customeFunctionList;
        }
        return customeFunctionList;
    }

    /**
     * 获取所有默认功能按钮集合
     *
     * @return 默认功能按钮集合
     */
    public List<FunctionSettingsBody> getAllDefaultPlusFunctions(Context context) {
        // Also returns the live list, and startChat relies on this call to create it; the context
        // argument is not used.
        if (plusFunctionList == null) {
            plusFunctionList = new ArrayList<FunctionSettingsBody>();
            return plusFunctionList;
        }
        return plusFunctionList;
    }

    /**
     * 清空默认功能按钮集合
     *
     * @param content context
     */
    public void clearAllDefaultPlusFunctions(Context content) {
        // Empties the existing list in place, so lists already handed out by
        // getAllDefaultPlusFunctions become empty too.
        if (plusFunctionList != null) {
            plusFunctionList.clear();
        }
    }

    /**
     * 获取所有功能按钮
     *
     * @return 功能按钮集合
     */
    public List<FunctionSettingsBody> getUserDefaultPlusFunctions(Context context) {
        // Builds a new list with the same entry objects, so adding to or removing from the result
        // leaves plusFunctionList unchanged, while editing an entry changes the shared object.
        List<FunctionSettingsBody> firstFuncList = new ArrayList<FunctionSettingsBody>();
        List<FunctionSettingsBody> funcList = getAllDefaultPlusFunctions(context);
        for (FunctionSettingsBody bean : funcList) {
            firstFuncList.add(bean);
        }
        return firstFuncList;
    }

    /**
     * 加号功能点击事件
     *
     * @param onPlusFunctionClickListener 回调
     */
    @Override
    public void setOnPlusFunctionClickListener(OnPlusFunctionClickListener onPlusFunctionClickListener) {
        NSDKMsgUtils.getInstance().setOnPlusFunctionClickListener(onPlusFunctionClickListener);
    }

    /**
     * 移除加号功能点击事件
     */
    @Override
    public void removePlusFunctionClickListener() {
        NSDKMsgUtils.getInstance().removePlusFunctionClickListener();
    }

    /**
     * 返回按钮监听回调
     *
     * @param finishChatACtivityListener 回调
     */
    @Override
    public void setOnBackBtnListener(OnBackBtnClickListener finishChatACtivityListener) {
        NSDKMsgUtils.getInstance().setOnBackBtnClickListener(finishChatACtivityListener);
    }

    /**
     * 关闭按钮监听回调
     * 客户自定义关闭按钮的点击处理逻辑，只需要传入点击回调即可
     *
     * @param closeBtnListener 回调
     */
    @Override
    public void setOnCloseBtnListener(OnCloseBtnClickListener closeBtnListener) {
        NSDKMsgUtils.getInstance().setOnCloseBtnClickListener(closeBtnListener);
    }

    /**
     * 移除返回按钮点击监听器
     */
    @Override
    public void removeBackBtnClickListener() {
        NSDKMsgUtils.getInstance().removeBackBtnClickListener();
    }

    /**
     * 移除关闭按钮点击监听器
     */
    @Override
    public void removeCloseBtnClickListener() {
        NSDKMsgUtils.getInstance().removeCloseBtnClickListener();
    }

    /**
     * 设置自定义商品UI回调
     *
     * @param callback 回调
     */
    @Override
    public void setCustomGoodsUICallback(CustomGoodsUICallback callback) {
        NSDKMsgUtils.getInstance().setCustomGoodsUI(callback);
    }

    /**
     * 移除自定义接口
     */
    @Override
    public void removeCustomGoodsUICallback() {
        NSDKMsgUtils.getInstance().removeCustomGoodsUI();
    }

    /**
     * 设置用户头像
     *
     * @param bitmap 资源参数
     */
    @Override
    public void setUsersHeadIcon(Bitmap bitmap) {
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        // A null bitmap is ignored and the earlier portrait stays; nothing is stored while
        // GlobalUtil is unavailable.
        if (bitmap!=null&&globalUtil!=null){
            globalUtil.vistorPortrait = bitmap;
        }
    }

    /**
     * 设置用于超媒体中点击事件回调中的数据，
     *
     * @param data 数据
     */
    @Override
    public void setHyperMediaData(Map<String, String> data) {
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        // A null map is ignored rather than clearing the earlier data, and the map is stored by
        // reference.
        if (data!=null&&globalUtil!=null){
            globalUtil.hyperdata = data;
        }
    }

    /**
     * 初始化推送服务
     *
     * @param context  context
     * @param pushType 推送类型
     */
    @Override
    public void initNtPush(final Context context, final PushType pushType) {
        // A null context is ignored, and push setup gets the application context, which is not
        // tied to an activity's lifetime.
        if (context == null) {
            return;
        }
        NSDKMsgUtils.getInstance().initNtPush(context.getApplicationContext(), pushType);
    }

    /**
     * 开启或关闭 push推送
     *
     * @param ispush 参数
     */
    @Override
    public void setPushEnable(boolean ispush) {
        NSDKMsgUtils.getInstance().setPushEnable(ispush);
    }

    /**
     * 收到推送消息
     *
     * @param bundle 参数
     */
    @Override
    public void onReceivePushMessage(Bundle bundle) {
        NSDKMsgUtils.getInstance().onReceivePushMessage(bundle);
    }

    /**
     * 设置行为轨迹特征验证
     *
     * @param trailSignId 特征验证id
     */
    @Override
    public void setTrailSignId(String trailSignId) {
        // When GlobalUtil is unavailable the id is dropped without notice.
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil != null) {
            globalUtil.setTrailSignId(trailSignId);
        }
    }

    /**
     * 设置是否默认拉取历史纪录 HistoryDataMode
     */
    @Override
    public void settLoadHistoryMsgMode(int modeType) {
        // Same as above: the mode is dropped without notice while GlobalUtil is unavailable.
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil != null) {
            globalUtil.setHistoryDataMode(modeType);
        }
    }

    /**
     * 接口传递商品信息
     *
     *  @param xnGoodsListener 参数
     */
    @Override
    public void setXNGoodsListenerCallback(XNGoodsListener xnGoodsListener) {
        NSDKMsgUtils.getInstance().setXNGoodsListener(xnGoodsListener);
    }

    /**
     * 移除接口传递商品信息
     */
    @Override
    public void removeXNGoodsListenerCallback() {
        NSDKMsgUtils.getInstance().removeXNGoodsListener();
    }

    /**
     * 设置模板ID
     *
     * @param templateID 模板id
     */
    @Override
    public void setTemplateID(String templateID) {
        // An empty id is ignored. Unlike the other setters, the GlobalUtil here is used without a
        // null check.
        if (!TextUtils.isEmpty(templateID)) {
            GlobalUtilFactory.getGlobalUtil().templateId = templateID;
        }
    }

    @Override
    public void setCustomButton(OnCustomButtonListener onCustomButtonListener) {
        // Only stores the listener in NSDKMsgUtils; removeCustomButton below undoes this.
        NSDKMsgUtils.getInstance().setOnCustomButtonListener(onCustomButtonListener);
    }

    @Override
    public void removeCustomButton() {
        NSDKMsgUtils.getInstance().removeOnCustomButtonListener();
    }

    /**
     * 切换站点
     */
    @Override
    public void changeSiteId() {
       // Takes no new site id; the switch is handled entirely by NSDKMsgUtils.changeSiteId.
       NSDKMsgUtils.getInstance().changeSiteId();
    }

}
