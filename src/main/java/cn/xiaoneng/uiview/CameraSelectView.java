/*
 * Picture panel of the extension bar. loadPhoto queries MediaStore on a pool thread for the newest
 * images and posts them to the main thread, where showImages rebuilds the thumbnail strip. Tapping
 * a thumbnail toggles it in the ordered selected list, and the send button's state and label
 * follow the count. The camera and album buttons forward to OnCameraClickListener, while send
 * hands over a copy of the selection and resets it.
 */
package cn.xiaoneng.uiview;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.xiaoneng.album.cameraselect.bean.Image;
import cn.xiaoneng.http.NtThreadPools;
import cn.xiaoneng.utils.imageutil.ImageShow;

import com.xiaoneng.xnchatui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 扩展栏的图片面板: 一排设备上最新的图片 (可多选), 下面是拍照、相册和发送按钮
 */
public class CameraSelectView extends LinearLayout implements View.OnClickListener {

    /**
     * Cap passed by loadPhoto; queryImages stops reading rows once this many paths are collected.
     */
    private static final int MAX_RECENT = 30;

    /**
     * Bound to the main looper so query results reach the views on the UI thread, whichever pool
     * thread ran the query.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Selection in tap order, cleared by every reload and every send.
     */
    private final List<Image> selected = new ArrayList<>();
    private LinearLayout strip;
    private Button sendButton;
    /**
     * May be null; each forward checks it first.
     */
    private OnCameraClickListener listener;

    public CameraSelectView(Context context) {
        super(context);
        init(context);
    }

    public CameraSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.nt_mp_camera_select_content, this, true);
        strip = (LinearLayout) findViewById(R.id.nt_mp_select_strip);
        sendButton = (Button) findViewById(R.id.nt_mp_select_send);
        findViewById(R.id.nt_mp_select_camera).setOnClickListener(this);
        findViewById(R.id.nt_mp_select_album).setOnClickListener(this);
        sendButton.setOnClickListener(this);
        // Run at start so the button begins disabled with the plain send label.
        updateSendButton();
    }

    public void setCameraClickListener(OnCameraClickListener listener) {
        this.listener = listener;
    }

    /**
     * 在后台线程重新查询最新的图片, 查完在主线程显示 (已选的清空)
     */
    public void loadPhoto() {
        final Context appContext = getContext().getApplicationContext();
        // A second call before the first query finishes posts both results, and the one posted
        // last is what stays shown.
        NtThreadPools.getInstance().getThread().execute(new Runnable() {
            @Override
            public void run() {
                final List<Image> images = queryImages(appContext, MAX_RECENT);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showImages(images);
                    }
                });
            }
        });
    }

    /**
     * 设备上的图片, 最新的在前; max <= 0 表示不限数量. 查不到 (游标为 null 或没有权限) 时为空
     */
    public static List<Image> queryImages(Context context, int max) {
        List<Image> images = new ArrayList<>();
        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED};
        Cursor cursor;
        try {
            // Newest first by DATE_ADDED; the projection order is what makes getString(0) the path
            // and getLong(1) the date.
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        } catch (SecurityException e) {
            // 没有存储权限
            return images;
        }
        if (cursor == null) {
            return images;
        }
        try {
            // The size check comes before moveToNext, so no row is read past the cap. Example: max
            // 30 stops after the 30th non-null path, and max 0 reads every row.
            while ((max <= 0 || images.size() < max) && cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows with a null path are skipped and do not count toward max.
                if (path != null) {
                    images.add(new Image(path, cursor.getLong(1)));
                }
            }
        } finally {
            // Closed in finally so the cursor is released even if reading throws.
            cursor.close();
        }
        return images;
    }

    private void showImages(List<Image> images) {
        // Old selections belong to the thumbnails being removed, so they are dropped along with
        // them.
        selected.clear();
        strip.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        int size = getResources().getDimensionPixelSize(R.dimen.nt_mp_select_item_size);
        for (final Image image : images) {
            View item = inflater.inflate(R.layout.nt_mp_item_picture, strip, false);
            item.getLayoutParams().width = size;
            ImageView imageView = (ImageView) item.findViewById(R.id.nt_mp_item_image);
            final CheckBox check = (CheckBox) item.findViewById(R.id.nt_mp_item_check);
            ImageShow.getInstance(getContext()).DisplayImageNoPlace(image.path, null, imageView,
                    R.drawable.nt_pic_download_default, R.drawable.nt_mp_pic_error, 0);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // remove returns false when the image was not selected, which makes this a
                    // toggle; tap order is kept for new picks.
                    if (!selected.remove(image)) {
                        selected.add(image);
                    }
                    // The checkbox is derived from the list rather than flipped, so it cannot
                    // drift away from selected.
                    check.setChecked(selected.contains(image));
                    updateSendButton();
                }
            });
            strip.addView(item);
        }
        // Refreshes the button after the clear, even when images is empty and the loop added
        // nothing.
        updateSendButton();
    }

    private void updateSendButton() {
        int count = selected.size();
        sendButton.setEnabled(count > 0);
        // Example: two selected gives an enabled button with the count string filled with 2; zero
        // gives the plain send text and a disabled button.
        sendButton.setText(count > 0 ? getResources().getString(R.string.nt_mp_send_count, count)
                : getResources().getString(R.string.nt_mp_send));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.nt_mp_select_camera) {
            if (listener != null) {
                listener.onClickCamera();
            }
        } else if (id == R.id.nt_mp_select_album) {
            if (listener != null) {
                listener.onClickAlbum();
            }
        } else if (id == R.id.nt_mp_select_send) {
            // Copied before clearing, so the listener receives the picks in tap order while the
            // panel resets.
            List<Image> picked = new ArrayList<>(selected);
            selected.clear();
            // Each strip child has the checkbox id, because showImages is the only code that adds
            // children.
            for (int i = 0; i < strip.getChildCount(); i++) {
                ((CheckBox) strip.getChildAt(i).findViewById(R.id.nt_mp_item_check)).setChecked(false);
            }
            updateSendButton();
            if (listener != null) {
                listener.onClickSendPhoto(picked);
            }
        }
    }

    public interface OnCameraClickListener {
        void onClickCamera();

        void onClickAlbum();

        /** 选中的图片, 按选择的顺序 */
        void onClickSendPhoto(List<Image> selected);
    }
}
