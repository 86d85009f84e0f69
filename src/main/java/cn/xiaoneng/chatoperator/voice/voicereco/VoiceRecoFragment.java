/*
 * Runs a tap-to-talk speech-to-text panel: a click toggles isRecode, checks permissions, starts or
 * stops SttProxy listening and switches the button between a static icon and a looping animation.
 * SttProxy callbacks feed the wave view with volume, build recognised text in resultStr and, when
 * speech ends, either send that text or leave it in the edit box, depending on
 * voice_recognition_position. The VoiceRecorder.RecordListener methods are called directly by this
 * class to drive the UI and the conversation's isTouchVoice flag. Pausing or hiding the page goes
 * through stopRecord, which ends any recognition in progress.
 */
package cn.xiaoneng.chatoperator.voice.voicereco;

import android.Manifest;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.xiaoneng.chatoperator.BaseChatExtensionFragment;
import cn.xiaoneng.chatoperator.voice.voicemessage.PermissionUtil;
import cn.xiaoneng.chatoperator.voice.voicemessage.VoiceRecorder;
import cn.xiaoneng.chatoperator.voice.wave.ShellWaveView;
import cn.xiaoneng.chatoperator.voice.wave.VoicePageScrollListener;
import cn.xiaoneng.chatuicore.NSDKMsgUtils;
import cn.xiaoneng.conversation.NConversationManager;
import cn.xiaoneng.stt.ISttView;
import cn.xiaoneng.stt.SttProxy;
import cn.xiaoneng.utils.NtLog;
import cn.xiaoneng.utils.base.GlobalUtilFactory;
import cn.xiaoneng.utils.common.ToastUtils;
import cn.xiaoneng.utils.common.XNThemeManager;

import com.xiaoneng.xnchatui.R;

/**
 * 语音转文字容器
 *
 */
public class VoiceRecoFragment extends BaseChatExtensionFragment implements ISttView, VoiceRecorder.RecordListener, View.OnClickListener {

	private ImageView mBtnTalk; // 录音按钮
	private TextView mTvGuide; // 提示文字
	private ShellWaveView mWv;
	private AnimationDrawable mAnim;
	
    private final VoicePageScrollListener voicePageScrollListener;
	private boolean mPermissionGranted; // 录音权限
	private String resultStr = ""; // 识别后的文字结果
	/**
	 * True from a permitted click until stop, an error or end of speech; while it is false,
	 * onResult ignores results and stopRecord does not call stopListening.
	 */
	private boolean isRecode;
	private Handler mTimerHandler = new Handler(Looper.getMainLooper());

	private Toast toast ;
	private static final int  NO_SPEAK_CODE = 10118;
	
	public VoiceRecoFragment(VoicePageScrollListener voicePageScrollListener) {
		this.voicePageScrollListener = voicePageScrollListener;
	}

	@Override
	public int getContainerHeight() {
		return 210;
	}

    @Override
    protected void initCustomData(Bundle arguments) {
    }

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.nt_chat_operator_fragment_voice, container, false);
		mBtnTalk = (ImageView) view.findViewById(R.id.btn_talk);
		mTvGuide = (TextView) view.findViewById(R.id.tv_voice_guide);
		mWv = (ShellWaveView) view.findViewById(R.id.swv);
		return view;
	}

	@Override
	protected void initListener() {
	}

	@Override
	protected void initData() {
        checkPermission();
		initBtnVoice();
		mTvGuide.setText(R.string.xn_sdk_voice_start_recode);
        // Registers this fragment as the recogniser's view, so the ISttView callbacks below arrive
        // here.
        SttProxy.getInstance().init(getContext(), GlobalUtilFactory.xfyunAppKey, this);
	}

	@Override
	public void onResume() {
		mBtnTalk.setImageDrawable(XNThemeManager.getDrawable(R.drawable.nt_voice_btn_recode_start));
		// Each resume builds a new, stopped animation, replacing the one that showAnim would
		// start.
		initAnim();
        super.onResume();
	}

    @Override
    public void onVisiabilityChanged(boolean isVisibility) {
        if (isVisibility) {
            initAnim();
            showAnim(false);
        } else {
            // Hiding the page ends any recording and recognition in progress.
            stopRecord();
        }
    }
    
	@Override
	public void onPause() {
        super.onPause();
		stopRecord();
	}

    @Override
    protected void recycle() {
    }
	
	@Override
	public void onRecordStart() {
        NConversationManager conversationManager = NSDKMsgUtils.getInstance().getCurrenctConversationManager();
        if (conversationManager != null) {
            // The flag, the intercept request and the animation are all skipped when there is no
            // current conversation manager.
            conversationManager.isTouchVoice = true;
            requestInterceptStatusChange(true);
            // Posted to the main looper so the drawable is changed on the UI thread.
            mTimerHandler.post(new Runnable() {
                @Override
                public void run() {
                    NtLog.i_logic("Record", "Record start");
                    showAnim(true);
                }
            });
        }
	}

	@Override
	public void onRecordStop() {
        requestInterceptStatusChange(false);
		mTimerHandler.post(new Runnable() {
			@Override
			public void run() {
                NtLog.i_logic("Record", "Record stop");
				showAnim(false);
				// Feeds 0, which is within the accepted range, to bring the wave display back to
				// rest.
				onVolumeChange(0);
			}
		});
        NConversationManager conversationManager = NSDKMsgUtils.getInstance().getCurrenctConversationManager();
        if (conversationManager != null) {
            conversationManager.isTouchVoice = false;
        }
	}

    @Override
    public void onRecordError() {
        requestInterceptStatusChange(false);
        mPermissionGranted = false;
		showPermissionDeniedToast();
    }

	@Override
	public void onVolumeChange(final int amplitude) {
		// Values outside 0–199 are dropped, including the negative levels VoiceRecorder reports
		// for silence.
		if (mWv != null && amplitude >= 0 && amplitude < 200) {
			mWv.input(amplitude);
		}
	}

	private void initAnim() {
		mAnim = new AnimationDrawable();
		mAnim.addFrame(XNThemeManager.getDrawable(R.drawable.nt_voice_btn_recode_talking1), 500);
		mAnim.addFrame(XNThemeManager.getDrawable(R.drawable.nt_voice_btn_recode_talking2), 500);
		mAnim.addFrame(XNThemeManager.getDrawable(R.drawable.nt_voice_btn_recode_talking3), 500);
		// Three 500 ms frames loop continuously, so one full cycle takes 1.5 s.
		mAnim.setOneShot(false);
	}

	// 检测录音相关权限
	private boolean checkPermission() {
		// 所需权限：电话状态、录音、存储
		String permissions[] = { Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE };
		int status = PermissionUtil.checkPermission(getActivity(), permissions);
		// Status 0 means granted. Status 2 or higher also shows the denied toast; status 1 only
		// clears the flag.
		if (status == 0) {
			mPermissionGranted = true;
		} else if (status >= 2) {
			showPermissionDeniedToast();
			mPermissionGranted = false;
		} else {
			mPermissionGranted = false;
		}
		return mPermissionGranted;
	}

	/**
	 * 初始化语音录入区域
	 */
	private void initBtnVoice() {
		mBtnTalk.setOnClickListener(this);
	}

	private void showPermissionDeniedToast() {
        ToastUtils.getInstance().showToast(mContext, R.string.xn_toast_authority);
	}

	// 开始录音
	private void startRecord() {
		resultStr = "";
		voicePageScrollListener.startRecorder();
		mTvGuide.setText("");
		toast = ToastUtils.getInstance().showToast(getContext(),getResources().getString(R.string.xn_sdk_voice_toast_recode));
		// Called directly to show the animation and set isTouchVoice, without any VoiceRecorder.
		onRecordStart();
	}

	// 结束录音
	private void stopRecord() {
		// A stop from pause or hide also ends the recognition, so the next tap starts a new one.
		if (isRecode) {
			isRecode = false;
			SttProxy.getInstance().stopListening();
		}
		// Resets the colour in case recodeFailt had turned the guide red.
		mTvGuide.setTextColor(getResources().getColor(R.color.xn_black));
		mTvGuide.setText(R.string.xn_sdk_voice_start_recode);
		if (toast!=null){
			toast.cancel();
		}
		// onRecordStop runs on every stop, including a stop from pause or hide when nothing was
		// recording.
		voicePageScrollListener.stopRecorder();
		onRecordStop();
	}

	/**
	 * 显示录音动画或恢复默认图标。
	 */
	private void showAnim(boolean isShow) {
		if (isShow) {
			mBtnTalk.setImageDrawable(mAnim);
		} else {
			mBtnTalk.setImageDrawable(XNThemeManager.getDrawable(R.drawable.nt_voice_btn_recode_start));
		}
		toggleAnim(isShow);
	}
	
	/**
	 * 开启/关闭动画。
	 *
	 */
	private void toggleAnim(boolean isShow) {
		if (mAnim != null) {
			if (isShow && !mAnim.isRunning()) {
				mAnim.start();
			} else if (!isShow && mAnim.isRunning()) {
				mAnim.stop();
			}
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		if (mAnim != null) {
			mAnim.stop();
		}
	}

	@Override
	public void onIFlyDestroy() {
	}

	@Override
	public void onInit(int config) {
	}

	@Override
	public void onVolumeChanged(int volume) {
		// Raises the volume to at least 7, then multiplies it by 4, so the wave gets 28 or more.
		// For example, 3 → 28 and 10 → 40.
		if (volume < 7) {
			volume = 7;
		}

		volume *= 4;
		mWv.input(volume);
	}

	@Override
	public void onBeginOfSpeech() {
	}

	@Override
	public void onEndOfSpeech() {
		// Cleared before stopRecord so stopListening is not called again after the recogniser has
		// already ended.
		isRecode = false;
		stopRecord();

		if (TextUtils.isEmpty(resultStr)) {
			mTvGuide.setTextColor(getResources().getColor(R.color.xn_black));
			mTvGuide.setText(getResources().getString(R.string.xn_sdk_voice_empty));
		} else if (GlobalUtilFactory.getGlobalUtil().voice_recognition_position == 0) {
			NSDKMsgUtils.getInstance().sendTextMsg(resultStr);// 点击语音，语音识别完后直接发送
		}
	}

	@Override
	public void onResult(String recognizerResult, boolean isLast) {
		if (isRecode) {
			// The recogniser delivers the text in segments: the first follows the edit box's current
			// text, each later one the text so far, so with position 0 the sent message holds every
			// segment and any text already typed. Results are kept only while isRecode is true.
			resultStr = String.format("%s%s", TextUtils.isEmpty(resultStr) ? mEditTextToControl.getText() : resultStr, recognizerResult);// 语音识别的结果放到文本框
			// With position 1, the edit box shows the growing text and the cursor moves to its
			// end.
			if (GlobalUtilFactory.getGlobalUtil().voice_recognition_position == 1) {
				mEditTextToControl.setText(resultStr);
				mEditTextToControl.setSelection(mEditTextToControl.getText().toString().length());
			}
		}
	}

	@Override
	public void onError(int errorCode) {
		// An error ends the recognition: the recording state and animation are reset, so the next
		// tap starts again.
		isRecode = false;
		stopRecord();
		// The no-speech code shows the same empty-result hint as onEndOfSpeech.
		if (errorCode == NO_SPEAK_CODE){
			mTvGuide.setTextColor(getResources().getColor(R.color.xn_black));
			mTvGuide.setText(getResources().getString(R.string.xn_sdk_voice_empty));
		}else {
			// Runs after stopRecord, so the red failure text replaces the default guide that
			// stopRecord just set.
			recodeFailt();
		}
	}


	private void recodeFailt() {
		mTvGuide.setText(getResources().getString(R.string.xn_sdk_voice_failt_recode));
		mTvGuide.setTextColor(Color.RED);
	}

	@Override
	public void onLost() {
	}

	@Override
	public void onClick(View v) {
		// Each click flips the state. Without the permission nothing starts; the second click stops
		// listening and resets the UI.
		isRecode = !isRecode;
		if (isRecode) {
			// Setting isRecode again turns a denied permission back into the stopped state;
			// checkPermission may also show the denied toast.
			isRecode = checkPermission();
			if (isRecode) {
				SttProxy.getInstance().startListening();
				startRecord();
			}
		} else {
			SttProxy.getInstance().stopListening();
			stopRecord();
		}
	}


    @Override
    public void onDestroyView() {
        super.onDestroyView();
		// Releases the shared SttProxy instance that was set up in initData.
		SttProxy.getInstance().destroy();
    }
}
