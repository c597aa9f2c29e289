/*
 * Shows a cancelable alert reporting a successful server connection, with the server's message and
 * the address it was reached at.
 */
package app.collection;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @desc 服务器地址测试通过后的提示
 */

public class JoinDialog {

    public Activity activity;
    public AlertDialog dialog;

    public JoinDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * 显示对话框
     *
     * @param response      服务器的回复（json，messg 为提示信息）
     * @param serverAddress 服务器地址
     */
    public void show(String response, String serverAddress) {
        String message = "";
        try {
            // optString gives an empty string when messg is missing; a reply that is not JSON logs
            // the error and leaves the message empty, so both cases fall back to the default text
            // below.
            message = new JSONObject(response).optString("messg");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(message)) {
            message = "连接成功";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("服务器连接成功");
        builder.setMessage(message + "\n服务器地址：" + serverAddress);
        builder.setCancelable(true);
        builder.setPositiveButton("确定", null);
        dialog = builder.create();
        dialog.show();
    }
}
