/*
 * Shows a fixed help text in a cancelable alert dialog with a single dismiss button, built fresh
 * on each show call.
 */
package app.collection;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * @desc 帮助中心
 */

public class HelpDialog {

    public static final String TITLE = "帮助中心";
    public static final String MESSAGE = "1. 创建任务：首页“创建任务”，填写任务名称和邮箱后提交，再点“开始”添加问题；\n"
            + "2. 邀请成员：在“我的任务”详情中点二维码图标生成二维码，或把组号告诉成员；\n"
            + "3. 加入任务：首页扫一扫任务二维码，或在“加入任务”中输入组号；\n"
            + "4. 答题：首页待办列表中点任务，逐题作答并提交；\n"
            + "5. 查看结果：在任务详情的成员列表中查看每人的答案，或导出。";

    public Activity activity;
    public AlertDialog dialog;

    public HelpDialog(Activity activity) {
        this.activity = activity;
    }

    /** 显示对话框 */
    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(TITLE);
        builder.setMessage(MESSAGE);
        builder.setCancelable(true);
        // A null listener means the button only closes the dialog.
        builder.setPositiveButton("知道了", null);
        // The field keeps only the most recently shown dialog.
        dialog = builder.create();
        dialog.show();
    }
}
