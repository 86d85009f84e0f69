/*
 * Runs one android.hardware.Camera behind a TextureView for preview, photos and mp4 recording.
 * openCamera closes whatever was open, picks a camera for the wanted facing, sets rotation,
 * preview size, focus mode and recording hint, starts preview and scales the view to fill. The
 * camera, its CameraInfo, the previewing flag and the recorder are shared state, and closeCamera
 * releases the recorder before the camera. Recording needs an open camera, and setCameraType
 * should come before openCamera.
 */
package cn.xiaoneng.video.camera;

import android.app.Application;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.TextureView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

/**
 * 相机 (android.hardware.Camera): 在 TextureView 上预览, 拍照, 用 MediaRecorder 录 mp4
 */
@SuppressWarnings("deprecation")
public class CameraManager {

    /** 录像时的视频最长边 */
    private static final int MAX_VIDEO_SIDE = 1280;
    /**
     * About 2 Mbit/s (2,097,152 bits per second), handed to MediaRecorder as the video encoding
     * bit rate.
     */
    private static final int VIDEO_BIT_RATE = 2 * 1024 * 1024;

    private final Application context;
    private TextureView textureView;
    /** 1 录像, 0 拍照 */
    private int cameraType;
    /**
     * Wanted lens direction, back at first; changeCameraFacing flips it and selectCamera looks for
     * a camera matching it.
     */
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int cameraId;
    /**
     * Info of the camera actually opened, which may differ from facing when nothing matches; it
     * drives mirroring and the recording orientation hint.
     */
    private Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    private Camera camera;
    /**
     * True only between a successful startPreview and the next photo or close.
     */
    private boolean previewing;
    private MediaRecorder mediaRecorder;

    public CameraManager(Application context) {
        this.context = context;
    }

    public void setTextureView(TextureView textureView) {
        this.textureView = textureView;
    }

    public void setCameraType(int cameraType) {
        this.cameraType = cameraType;
    }

    /**
     * 打开当前朝向的相机 (起初是后置), 在 texture 上预览. 打不开时抛 RuntimeException
     */
    public void openCamera(SurfaceTexture texture, int width, int height) {
        // Release any previous camera and recorder first, so a reopen such as a facing switch
        // never holds two.
        closeCamera();
        selectCamera();
        camera = Camera.open(cameraId);
        try {
            camera.setPreviewTexture(texture);
            int orientation = displayOrientation();
            camera.setDisplayOrientation(orientation);
            Camera.Parameters parameters = camera.getParameters();
            // Preview sizes are in sensor orientation, so at 90 or 270 degrees a 1080x1920 view is
            // matched against 1920x1080.
            boolean rotated = orientation % 180 != 0;
            Camera.Size size = choosePreviewSize(parameters.getSupportedPreviewSizes(),
                    rotated ? height : width, rotated ? width : height);
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
            }
            // cameraType 1 gets continuous video focus, any other value continuous picture focus,
            // each only if the device lists it.
            String focusMode = cameraType == 1 ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
                    : Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(focusMode)) {
                parameters.setFocusMode(focusMode);
            }
            parameters.setRecordingHint(cameraType == 1);
            camera.setParameters(parameters);
            camera.startPreview();
            previewing = true;
            if (size != null) {
                fitPreview(rotated ? size.height : size.width, rotated ? size.width : size.height, width, height);
            }
        } catch (IOException e) {
            // Release on failure so no half-configured camera stays held; the IOException from
            // setPreviewTexture is wrapped unchecked.
            closeCamera();
            throw new RuntimeException(e);
        } catch (RuntimeException e) {
            closeCamera();
            throw e;
        }
    }

    public void closeCamera() {
        releaseRecorder();
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        previewing = false;
    }

    /**
     * 前后摄像头切换, 只有一个摄像头时不变
     */
    public void changeCameraFacing(SurfaceTexture texture, int width, int height) {
        if (Camera.getNumberOfCameras() < 2) {
            return;
        }
        // Flip from the camera actually opened; a failed reopen is only logged and leaves the
        // camera closed.
        facing = isCameraFrontFacing() ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        try {
            openCamera(texture, width, height);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * 放大或缩小一档 (最大倍数的 1/20)
     */
    public void handleZoom(boolean zoomIn) {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            if (!parameters.isZoomSupported()) {
                return;
            }
            int max = parameters.getMaxZoom();
            // One step is a twentieth of the maximum, at least 1: max 60 gives 3, max 10 gives 1.
            int step = Math.max(1, max / 20);
            int zoom = parameters.getZoom() + (zoomIn ? step : -step);
            parameters.setZoom(Math.max(0, Math.min(max, zoom)));
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            // 录像中相机归 MediaRecorder 用, 有的设备此时不让改参数
            e.printStackTrace();
        }
    }

    /**
     * 用当前相机录 mp4 到 path
     */
    public void startMediaRecord(String path) throws IOException {
        if (camera == null) {
            throw new IllegalStateException("camera is not open");
        }
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedVideoSizes();
        // getSupportedVideoSizes returns null when the camera has no separate video sizes, so
        // preview sizes are used instead.
        Camera.Size videoSize = chooseVideoSize(sizes != null ? sizes : parameters.getSupportedPreviewSizes());
        // The camera must be unlocked before MediaRecorder.setCamera can use it; it is locked
        // again on failure or after stop.
        camera.unlock();
        mediaRecorder = new MediaRecorder();
        try {
            mediaRecorder.setCamera(camera);
            // MediaRecorder needs sources before the output format and encoders after it, so this
            // order must stay.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            if (videoSize != null) {
                mediaRecorder.setVideoSize(videoSize.width, videoSize.height);
            }
            mediaRecorder.setVideoEncodingBitRate(VIDEO_BIT_RATE);
            // 竖屏录制: 视频按相机的安装角度旋转
            mediaRecorder.setOrientationHint(cameraInfo.orientation);
            mediaRecorder.setOutputFile(path);
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            releaseRecorder();
            camera.lock();
            throw e;
        }
    }

    public void stopMediaRecord() {
        if (mediaRecorder == null) {
            return;
        }
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // 刚开始就停止时没有数据, 文件不可用
            e.printStackTrace();
        }
        releaseRecorder();
        if (camera != null) {
            camera.lock();
        }
    }

    /**
     * 预览中才拍; 拍完预览停止, 重拍时重新打开相机
     */
    public void takePhoto(Camera.PictureCallback callback) {
        if (camera == null || !previewing) {
            return;
        }
        previewing = false;
        // Only the JPEG callback is set; the Camera API stops preview after a picture, hence the
        // cleared flag.
        camera.takePicture(null, null, callback);
    }

    public boolean isCameraFrontFacing() {
        return cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    private void releaseRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    /**
     * 找当前朝向的相机, 没有就用第一个
     */
    private void selectCamera() {
        // Camera 0 is the fallback: with back at 0, front at 1 and facing front, i=0 picks 0, then
        // i=1 matches and stops.
        cameraId = 0;
        cameraInfo = new Camera.CameraInfo();
        int count = Camera.getNumberOfCameras();
        for (int i = 0; i < count; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (i == 0 || info.facing == facing) {
                cameraId = i;
                cameraInfo = info;
            }
            if (info.facing == facing) {
                break;
            }
        }
    }

    /**
     * 预览画面要转的角度, 按相机安装角度和屏幕方向
     */
    private int displayOrientation() {
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int degrees = rotation * 90;
        // Front example: sensor 270 at screen rotation 0 gives (360 - 270) % 360 = 90; the
        // subtraction undoes the mirror.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // 前置的预览是镜像的
            return (360 - (cameraInfo.orientation + degrees) % 360) % 360;
        }
        // Back example: sensor 90 with the screen rotated 90 gives (90 - 90 + 360) % 360 = 0.
        return (cameraInfo.orientation - degrees + 360) % 360;
    }

    /**
     * 比例最接近 width:height 的尺寸, 比例相近时面积接近的优先
     */
    private static Camera.Size choosePreviewSize(List<Camera.Size> sizes, int width, int height) {
        if (sizes == null || sizes.isEmpty() || width <= 0 || height <= 0) {
            return null;
        }
        double ratio = (double) width / height;
        double area = (double) width * height;
        Camera.Size best = null;
        double bestScore = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // Aspect error weighs ten times the relative area error: for a 1920x1080 target,
            // 1280x720 scores 0.556 and 1440x1080 scores 4.69; ties keep the earlier size.
            double score = Math.abs((double) size.width / size.height - ratio) * 10
                    + Math.abs(size.width * size.height - area) / area;
            if (score < bestScore) {
                bestScore = score;
                best = size;
            }
        }
        return best;
    }

    /**
     * 最长边不超过 MAX_VIDEO_SIDE 的最大尺寸
     */
    private static Camera.Size chooseVideoSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        if (sizes == null) {
            return null;
        }
        for (Camera.Size size : sizes) {
            // Largest area whose longer side is at most 1280: 1920x1080 is skipped, 1280x720 kept;
            // null if none fits.
            if (Math.max(size.width, size.height) <= MAX_VIDEO_SIDE
                    && (best == null || size.width * size.height > best.width * best.height)) {
                best = size;
            }
        }
        return best;
    }

    /**
     * 画面按比例铺满 TextureView (居中裁掉多出的部分), 不拉伸
     */
    private void fitPreview(int contentWidth, int contentHeight, int viewWidth, int viewHeight) {
        if (textureView == null || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        // TextureView stretches content to the view, so each axis is rescaled relative to that
        // stretch: content 1080x1920 in a 1080x2160 view gives sx 1.125, sy 1.0, cropping the
        // sides about the center.
        float scale = Math.max((float) viewWidth / contentWidth, (float) viewHeight / contentHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(contentWidth * scale / viewWidth, contentHeight * scale / viewHeight, viewWidth / 2f, viewHeight / 2f);
        textureView.setTransform(matrix);
    }
}
