/*
 * Shows short toasts on the activity given at construction; each call makes a new Toast.
 */
package app.collection;

import android.app.Activity;
import android.widget.Toast;

/**
 * @desc 提示信息（Toast）
 */

public class ToastHelper {

    public Activity activity;

    public ToastHelper(Activity activity) {
        this.activity = activity;
    }

    /** 显示提示信息 */
    public void show(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
