/*
 * Shows a dialog that adds a user, by phone number, to the group passed in, and reports the
 * server's answer as toasts. show() inflates the layout, titles it with the group name and wires
 * the buttons. Confirm strips spaces, checks the number with isValidPhone and calls joinGroup.
 * joinGroup builds a JSON body from the group number, the typed number and the current user's uuid
 * and username, then sends it with an AppointCallback. That callback hands the reply to
 * handleResponse, which closes the dialog only on status "ok". Every dismiss reads the dialog
 * field, so show() must run first.
 */
package app.collection;

import okhttp3.Call;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.alnotix.www.collectionsdataproject.R;
import com.alnotix.www.collectionsdataproject.bean.GroupManager;
import com.alnotix.www.collectionsdataproject.bean.Person;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

public class AppointDialog {

    public Activity activity;
    public AlertDialog dialog;

    /**
     * Any message closes the dialog, and only what 0 first shows the thanks toast. The no-argument
     * Handler binds to the looper of the thread that builds this object.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    toast("谢谢您的宝贵意见，我们会及时更新");
                    break;
            }
            dialog.dismiss();
        }
    };

    /**
     * This activity only gives the application context for toasts; show() inflates with its own
     * activity argument.
     */
    public AppointDialog(Activity activity) {
        this.activity = activity;
    }

    /** 显示对话框 */
    @SuppressLint({"InflateParams", "SetTextI18n"})
    public void show(Activity activity, int position, GroupManager groupManager,
                     String str_sure, String str_cancel, boolean cancel,
                     final AppointActionListener listener) {
        // A null root is passed because the dialog supplies the layout params, hence the
        // InflateParams suppression.
        View inflate = LayoutInflater.from(activity).inflate(R.layout.dialog_appoint, null);
        TextView tv_title = (TextView)inflate.findViewById(R.id.tv_task_title);
        final EditText et_task_number = (EditText)inflate.findViewById(R.id.et_task_user_number);
        ImageView iv_cancel = (ImageView)inflate.findViewById(R.id.iv_appoint_cancel);

        et_task_number.setVisibility(View.VISIBLE);
        tv_title.setText(groupManager.getGroupName());
        TextView tv_sure = (TextView)inflate.findViewById(R.id.tv_alert_dialog_sure);
        TextView tv_cancel = (TextView)inflate.findViewById(R.id.tv_alert_dialog_cancel);
        tv_sure.setText(str_sure);
        tv_cancel.setText(str_cancel);

        iv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel();
                dialog.dismiss();
            }
        });

        tv_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener hears of the confirm before the number is checked, so it is told
                // even when validation then fails and nothing is sent; the dialog stays open
                // either way.
                listener.onConfirm();
                /*点击确定按钮时提交*/
                String userNumber = et_task_number.getText().toString().replace(" ", "");
                String groupNumber = groupManager.getGroupNumber();
                if (isValidPhone(userNumber))
                    joinGroup(userNumber, groupNumber);
            }
        });

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel();
                dialog.dismiss();
            }
        });

        // The dialog field is set here, and the click handlers above read it only when clicked,
        // after this has run.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(inflate);
        builder.setCancelable(true);
        dialog = builder.create();
        dialog.setCancelable(true);
        //点击对话框外部不能取消
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /** 接口回调 */
    public interface AppointActionListener {
        void onConfirm();
        void onCancel();
    }

    // 上传创建信息
    private void joinGroup(String userNumber, String groupNumber) {
        // The current user is read on every call, so the uuid and username sent always belong to
        // whoever is signed in at that moment.
        Person person = UserSession.getCurrentUser();
        String otherNumber = person.getUsername();
        String uuid = person.getUuid();

        // An empty group number stops here with a toast, before any JSON is built or sent.
        if (TextUtils.isEmpty(groupNumber)) {
            toast("请输入任务编号");
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("groupNumber", groupNumber);
            jsonObject.put("userNumber", userNumber);
            jsonObject.put("uuid", uuid);
            jsonObject.put("userOtherNumber", otherNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String json = jsonObject.toString();
        // The JSON text, the id 111 and a UTF-8 JSON media type go into this chain, with a new
        // AppointCallback given to its last call, and the server's answer is handled there.
        i.h.a.a.b.j().a("https://www.server.example/collectionsData/EnterGroupManagerServlet").a(111)
                .b(json).a(MediaType.parse("application/json; charset=utf-8")).a().b(new AppointCallback());
    }

    /*添加任务回调*/
    public class AppointCallback extends i.h.a.a.e.d {

        @Override
        public void a(Request request, int id) {
            super.a(request, id);
        }

        @Override
        public void a(int id) {
            super.a(id);
        }

        /**
         * On this failure overload only a busy toast is shown, and the dialog stays open so the
         * user can retry.
         */
        @Override
        public void a(Call call, Exception e, int id) {
            toast("亲，服务器正忙！");
        }

        /**
         * A null response is ignored; any other text goes to handleResponse to be parsed.
         */
        @Override
        public void a(String response, int id) {
            if (response != null) {
                handleResponse(response);
            }
        }

        @Override
        public void a(float progress, long total, int id) {
            super.a(progress, total, id);
        }
    }

    /**
     * Only "ok" closes the dialog. "repeat" and any other or missing status show a toast and leave
     * it open. Text that is not JSON is only printed, with no toast.
     */
    private void handleResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.optString("status");
            if ("ok".equals(status)) {
                toast("创建成功");
                dialog.dismiss();
            } else if ("repeat".equals(status)) {
                toast("该用户已存在，请重新创建！");
            } else {
                toast("没有该组，请确认！");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void toast(String message) {
        // The application context keeps the toast from depending on the activity, and gravity
        // centres it on screen.
        Toast toast = Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    // 验证手机号码, 也可以用其他的进行判断
    public boolean isValidPhone(String phone) {
        // The pattern demands exactly eleven digits, a 1 first and 3 to 9 second: "13912345678"
        // passes, while "12912345678" and the ten-digit "1391234567" fail. It is compiled again on
        // every call.
        Pattern pattern = Pattern.compile("^(1[3-9][0-9])\\d{8}$");
        Matcher matcher = pattern.matcher(phone);
        if (matcher.matches()) {
            return true;
        }
        toast("手机号不对！");
        return false;
    }
}
