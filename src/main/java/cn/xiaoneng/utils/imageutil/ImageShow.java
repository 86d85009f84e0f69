/*
 * Loads images into ImageViews from a local file, downloading it first when missing, and decodes
 * on the shared thread pool. Decoded bitmaps go into one process-wide LruCache keyed by local
 * path, so a hit shows at once with no placeholder. Each request stores its url as the view's tag;
 * the result is posted to the main thread and applied only if the tag still matches, so a reused
 * view shows only its newest request. Instances are kept per Context in a WeakHashMap but share
 * the cache.
 */
package cn.xiaoneng.utils.imageutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;

import cn.xiaoneng.http.NtHttp;
import cn.xiaoneng.http.NtThreadPools;
import cn.xiaoneng.utils.MD5Util;

/**
 * 图片加载: 先用本地文件, 没有则下载到本地路径再显示.
 * 加载中显示 defaultRes, 失败显示 errorRes; ImageView 的 tag 记着当前的 url, 过期的结果不再设置
 */
public class ImageShow {

    private static final int MAX_SIDE = 1024;
    private static final Map<Context, ImageShow> instances = new WeakHashMap<>();
    // 按本地路径缓存解码结果, 各界面共用
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ImageShow() {
    }

    public static synchronized ImageShow getInstance(Context context) {
        ImageShow show = instances.get(context);
        if (show == null) {
            show = new ImageShow();
            instances.put(context, show);
        }
        return show;
    }

    /**
     * 显示图片, 下载时存到 localPath
     */
    public void DisplayImage(int type, String localPath, String url, ImageView imageView, Object unused,
                             int defaultRes, int errorRes, boolean unused2, Object unused3) {
        // The type and unused parameters play no part here.
        load(localPath, url, imageView, defaultRes, errorRes);
    }

    /**
     * 显示图片, 下载时存到 dir + MD5(url) + ".jpg"
     */
    public void DisplayImage(int type, String dir, String url, ImageView imageView, Object unused,
                             int defaultRes, int errorRes, Object unused2) {
        // The MD5 of the url names the file, so the same url always reuses the same download; dir
        // is joined directly and needs its own trailing separator.
        load(dir + MD5Util.encode(url) + ".jpg", url, imageView, defaultRes, errorRes);
    }

    /**
     * 直接显示资源图片
     */
    public void DisplayImage(int type, String dir, int drawableRes, ImageView imageView) {
        // Clearing the tag makes a pending load with a non-null url skip this view when it
        // finishes.
        imageView.setTag(null);
        imageView.setImageResource(drawableRes);
    }

    public void DisplayImageNoPlace(String localPath, String url, ImageView imageView, int defaultRes, int errorRes, int type) {
        load(localPath, url, imageView, defaultRes, errorRes);
    }

    private void load(final String localPath, final String url, final ImageView imageView, int defaultRes, final int errorRes) {
        // The tag is set before anything else so a result from an earlier request for this view is
        // rejected.
        imageView.setTag(url);
        Bitmap cached = cache.get(localPath);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        // A defaultRes of 0 leaves whatever image the view already shows.
        if (defaultRes != 0) {
            imageView.setImageResource(defaultRes);
        }
        NtThreadPools.getInstance().getThread().execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    File file = new File(localPath);
                    // An existing file is used as is, without downloading; with no file and an
                    // empty url the result is null and errorRes is shown.
                    if (file.exists() || (!TextUtils.isEmpty(url) && NtHttp.download(url, file))) {
                        bitmap = decode(localPath);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (bitmap != null) {
                    cache.put(localPath, bitmap);
                }
                final Bitmap result = bitmap;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Object tag = imageView.getTag();
                        // A null url matches only a null tag; otherwise the tag must equal the
                        // url.
                        if (url == null ? tag != null : !url.equals(tag)) {
                            return;
                        }
                        if (result != null) {
                            imageView.setImageBitmap(result);
                        } else if (errorRes != 0) {
                            imageView.setImageResource(errorRes);
                        }
                    }
                });
            }
        });
    }

    /**
     * 按 inSampleSize 缩小到长边不超过约 1024 像素
     */
    private static Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Example: a 4000 px long side needs sample 4 (4000, then 2000, then 1000 which is within
        // 1024).
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
