/*
 * Records a voice message to a file and sends it once recording ends normally, while listening for
 * phone calls so a ringing or active call cancels it. startRecord creates an AudioRecorder, checks
 * the returned file path and, before Android 6.0, whether recording really started, then starts a
 * background monitor thread. The monitor thread polls volume and stops the recording when it
 * exceeds the limit. stopRecord is the single exit path: it stops the recorder, notifies the
 * listener and, unless cancelled, validates length, file size and path before sending.
 * mRecordStatus is the shared flag that keeps the monitor loop running and blocks a second start.
 */
package cn.xiaoneng.chatoperator.voice.voicemessage;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.xiaoneng.chatuicore.NSDKMsgUtils;
import cn.xiaoneng.utils.NtLog;

import java.io.File;

/**
 * 语音消息录音整体控制类
 */
public class VoiceRecorder extends PhoneStateListener {

	/**
	 * Limit in seconds, used both for the auto-stop and to cap the reported length;
	 * checkVoiceLength tolerates up to one second more before rounding.
	 */
	private static final int MAX_TIME = 60; 									// 1分钟
	private static final int MIN_TIME = 1; 										// 1秒钟
	/**
	 * The file must be strictly larger than this, so a 500-byte file is dropped.
	 */
	private static final int MIN_FILE_LENGTH = 500; 							// 最小文件长度(字节)
	private static final int VOLUME_CHANGE_INTERVAL = 50; 						// 音量检测频率
	/**
	 * Compared in checkAndSendVoice so the same file is never sent twice, even if
	 * stopRecord(false) runs again after a send.
	 */
	private String lastVoiceFilePath = ""; 										// 最后发送的语音路径
	private Context mContext;
	private boolean mIsCallComing; 												// 来电标记
	private TelephonyManager mTelephonyManager; 								// 手机状态改变监听
	private AudioRecorder mRecorder; 											// 语音录制器
	private RecordListener mRecordListener; 									// 录音状态改变监听
	private File mVoiceFile; 													// 语音文件
	private String mVoiceFilePath; 												// 语音路径
	private float mVoiceLength; 												// 语音长度
	private boolean mRecordStatus; 												// 录音标记
	private long mStartRecodeTime = 0; 											// 开始录音时间

	
	/**
	 * Runs on its own thread from startRecordingMonitorThread and loops every
	 * VOLUME_CHANGE_INTERVAL ms until stopRecord or resetRecorder clears mRecordStatus.
	 */
	private Runnable mRecordMonitor = new Runnable() {
		@Override
		public void run() {
			try {
				// The start time is set here rather than in startRecord, so the 60-second limit
				// counts from when the monitor thread begins.
				mStartRecodeTime = System.currentTimeMillis();
				while (mRecordStatus) {
					if (mRecordListener != null) {
						// The cast applies before the shift: an amplitude near 54.6 gives log 4,
						// 4³ = 64, 64 >> 3 = 8. An amplitude of 0 gives log -∞, so the result is
						// negative.
						mRecordListener.onVolumeChange((int) Math.pow(Math.log(mRecorder.getAmplitude()), 3) >> 3);
					}
					// 如果超出录制最大时间，则自动完成录制
					if (recordTimeOutOfLimit()) {
						NtLog.i_logic("Record out of time limit, send voice msg automaticly");
						// Stopping here sends the voice; it also clears mRecordStatus, so the loop
						// ends after the current sleep.
						stopRecord(false);
					}
					// 频繁检测音量大小
					Thread.sleep(VOLUME_CHANGE_INTERVAL);
				}
				NtLog.i_logic("Record stopped");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	public VoiceRecorder(Context context, RecordListener listener) {
		mContext = context;
		mRecordListener = listener;
		
		startlistenPhoneStatus();
	}
	
	/**
	 * Stops call-state callbacks and drops the listener, recorder and context; nothing here stops
	 * a recording in progress.
	 */
	public void destory() {
		stopListenPhoneStatus();
		mRecordListener = null;
		mRecorder = null;
		mContext = null;
	}

	// 电话打进来取消操作，并且取消语音录制
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		switch (state) {
		case TelephonyManager.CALL_STATE_IDLE:
			mIsCallComing = false;
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
		case TelephonyManager.CALL_STATE_RINGING:
			// Both ringing and an answered call count as an incoming call.
			mIsCallComing = true;
			break;
		default:
			break;
		}
		// 如果有电话来，取消录音
		if (mIsCallComing) {
			// Cancels without sending. This runs on every ringing or off-hook event, even when
			// nothing is recording, so the listener can receive onRecordStop then too.
			stopRecord(true);
		}
	}
	
	public boolean isRecording() {
		return mRecorder != null && mRecorder.isRecording();
	}

	public synchronized void startRecord() {
		// A start while already recording is ignored.
		if (!mRecordStatus) {
			// The timestamp makes each recording name distinct, which the duplicate-path check in
			// checkAndSendVoice depends on.
			String voiceName = System.currentTimeMillis() + "as";
			mRecorder = new AudioRecorder(voiceName);
			// 标记开始
			mRecordStatus = true;
			mVoiceLength = 0f;
			try {
				mVoiceFilePath = mRecorder.start();
			} catch (AudioRecorder.RecordInterceptByPermissionException e) {
				NtLog.e_logic("Record is intercept by permission denied, record has to stop");
				stopRecord(true);
				// 通知界面录制失败
				if (mRecordListener != null) {
					mRecordListener.onRecordError();
				}
				return;
			}
			if (isFilePathValid()) {
				NtLog.i_logic("Record file path is valid");
				mVoiceFile = new File(mVoiceFilePath);
				boolean isWritable = mVoiceFile.setWritable(true);
				NtLog.i_logic("File exsit : " + mVoiceFile.exists(), ", file writable : " + isWritable);
				
				if (mRecordListener != null) {
					// < Android 6.0 情况下，未授权的RECORD_AUDIO权限不会被框架拦截录音操作，需要手动判断拦截
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !isRecordNotIntercept()) {
						// 未授权录音，录音操作被拦截，不可以开始录制，停止录音，通知录制异常
						NtLog.e_logic("Record is intercept by permission denied, record has to stop");
						stopRecord(true);
						mRecordListener.onRecordError();
					} else {
						NtLog.i_logic("Record file is ready, permission is granted, record start");
						// 通知界面开始录制
						mRecordListener.onRecordStart();
						// The monitor thread, and with it the time limit, starts only when a
						// listener is set.
						startRecordingMonitorThread();
					}
				}
			} else {
				NtLog.e_logic("Record file path is invalid, cannot start record");
				stopRecord(true);
			}
		}
	}

	/**
	 * Synchronized with startRecord; the monitor thread's auto-stop also takes this lock.
	 */
	public synchronized void stopRecord(boolean isCancel) {
		NtLog.i_logic("Stop record, cancel : " + isCancel);
		if (mRecorder != null) {
			// 停止录制并获取语音长度
			mVoiceLength = mRecorder.stop();
		}
		// 通知界面录制结束
		if (mRecordListener != null) {
			mRecordListener.onRecordStop();
		}
		// Only a normal stop sends; the call, permission and invalid-path paths all pass true.
		if (!isCancel) {
			checkAndSendVoice();
		}
		// Runs after sending because checkAndSendVoice reads mVoiceLength, which is cleared here.
		resetRecorder();
	}

	/**
	 * 开始监听手机状态(如果来电等中断录音)
	 */
	private void startlistenPhoneStatus() {
		mTelephonyManager = (TelephonyManager) mContext.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		if (mTelephonyManager != null) {
			mTelephonyManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

	/**
	 * 停止监听手机状态
	 */
	private void stopListenPhoneStatus() {
		if (mTelephonyManager != null) {
			mTelephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
		} else if (mContext != null) {
			mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			if (mTelephonyManager != null) {
				mTelephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
			}
		}
		mTelephonyManager = null;
	}
	
	/**
	 * 检测文件路径有效性
	 */
	private boolean isFilePathValid() {
		return !TextUtils.isEmpty(mVoiceFilePath);
	}

	/**
	 * 判断录音是否未被权限拦截：正在录音、文件存在且已有内容
	 */
	private boolean isRecordNotIntercept() {
		return mRecorder.isRecording() && mVoiceFile.exists() && mVoiceFile.length() > 0;
	}

	/**
	 * 重置录制状态
	 */
	private void resetRecorder() {
		mRecordStatus = false;
		mVoiceLength = 0f;
	}

	/**
	 * 检测录音文件，自动发送语音
	 */
	private void checkAndSendVoice() {
		// All three must hold: a length over 1 s and at most 61 s, a file over 500 bytes, and a
		// path not already sent.
		if (checkVoiceLength() && checkFileValid() && !lastVoiceFilePath.equals(mVoiceFilePath)) {
			NtLog.i_logic("Check voice msg is valid, send this voice msg");
			lastVoiceFilePath = mVoiceFilePath;
			// Rounds to the nearest second and caps it at MAX_TIME. For example, 1.6 s → 2 and
			// 60.8 s → 61 → 60.
			NSDKMsgUtils.getInstance().sendVoiceMsg(mVoiceFilePath, Math.min((int) (mVoiceLength + 0.5f), MAX_TIME));
		} else {
			NtLog.i_logic("Check voice msg is invalid, drop this voice msg");
		}
	}

	/**
	 * 检测录音时长是否有效
	 */
	private boolean checkVoiceLength() {
		return mVoiceLength > MIN_TIME && mVoiceLength <= MAX_TIME + 1;
	}

	/**
	 * 判断文件是否有效
	 */
	private boolean checkFileValid() {
		return mVoiceFile.exists() && mVoiceFile.length() > MIN_FILE_LENGTH;
	}
	
	private void startRecordingMonitorThread() {
		Thread mRecordMonitorThread = new Thread(mRecordMonitor);
		mRecordMonitorThread.start();
	}

	/**
	 * 当前的录制时间长度(单位:秒)
	 */
	private float getRecordingTimeLength() {
		// For example, 61500 ms elapsed gives 61.5 s, which is over MAX_TIME, so
		// recordTimeOutOfLimit returns true.
		return Math.abs(System.currentTimeMillis() - mStartRecodeTime) / 1000f;
	}

	private boolean recordTimeOutOfLimit() {
		return getRecordingTimeLength() > MAX_TIME;
	}

	/**
	 * 录音机状态改变监听
	 */
	public interface RecordListener {

		// 录音开始
		void onRecordStart();

		// 录音结束
		void onRecordStop();

		// 录音出错
		void onRecordError();

		// 音量改变
		void onVolumeChange(int amplitude);

	}

}
