/*
 * Writes bitmaps as JPEG at quality 90 into directories from the global util, full images under
 * picdir and thumbnails under picthumbdir. Both paths are built by plain string joining, so the
 * directory strings must end with a separator.
 */
package cn.xiaoneng.utils.imageutil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import cn.xiaoneng.utils.base.GlobalUtilFactory;

/**
 * 图片保存与缩略图
 */
public class BitmapUtil {

    /**
     * 以 JPEG 保存到 picdir/name.jpg
     *
     * @return 保存的路径
     */
    public static String saveImg(Bitmap bitmap, String name) throws IOException {
        String path = GlobalUtilFactory.getGlobalUtil().picdir + name + ".jpg";
        writeJpeg(bitmap, path);
        return path;
    }

    /**
     * 生成长边为 size 像素的缩略图, 存到 picthumbdir 下同名文件
     *
     * @return 缩略图路径, 原图无法解码或保存失败时为 null
     */
    public static String getImageThumbnail(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A file that can't be decoded leaves no positive size, so null is returned before the
        // full decode.
        int longer = Math.max(options.outWidth, options.outHeight);
        if (longer <= 0) {
            return null;
        }
        int sample = 1;
        // Picks the largest power-of-two sample that still leaves the long side at least size: a
        // 4000 px side with size 160 stops at 16, decoding about 250 px.
        while (longer / (sample * 2) >= size) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        // The long side is scaled to exactly size, so an image smaller than size is enlarged.
        float scale = size / (float) Math.max(bitmap.getWidth(), bitmap.getHeight());
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap,
                Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        // The thumbnail keeps the source's file name, whatever its extension.
        String thumbPath = GlobalUtilFactory.getGlobalUtil().picthumbdir + new File(path).getName();
        try {
            writeJpeg(thumb, thumbPath);
            return thumbPath;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void writeJpeg(Bitmap bitmap, String path) throws IOException {
        OutputStream out = new FileOutputStream(path);
        // The stream is closed even if compress throws.
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }
}
