/*
 * Asks for agreement to the service and privacy terms in a dialog that cannot be closed by back
 * press or an outside touch, so the user must pick one of the two buttons. The choice goes to a
 * PrivacyCallback, and the dialog is closed just before the callback runs.
 */
package app.collection;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * @desc 隐私政策对话框（首次启动时请用户同意）
 */

public class PrivacyDialog {

    public static final String TITLE = "服务协议和隐私政策";
    public static final String MESSAGE = "欢迎使用问卷收集！\n"
            + "在使用前请阅读并同意《服务协议》和《个人信息保护政策》：\n"
            + "1. 注册和登录时我们收集您的手机号、邮箱和头像，用于识别您的账号；\n"
            + "2. 扫码需要使用相机权限，保存图片需要使用存储权限；\n"
            + "3. 您填写的采集数据只提供给该任务的发起人。\n"
            + "您可以在“我的 - 隐私”中查看完整内容。";

    public Activity activity;
    public AlertDialog dialog;

    public PrivacyDialog(Activity activity) {
        this.activity = activity;
    }

    /** 显示对话框 */
    public void show(Activity activity, String sureText, String cancelText, final PrivacyCallback callback) {
        // Built on the activity argument of this call; the constructor's activity field is not
        // used here.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(TITLE);
        builder.setMessage(MESSAGE);
        builder.setCancelable(false);
        builder.setPositiveButton(sureText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // dialog already holds the created dialog by the time a button can be clicked,
                // since it is assigned before show.
                dialog.dismiss();
                callback.onConfirm();
            }
        });
        builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                dialog.dismiss();
                callback.onCancel();
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    public interface PrivacyCallback {
        void onConfirm();

        void onCancel();
    }
}
