/*
 * Base activity providing a shared toast helper, the permission needed to pick pictures, and two
 * static string helpers.
 */
package com.alnotix.www.collectionsdataproject.base;

import android.Manifest;
import android.database.Cursor;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import app.collection.ToastHelper;

/**
 * @desc 所有页面的基类
 */

public class BaseActivity extends AppCompatActivity {

    /** 提示信息 */
    public ToastHelper toastHelper = new ToastHelper(this);

    /** 打开相册选图所需的权限：Android 13 起不再授予旧的写存储权限，改为读图片权限 */
    public static final String PICTURE_PERMISSION = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /** 游标第一行中该列的文字；没有行或没有该列（如云端相册的图片）时为 null */
    public static String firstRowString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // getColumnIndex gives -1 for a missing column, so the index check avoids reading a column
        // that does not exist.
        return cursor.moveToFirst() && index >= 0 ? cursor.getString(index) : null;
    }

    /** 从 "id=id=" 形式的已选列表中去掉整条 id，末尾数字相同的其他 id 保留 */
    public static String removeSelectedId(String selectedIds, long id) {
        // For example, "12=2=" with id 2 becomes "=12=2=", then "=12=", then "12=". The leading
        // "=" lets the first entry match, and a partial match such as 12 is kept.
        return ("=" + selectedIds).replace("=" + id + "=", "=").substring(1);
    }
}
