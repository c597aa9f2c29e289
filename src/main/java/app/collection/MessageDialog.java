/*
 * Shows a non-cancelable confirm dialog with two buttons and reports the choice to a
 * ConfirmCallback. For type 2, an empty title or message is replaced with a default; other types
 * show them unchanged. The built dialog is stored so that dismissDialog can close it, whether from
 * a button or from outside.
 */
package app.collection;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

/**
 * @desc 确认对话框（type 1：版本更新，type 2：选择答题方）
 */

public class MessageDialog {

    public Activity activity;
    public AlertDialog dialog;

    public MessageDialog(Activity activity) {
        this.activity = activity;
    }

    /** 显示对话框 */
    public void showDialog(Activity activity, int type, String title, String message,
                           String sureText, String cancelText, final ConfirmCallback callback) {
        if (type == 2) {
            if (TextUtils.isEmpty(title)) {
                title = "提示";
            }
            if (TextUtils.isEmpty(message)) {
                message = "已加入该组，请选择答题方";
            }
        }
        // The dialog is built on the activity passed to this call, not the one given to the
        // constructor.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(sureText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // The dialog is closed before the callback runs; callback is used without a null
                // check, so it must be non-null.
                dismissDialog();
                callback.onConfirm();
            }
        });
        builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                dismissDialog();
                callback.onCancel();
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    /** 关闭对话框 */
    public void dismissDialog() {
        // Does nothing if no dialog was built yet or if it is already closed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public interface ConfirmCallback {
        void onConfirm();

        void onCancel();
    }
}
