/*
 * Writes a Bitmap as a quality-100 JPEG into the app's external Pictures directory, and returns
 * false on any failure instead of throwing.
 */
package app.collection;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * @desc 图片保存至本应用的外部文件目录
 */

public class ImageSaver {

    /** 以 JPEG 保存，成功返回 true */
    public static boolean saveToExternalFilesDir(Context context, Bitmap bitmap, String fileName) {
        if (bitmap == null) {
            return false;
        }
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir returns null when external storage is unavailable; a missing
        // directory is created, and if that fails the save is aborted.
        if (dir == null || (!dir.exists() && !dir.mkdirs())) {
            return false;
        }
        // An existing file with the same name is overwritten.
        File file = new File(dir, fileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // The stream is closed on every path, including when compress returns false.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
