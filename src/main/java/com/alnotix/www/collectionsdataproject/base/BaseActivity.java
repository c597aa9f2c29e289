package com.alnotix.www.collectionsdataproject.base;

import androidx.appcompat.app.AppCompatActivity;

import app.collection.ToastHelper;

/**
 * @desc 所有页面的基类
 */

public class BaseActivity extends AppCompatActivity {

    /** 提示信息 */
    public ToastHelper toastHelper = new ToastHelper(this);
}
