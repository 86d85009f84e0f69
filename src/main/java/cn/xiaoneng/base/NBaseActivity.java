/*
 * Base activity that builds a title-less screen from the layout id a subclass returns in
 * initLayout, and gives subclasses a toast helper, a typed view lookup and network-state
 * callbacks. Subclasses whose package name lacks cn.xiaoneng get a dark status bar, the rest a
 * transparent one. setOnNetWorkListener registers a connectivity receiver and a screen receiver
 * that both feed checkNetStatus, which maps the active network to onWIFI, onMOBILE or onERROR.
 * onDestroy unregisters whichever receivers were created and restores the screen density;
 * handleAnrError restarts the app from its launch intent and ends the process.
 */
package cn.xiaoneng.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import cn.xiaoneng.utils.base.GlobalUtilFactory;
import cn.xiaoneng.utils.common.ToastUtils;
import cn.xiaoneng.utils.common.XNScreenTool;
import cn.xiaoneng.utils.common.XNStatusBarUtil;

import solid.ren.skinlibrary.base.SkinBaseActivity;

public abstract class NBaseActivity extends SkinBaseActivity{

	protected abstract int initLayout();

	private ToastUtils toastUtils;

	private BroadcastReceiver networkConnectReceiver, screenBroadcastReceiver;

	public Context context;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is why this precedes the
		// layout inflation below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (!getClass().getPackage().getName().contains("cn.xiaoneng")) {
			XNStatusBarUtil.StatusBarDarkMode(this);
		} else {
			XNStatusBarUtil.transparencyBar(this);
		}
		// Applied before setContentView and undone by XNScreenTool.restore in onDestroy.
		XNScreenTool.setCustomDensity(this,getApplication());
		setContentView(initLayout());
		// toast and checkNetStatus read this field; onResume sets it again.
		context = this;
		
		toastUtils = new ToastUtils();
	}

	/**
	 * Only an appStatus of exactly -1 triggers the restart path.
	 */
	private void intGC(){
		if(GlobalUtilFactory.appStatus==-1){
			handleAnrError();
		}
	}


	/**
	 * 处理异常
	 */
	public void handleAnrError() {
		Intent it = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (it != null) {
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(it);
        }
		// Runs whether or not a launch intent was found, so the process always ends here.
		System.exit(0);
	}

	/**
	 * The cast is unchecked: the caller's target type decides it, so a wrong type surfaces as
	 * ClassCastException at the call site, and an unknown id returns null.
	 */
	public <T extends View> T $(int id) {
		return (T) super.findViewById(id);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		context=this;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * toastUtils is only created in onCreate, so this must not be called before then.
	 */
	public void toast(String message) {
		toastUtils.showToast(context, message);
	}

	@Override
	protected void onDestroy(){
		// A receiver is non-null only after its setter ran; unregistering one never registered
		// would throw IllegalArgumentException.
		if(networkConnectReceiver!=null) {
			unregisterReceiver(networkConnectReceiver);
		}
		if(screenBroadcastReceiver!=null) {
			unregisterReceiver(screenBroadcastReceiver);
		}
		XNScreenTool.restore(this);
		super.onDestroy();
	}

	public void setOnScreenListener(final OnNetWorkListener netWorListener) {
		// The receiver object is created once and reused; each call still builds a new filter and
		// registers it.
		if (screenBroadcastReceiver == null) {
			screenBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// 屏幕状态变化时的处理：
					try {
						// SCREEN_OFF and USER_PRESENT also match the filter but are ignored; only
						// screen-on rechecks the network.
						if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
							checkNetStatus(netWorListener);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
		}

		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_ON); // 开屏
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF); // 锁屏
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);// 解锁
		this.registerReceiver(screenBroadcastReceiver, intentFilter);
	}

	/**
	 * 注册广播来检查网络的变化情况
	 */
	public void setOnNetWorkListener(final OnNetWorkListener netWorListener) {
		if (networkConnectReceiver == null) {
			networkConnectReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					try {
						checkNetStatus(netWorListener);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
		}
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		this.registerReceiver(networkConnectReceiver, intentFilter);
		// Network registration also registers the screen receiver with the same listener, so
		// turning the screen on rechecks connectivity.
		setOnScreenListener(netWorListener);
	}
	/**
	 * 检查当前网络状况
	 */
	protected void checkNetStatus(final OnNetWorkListener netWorListener) {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
							.getSystemService(Context.CONNECTIVITY_SERVICE);
			// With no ConnectivityManager no callback fires at all, not even onERROR.
			if (connectivityManager == null) {
				return;
			}
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			// No active network, or one not connected, yields onERROR; a connected type other than
			// WIFI or MOBILE, such as ETHERNET, yields no callback.
			if (activeNetInfo != null && activeNetInfo.isConnected()) {
				String activeNetStatus = activeNetInfo.getTypeName();
				if (activeNetStatus.equalsIgnoreCase("WIFI")) {
					netWorListener.onWIFI();
				} else if (activeNetStatus.equalsIgnoreCase("MOBILE")) {
					netWorListener.onMOBILE();
				}
			} else {
				netWorListener.onERROR();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public interface OnNetWorkListener {
		/**
		 * WIFI网络
		 */
		void onWIFI();

		/**
		 * 运营商网络
		 */
		void onMOBILE();

		/**
		 * 无网络
		 */
		void onERROR();
	}

}
