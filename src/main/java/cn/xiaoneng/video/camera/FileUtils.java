/*
 * Helpers for capture files: recursive deletion, naming a new photo path in the global picture
 * directory, and saving a captured JPEG turned upright. savePhoto decodes the bytes, applies a
 * rotation-and-mirror matrix, re-encodes them, and closes the stream on every path.
 */
package cn.xiaoneng.video.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import cn.xiaoneng.utils.base.GlobalUtilFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 拍照、录像的文件
 */
public class FileUtils {

    /**
     * 删除文件, 或整个文件夹
     */
    public static void delteFiles(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // listFiles gives null for a plain file, which ends the recursion. Directories are emptied
        // first because delete cannot remove a directory that still has entries; delete results
        // are ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delteFiles(child);
            }
        }
        file.delete();
    }

    /**
     * 新照片的路径: picdir/photo_毫秒.jpg
     */
    public static String getUploadPhotoFile(Context context) {
        // picdir is concatenated as is, so it must end with a separator; two calls in the same
        // millisecond give the same path.
        return GlobalUtilFactory.getGlobalUtil().picdir + "photo_" + System.currentTimeMillis() + ".jpg";
    }

    /**
     * 把相机给的 JPEG 转正后存到 path.
     * 相机出的图是传感器的横向画面; isPortrait 为调用方方向监听的结果, 它在手机竖着拿 (0°/180°) 时为 true,
     * 这时后置转 90°, 前置转 270° 并左右镜像 (与预览一致); 横着拿时不转.
     * 解码不了时原样保存.
     */
    public static void savePhoto(String path, byte[] data, boolean frontFacing, boolean isPortrait) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            if (bitmap == null) {
                out.write(data);
                return;
            }
            Matrix matrix = new Matrix();
            if (isPortrait) {
                matrix.postRotate(frontFacing ? 270 : 90);
            }
            if (frontFacing) {
                // Scaling after the rotation mirrors the already rotated image left to right.
                matrix.postScale(-1, 1);
            }
            Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // The turned bitmap is re-encoded at quality 90 into the open stream.
            result.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
