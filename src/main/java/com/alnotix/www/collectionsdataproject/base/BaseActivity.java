package com.alnotix.www.collectionsdataproject.base;

import android.Manifest;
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
}
