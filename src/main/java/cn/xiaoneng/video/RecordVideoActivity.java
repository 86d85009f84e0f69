/*
 * Captures either a short video or a single photo from the camera onto a TextureView, lets the
 * user review it, and sends it as a chat message through NSDKMsgUtils. The intent extra read in
 * initView picks the mode. onResume, or the surface listener once the texture is ready, either
 * opens the camera preview or replays a finished clip. Touches on the shoot button are dispatched
 * on buttonState: in record mode a press starts recording, the release ends it, and a later
 * release sends; in photo mode a press takes the picture, which is saved on a worker thread, and a
 * later press sends it once saveFinish is set. recorderPath, photoPath and buttonState are shared
 * by the lifecycle callbacks, the touch handler and the retake path in backClose.
 */
package cn.xiaoneng.video;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.xiaoneng.base.NBaseActivity;
import cn.xiaoneng.chatuicore.NSDKMsgUtils;
import cn.xiaoneng.http.NtThreadPools;
import cn.xiaoneng.utils.base.GlobalUtil;
import cn.xiaoneng.utils.base.GlobalUtilFactory;
import cn.xiaoneng.utils.common.ToastUtils;
import cn.xiaoneng.utils.common.XNTimer;
import cn.xiaoneng.utils.imageutil.BitmapUtil;
import cn.xiaoneng.utils.permisions.PermisionUtils;
import cn.xiaoneng.video.camera.CameraManager;
import cn.xiaoneng.video.camera.CameraView;
import cn.xiaoneng.video.camera.FileUtils;
import cn.xiaoneng.video.camera.MediaPlayerManager;

import com.xiaoneng.xnchatui.R;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The activity is its own shoot-button touch listener and its own picture callback, so
 * cameraManager.takePhoto(this) delivers the JPEG bytes to onPictureTaken below.
 */
public class RecordVideoActivity extends NBaseActivity implements View.OnTouchListener, Camera.PictureCallback {
    /**
     * True means video mode and false means photo mode. initView overwrites it from the intent
     * before anything else reads it. It selects the camera type, the portrait lock, the touch
     * dispatch and the permission toast text.
     */
    private boolean isSupportRecord = true;

    /**
     * The result comes back to the caller under REQUEST_PHOTO. RES_CODE is set as the result only
     * on the video send path.
     */
    public static void lanuchForPhoto(Activity context) {
        Intent intent = new Intent(context, RecordVideoActivity.class);
        // Without this extra initView reads the default true and the screen opens in record mode.
        intent.putExtra("isSupportRecord", false);
        context.startActivityForResult(intent, REQUEST_PHOTO);
    }

    private TextureView       mTextureView;
    private CameraView        mCameraView;
    private CameraManager     cameraManager;
    private MediaPlayerManager playerManager;

    /**
     * This is non-null while a clip is being recorded or is held for review. onResume and the
     * surface listener use it to choose between replaying the clip and opening the camera.
     */
    private String  recorderPath;
    // photoPath, thumblocalpath and saveFinish are written by the photo save on a worker thread.
    private volatile String photoPath;
    /**
     * This is set only after startMediaRecord returns and is cleared in stopRecorder. onPause and
     * backClose use it to know that the recorder must be stopped.
     */
    private boolean isRecording;
    /**
     * endRecord only switches to playback while this is true. A recording that ends in the
     * background keeps its path for onResume to replay.
     */
    private boolean isResume;

    private Button      buttonShoot;
    private ProgressBar progressVideo;
    private TextView    textViewCountDown;
    private ImageView   tv_changevideo;
    private Button      btn_exit;
    private Button      btn_re;
    private View        pb_time;

    /**
     * This holds one of the states 1–4 listed at setButtonState, and onTouch branches on it.
     */
    private int buttonState;

    /**
     * This instance is used only to debounce taps via doOnceTime. The progress ticker is the
     * separate XNTimer.getInstance().
     */
    private XNTimer xnTimer;

    private static final int RES_CODE = 111;
    public static final  int REQUEST_PHOTO    = 1;
    public static final  int REQUEST_VIDEO    = 2;
    /**
     * In 20 ms ticks this is 3000 / 20 = 150, the tick at which the reminder hides and the
     * shortest clip that is kept.
     */
    private static final int MIN_RECORD_TIME  = 1000 * 3;
    /**
     * This is 10000 / 20 = 500 ticks, which is both the progress bar maximum and the tick that
     * ends the recording automatically.
     */
    private static final int MAX_RECORD_TIME  = 1000 * 10;
    // 进度条最细粒度20ms
    private static final int PLUSH_PROGRESS   = 20;
    private              TextView tv_time_remind;
    private volatile     boolean saveFinish;
    /**
     * isPortrait is read from this helper when a photo is written to disk.
     */
    private MySensorHelper mySensorHelper;

    @Override
    protected int initLayout() {
        return R.layout.nt_activity_record_video_2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before initDatas, because it reads isSupportRecord from the intent and
        // initDatas derives the camera type from it. The permission and space checks come last so
        // their messages match the mode.
        super.onCreate(savedInstanceState);
        initOri();
        initView();
        initDatas();
        checkPermission();
        check();
    }

    private void initOri() {
        mySensorHelper = new MySensorHelper(this);
    }

    private void checkPermission() {
        // Photo mode checks only whether the camera can be used. Record mode also brings the audio
        // permission check into the condition. A failure shows the mode's toast and closes the
        // screen.
        if (isSupportRecord ? !PermisionUtils.cameraIsCanUse(this) || PermisionUtils.checkAudioPermission(context) : !PermisionUtils.cameraIsCanUse(this)) {
            ToastUtils.getInstance().showToast(getApplicationContext(), getApplicationContext().getResources().getString(isSupportRecord ? R.string.xn_toast_videoauthority : R.string.xn_toast_storecamauthority));
            finish();
        }
    }

    private void initView() {
        // When the extra is missing, the default of true selects video mode.
        isSupportRecord = getIntent().getBooleanExtra("isSupportRecord", true);
        if (isSupportRecord) {
            // Only record mode is locked to portrait. Photo mode keeps the device orientation and
            // relies on MySensorHelper for the saved image.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mTextureView = (TextureView) findViewById(R.id.mTextureView);
        mCameraView = (CameraView) findViewById(R.id.mCameraView);
        buttonShoot = (Button) findViewById(R.id.btn_shoot);
        buttonShoot.setOnTouchListener(this);
        progressVideo = (ProgressBar) findViewById(R.id.pb_loading);
        // Each progress unit is one 20 ms tick, so the maximum is 500.
        progressVideo.setMax(MAX_RECORD_TIME / PLUSH_PROGRESS);
        pb_time = findViewById(R.id.pb_time);
        tv_time_remind = (TextView) findViewById(R.id.tv_time_remind);
        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        // The marker sits at 3/10 of the screen width, which is the same ratio as MIN_RECORD_TIME
        // to MAX_RECORD_TIME. On a 1080 px wide screen that is 324 px.
        setLayoutX(pb_time, width / 10 * 3);
        // The reminder is shifted left by a quarter of its measured width, because getViewHeight
        // with false returns the width.
        setLayoutX(tv_time_remind, width / 10 * 3 - getViewHeight(tv_time_remind, false) / 4);
        textViewCountDown = (TextView) findViewById(R.id.tv_count_down);
        xnTimer = new XNTimer();
        tv_changevideo = (ImageView) findViewById(R.id.tv_changevideo);
        tv_changevideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching cameras is limited to once per second, and a faster tap only shows the
                // toast.
                if (xnTimer.doOnceTime(context, 1000, "点的太快啦!")) {
                    // The facing switch reuses the current surface and its size, so it assumes the
                    // texture is already available.
                    cameraManager.changeCameraFacing(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
                }
            }
        });
        btn_exit = (Button) findViewById(R.id.btn_exit);
        btn_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        btn_re = (Button) findViewById(R.id.btn_re);
        btn_re.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backClose();
            }
        });
    }

    private void check() {
        XNVideoConfig config = new XNVideoConfig();
        // A low-space result only shows a warning, and the screen stays open.
        boolean checkFreeSpace = config.checkFreeSpace();
        if (!checkFreeSpace) {
            Toast.makeText(this, "您的内存不足!", Toast.LENGTH_SHORT).show();
        }
    }

    protected void initDatas() {
        cameraManager = new CameraManager(getApplication());
        cameraManager.setTextureView(mTextureView);
        playerManager = MediaPlayerManager.getInstance();
        // The camera type is 1 for video and 0 for photo.
        cameraManager.setCameraType(isSupportRecord ? 1 : 0);

        mCameraView.setOnViewTouchListener(new CameraView.OnViewTouchListener() {

            @Override
            public void handleFocus(float x, float y) {
            }

            @Override
            public void handleZoom(boolean zoom) {
                cameraManager.handleZoom(zoom);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResume = true;
        // Any recording was stopped in onPause, so the flag is reset here.
        isRecording = false;
        if (mTextureView.isAvailable()) {
            if (recorderPath != null) {
                setButtonState(3);
                // Only a finished clip reaches this point, because onPause clears recorderPath for
                // a recording it interrupts. The clip is replayed on the texture instead of
                // opening the camera.
                playerManager.playMedia(new Surface(mTextureView.getSurfaceTexture()), recorderPath);
            } else if (photoPath == null) {
                setButtonState(1);
                openCamera(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
            }
        } else {
            // When the texture isn't ready yet, the listener makes the same choice once it becomes
            // available.
            mTextureView.setSurfaceTextureListener(listener);
        }
    }

    @Override
    protected void onPause() {
        isResume = false;
        if (isRecording) {
            // The recorder is stopped before the camera closes. Clearing the path keeps an
            // interrupted recording out of review when the screen resumes.
            stopRecorder();
            recorderPath = null;
        }
        cameraManager.closeCamera();
        playerManager.stopMedia();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mCameraView.removeOnZoomListener();
        cameraManager.closeCamera();
        // This cancels the shared progress ticker so it stops calling back into a destroyed
        // activity.
        XNTimer.getInstance().cancel();
        mySensorHelper.disable();
        if (photoPath != null) {
            // Any photo still held, sent or not, is handled off the main thread because
            // insertImage copies the file.
            NtThreadPools.getInstance().getThread().execute(new Runnable() {

                @Override
                public void run() {
                    String photoDir = photoPath.substring(0, photoPath.lastIndexOf("/") + 1);
                    String photoName = photoPath.substring(photoPath.lastIndexOf("/") + 1, photoPath.length());
                    try {
                        // insertImage copies the file into the system gallery with the file name
                        // as its title. A missing file is only logged, and the deletion still
                        // runs.
                        MediaStore.Images.Media.insertImage(getContentResolver(), photoPath, photoName, "description");
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    // The local file and thumbnail are removed only if the save had finished. With
                    // true the camera is not reopened.
                    deletePhoto(true);
                }
            });
        }
        super.onDestroy();
    }

    /**
     * Returns true when a recording, recorded clip or photo was discarded, and false when there
     * was nothing to discard or the photo is still being saved.
     */
    private boolean backClose() {
        // A clip exists, either still recording or under review, so it is discarded and the
        // preview comes back. Photo mode, or nothing recorded, falls through to deletePhoto.
        if (recorderPath != null) {
            if (isRecording) {
                stopRecorder();
                // The bar is reset here because stopRecorder leaves the last progress value in
                // place.
                progressVideo.setProgress(0);
                // recordFile is the file that createRecordDir made for the current recorderPath.
                recordFile.delete();
                recorderPath = null;
                if (mTextureView != null && mTextureView.isAvailable()) {
                    openCamera(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
                }
                return true;
            } else {
                // A clip under review is playing on the texture, so playback stops before the
                // camera reuses the surface.
                playerManager.stopMedia();
                recordFile.delete();
                recorderPath = null;
                if (mTextureView != null && mTextureView.isAvailable()) {
                    openCamera(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
                }
                return true;
            }
        } else {
            return deletePhoto(false);
        }
    }

    private boolean deletePhoto(boolean isOnDestroy) {
        // While the photo is still being saved its thumbnail path is not set yet, so it is left
        // alone until the save is done.
        if (photoPath != null && saveFinish) {
            // delteFiles is given both the photo and its thumbnail. Both paths are cleared
            // afterwards so that onDestroy does nothing further.
            FileUtils.delteFiles(new File(photoPath));
            FileUtils.delteFiles(new File(thumblocalpath));
            photoPath = null;
            thumblocalpath = null;
            if (!isOnDestroy) {
                // A pause closes the camera, so it is opened again rather than only restarting
                // its preview.
                openCamera(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
            }
            return true;
        }
        return false;
    }

    private File recordFile;

    /**
     * 创建文件夹
     */
    private void createRecordDir() {
        // Without the global util no file is created, and recordFile keeps its earlier value. If
        // that value is null, getAbsolutePath in startRecorder throws, and its catch closes the
        // activity.
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil == null) {
            return;
        }
        File sampleDir = new File(globalUtil.videodir);
        if (!sampleDir.exists()) {
            sampleDir.mkdirs();
        }
        try {
            // The file is named with the current time in milliseconds, for example
            // 1700000000000.mp4, in the configured video folder.
            recordFile = new File(sampleDir, System.currentTimeMillis() + ".mp4");
            recordFile.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startRecorder(int max) {
        try {
            progressVideo.setProgress(0);
            // The ticker fires every 20 ms up to max times, and implementNumber is the tick count
            // so far. It starts before the recorder does, so its count drives both the bar and the
            // length check in endRecord.
            XNTimer.getInstance().intervalTimeEnd(PLUSH_PROGRESS, max, new XNTimer.OnIntervalTimeEndListener() {
                @Override
                public void OnIntervalTimeEnd(int implementNumber) {
                    // At tick 262 the elapsed time is 5240 ms, which gives seconds "5" and millis
                    // "240", so hundredths is "24" and the label reads "00:05.24". At tick 253 the
                    // millis are "60", so hundredths is "06". From tick 500 the seconds are "10"
                    // and the label is just "00:10".
                    String secondsText = implementNumber * PLUSH_PROGRESS / 1000 + "";
                    String millisText = implementNumber * PLUSH_PROGRESS % 1000 + "";
                    String hundredthsText = (millisText.length() > 2 ? millisText.substring(0, 2) : "0" + millisText.substring(0, 1));
                    textViewCountDown.setText(secondsText.length() > 1 ? "00:" + secondsText : "00:0" + secondsText + "." + hundredthsText);
                    progressVideo.setProgress(implementNumber);
                    // At tick 150 (3 s) the clip is long enough, so the minimum-length reminder is
                    // hidden.
                    if ((MIN_RECORD_TIME / PLUSH_PROGRESS) == implementNumber) {
                        tv_time_remind.setVisibility(View.GONE);
                    }
                    if (implementNumber == MAX_RECORD_TIME / PLUSH_PROGRESS) {
                        endRecord();
                        // This runs after endRecord has already set state 3. Setting buttonState to
                        // 4 makes the ACTION_UP that follows only redraw state 3, without calling
                        // endRecord a second time.
                        buttonState = 4;
                    }
                }
            });
            createRecordDir();
            recorderPath = recordFile.getAbsolutePath();
            // The recording starts only after the file exists. Any exception from the timer, the
            // file or the recorder lands in the catch.
            cameraManager.startMediaRecord(recorderPath);
            isRecording = true;
        } catch (Exception e) {
            // Any failure while starting closes the screen instead of leaving a half-started
            // recorder.
            finish();
        }
    }

    private void stopRecorder() {
        // The ticker is cancelled first so the bar freezes at the actual length, which endRecord
        // then reads.
        XNTimer.getInstance().cancel();
        cameraManager.stopMediaRecord();
        isRecording = false;
    }

    private void openCamera(SurfaceTexture texture, int width, int height) {
        // The button state is set before opening. When the camera can't be opened the user is told
        // and the screen closes, as when the permission check fails.
        setButtonState(1);
        try {
            // The camera is opened on the given texture at the given size. A RuntimeException
            // here, such as when the camera is in use or denied, is caught below.
            cameraManager.openCamera(texture, width, height);
        } catch (RuntimeException e) {
            ToastUtils.getInstance().showToast(getApplicationContext(), getString(isSupportRecord ? R.string.xn_toast_videoauthority : R.string.xn_toast_storecamauthority));
            finish();
        }
    }

    /**
     * 1开起预览,2录像中,3录像/拍照完成,4录像达到最长时间
     */
    private void setButtonState(int type) {
        // onTouch dispatches on buttonState, so every state change must go through here or set it
        // directly.
        buttonState = type;
        switch (type) {
            case 1:
                // Photo mode hides the timing widgets because they apply only to recording.
                if (!isSupportRecord) {
                    buttonShoot.setText("拍照");
                    tv_time_remind.setVisibility(View.GONE);
                    pb_time.setVisibility(View.GONE);
                    textViewCountDown.setVisibility(View.GONE);
                } else {
                    tv_time_remind.setVisibility(View.VISIBLE);
                    buttonShoot.setText("长按录制");
                }
                // State 1 is the preview: the exit and camera-switch buttons are shown, the retake
                // button is hidden, and the bar is reset.
                buttonShoot.setBackground(getResources().getDrawable(R.drawable.nt_blue_oval_bg));
                btn_exit.setVisibility(View.VISIBLE);
                btn_re.setVisibility(View.GONE);
                tv_changevideo.setVisibility(View.VISIBLE);
                progressVideo.setVisibility(View.GONE);
                progressVideo.setProgress(0);
                break;
            // State 2 is recording, during which only the shoot button, the progress bar and the
            // counter stay usable.
            case 2:
                buttonShoot.setBackground(getResources().getDrawable(R.drawable.nt_blue_stroke_oval_bg));
                buttonShoot.setText("");
                btn_exit.setVisibility(View.GONE);
                btn_re.setVisibility(View.GONE);
                tv_changevideo.setVisibility(View.GONE);
                progressVideo.setVisibility(View.VISIBLE);
                textViewCountDown.setVisibility(View.VISIBLE);
                break;
            case 3:
            // States 3 and 4 look the same: a send button, retake and exit. The counter keeps the
            // final length, which send parses in video mode.
            case 4:
                buttonShoot.setBackground(getResources().getDrawable(R.drawable.nt_blue_oval_bg));
                buttonShoot.setText("发送");
                btn_exit.setVisibility(View.VISIBLE);
                btn_re.setVisibility(View.VISIBLE);
                tv_changevideo.setVisibility(View.GONE);
                progressVideo.setVisibility(View.GONE);
                textViewCountDown.setVisibility(isSupportRecord ? View.VISIBLE : View.GONE);
                break;
        }
    }

    private TextureView.SurfaceTextureListener listener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // Same choice as onResume: with a photo taken the screen is left as it is.
            if (recorderPath != null) {
                setButtonState(3);
                playerManager.playMedia(new Surface(surface), recorderPath);
            } else if (photoPath == null) {
                openCamera(surface, width, height);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning true lets TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // A press starts recording in record mode, sends in photo review, or takes a photo in
        // photo preview. Record mode does nothing on a press in states 2, 3 or 4.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (isSupportRecord && buttonState == 1) {
                // A second press within one second of the last one is ignored, with a toast.
                if (!xnTimer.doOnceTime(this, 1000, "点的太快啦~")) {
                    return true;
                }
                int max = (MAX_RECORD_TIME / PLUSH_PROGRESS);
                startRecorder(max);
                setButtonState(2);
            } else if (!isSupportRecord && buttonState == 3) {
                // The photo is sent only after the background save has set saveFinish, and at most
                // once per 2 s.
                if (saveFinish && xnTimer.doOnceTime(context, 2000, "正在上传图片")) {
                    send();
                }
            } else if (buttonState == 1) {
                // Only photo mode reaches this branch in state 1, because record mode's state 1 is
                // taken above. The bytes arrive in onPictureTaken.
                cameraManager.takePhoto(this);
            }
        } else if (isSupportRecord && event.getAction() == MotionEvent.ACTION_UP) {
            if (buttonState == 2) {
                // The state is set to 3 first, and endRecord then resets it to 1 if the clip is
                // under 3 s.
                setButtonState(3);
                endRecord();
            } else if (buttonState == 4) {
                // The recording was already ended by the ticker at 10 s. This release only
                // consumes state 4, so the next release sends.
                setButtonState(3);
            } else if (buttonState == 3) {
                send();
            }
        }

        return true;
    }

    private volatile String thumblocalpath;

    private void send() {
        try {
            if (!isSupportRecord) {
                // The photo and thumbnail paths come from the worker thread in onPictureTaken, and
                // onTouch checked saveFinish before calling this.
                NSDKMsgUtils.getInstance().sendPicMsg(photoPath, thumblocalpath, 0);
                onBackPressed();
            } else {
                // Video sends are limited to one per 5 s, with an empty toast message.
                if (!xnTimer.doOnceTime(context, 5000, "")) {
                    return;
                }
                MediaMetadataRetriever media = new MediaMetadataRetriever();
                // The cover image is a frame taken from the recorded file.
                media.setDataSource(recorderPath);
                Bitmap bitmap = media.getFrameAtTime();
                media.release();
                String firstImg = null;
                try {
                    // If saving the frame fails, firstImg stays null and the video is still sent.
                    firstImg = BitmapUtil.saveImg(bitmap, System.currentTimeMillis() + "v");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String time = textViewCountDown.getText().toString().trim();
                // "00:05.24" becomes "05.24", which parses to 5.24 and is cut to 5. The label
                // "00:10" becomes 10.
                String secondsText = time.replace("00:", "");
                float timeLong = (int) Float.parseFloat(secondsText);
                NSDKMsgUtils.getInstance().sendVideoMsg(firstImg, recorderPath, timeLong);
                setResult(RES_CODE);
                onBackPressed();
            }
        } catch (Exception e) {
            // A failure anywhere in sending, such as a bad file or an unparsable label, closes the
            // screen and shows the video permission toast.
            finish();
            ToastUtils.getInstance().showToast(getApplicationContext(), getApplicationContext().getResources().getString(R.string.xn_toast_videoauthority));
        }
    }

    private void endRecord() {
        stopRecorder();
        // For example, 120 ticks × 20 = 2400 ms, which is below 3000, so the clip is discarded and
        // the preview state returns.
        int recordMillis = progressVideo.getProgress() * PLUSH_PROGRESS;
        // The length comes from the frozen progress bar rather than from the recorder.
        if (recordMillis < MIN_RECORD_TIME) {
            Toast.makeText(context, "录制时间不可小于3秒", Toast.LENGTH_SHORT).show();
            if (recorderPath != null) {
                recordFile.delete();
                recorderPath = null;
            }
            setButtonState(1);
        } else if (isResume && mTextureView != null && mTextureView.isAvailable()) {
            setButtonState(3);
            // The camera is released before the player draws on the same texture.
            cameraManager.closeCamera();
            playerManager.playMedia(new Surface(mTextureView.getSurfaceTexture()), recorderPath);
        }
    }

    private void setLayoutX(View view, int x) {
        // The existing layout params are copied into RelativeLayout params so the view keeps its
        // other settings. The left margin becomes x.
        ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(view.getLayoutParams());
        margin.setMargins(x, margin.topMargin, x + margin.width, margin.bottomMargin);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(margin);
        view.setLayoutParams(layoutParams);
    }

    public int getViewHeight(View view, boolean isHeight) {
        if (view == null) {
            return 0;
        }
        int result;
        // With isHeight false the view is measured with an unspecified spec, and its width is
        // returned.
        if (isHeight) {
            int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(h, 0);
            result = view.getMeasuredHeight();// 高
        } else {
            int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(0, w);
            result = view.getMeasuredWidth(); // 宽
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, which comes when the request is cancelled, or a denied first permission
        // closes the screen.
        if (grantResults.length <= 0
                || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            finish();
        }
    }

    @Override
    public void onPictureTaken(final byte[] data, Camera camera) {
        // saveFinish gates sending in onTouch and retaking in deletePhoto until the file and
        // thumbnail exist. The buttons switch to state 3 before the background save finishes.
        saveFinish = false;
        // Stopping the preview freezes the shot on screen while it is saved.
        camera.stopPreview();
        setButtonState(3);
        NtThreadPools.getInstance().getThread().execute(new Runnable() {

            @Override
            public void run() {
                // The file path is chosen on the worker thread. Until the save finishes, photoPath
                // may still be null.
                photoPath = FileUtils.getUploadPhotoFile(context);
                // isPortrait is read at save time, not at shutter time.
                FileUtils.savePhoto(photoPath, data, cameraManager.isCameraFrontFacing(), mySensorHelper.isPortrait);
                // A 160-size thumbnail is made from the saved file and sent alongside it.
                thumblocalpath = BitmapUtil.getImageThumbnail(photoPath, 160);
                // This is written last, so a reader that sees it true also sees both paths already
                // set.
                saveFinish = true;
            }
        });

    }


    /**
     * Tracks the device angle through OrientationEventListener and keeps a portrait flag for the
     * photo save.
     */
    public static class MySensorHelper {
        private String                DEBUG_TAG          = "MySensorHelper";
        private final OrientationEventListener mOrientationListener;

        /**
         * This starts false and stays false until a reading lands in one of the portrait ranges.
         */
        public  boolean isPortrait;

        public MySensorHelper(Activity activity) {
            mOrientationListener = new OrientationEventListener(activity, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    // Readings 251–299 clear isPortrait, and 0–9, 351–359 and 171–189 set it. Any
                    // other angle keeps the last value. -1, which OrientationEventListener reports
                    // when the angle is unknown, is below 10 and so also sets it.
                    if (orientation > 250 && orientation < 300) {
                        isPortrait = false;
                    } else if (orientation < 10 || orientation > 350 || orientation < 190 && orientation > 170) {
                        isPortrait = true;
                    }
                }
            };
            // When the sensor can't report orientation the listener is never enabled, so
            // isPortrait stays false.
            if (mOrientationListener.canDetectOrientation()) {
                mOrientationListener.enable();
            } else {
                mOrientationListener.disable();
            }
        }

        /**
         * onDestroy calls this to stop the sensor callbacks.
         */
        public void disable() {
            mOrientationListener.disable();
        }
    }
}
