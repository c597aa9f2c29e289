/*
 * Shows a dialog for typing a suggestion and, for type 2 only, posts it as JSON with the current
 * user's uuid. Confirm strips spaces and does nothing if the text is then empty. Otherwise
 * postSuggestion sends json(message) with a SuggestionCallback. A reply whose status is the string
 * "200" makes handleResponse post message 0 to the handler 1.5 s later. The handler then shows
 * thanks and closes the dialog. Because dismiss reads the dialog field, show() must run before any
 * reply arrives.
 */
package app.collection;

import okhttp3.Call;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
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

import com.alnotix.www.collectionsdataproject.R;

import okhttp3.Request;
import okhttp3.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

public class SuggestionDialog {

    public Activity activity;
    public AlertDialog dialog;

    public SuggestionDialog(Activity activity) {
        this.activity = activity;
    }

    /** 显示对话框 */
    @SuppressLint({"InflateParams", "SetTextI18n"})
    public void show(Activity activity, int type, String title, String message,
                     String str_sure, String str_cancel, boolean cancel,
                     final SuggestionActionListener listener) {
        View inflate = LayoutInflater.from(activity).inflate(R.layout.dialog_app_suggestion, null);
        final EditText et_infor = (EditText)inflate.findViewById(R.id.et_suggestion_infor);
        ImageView iv_cancel = (ImageView)inflate.findViewById(R.id.iv_suggestion_cancel);

        et_infor.setVisibility(View.VISIBLE);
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
                // The listener hears of the confirm first. Empty text then returns silently, and a
                // type other than 2 sends nothing, so the dialog stays open in both cases.
                listener.onConfirm();
                String infor = et_infor.getText().toString().replace(" ", "");
                if (TextUtils.isEmpty(infor))
                    return;
                if (type == 2) {
                    postSuggestion(infor);
                }
            }
        });

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel();
                dialog.dismiss();
            }
        });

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
    public interface SuggestionActionListener {
        void onConfirm();
        void onCancel();
    }

    /**
     * Created on the thread that builds this object. Any message closes the dialog, and what 0
     * first shows the thanks toast.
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
     * The uuid and message are nested under "infor", for example
     * {"infor":{"uuid":"u1","message":"hi"}}, though the key order inside may vary. A JSON error
     * is only printed, so the body may lack a field.
     */
    private String json(String message) {
        JSONObject jsonObject = new JSONObject();
        String uuid = UserSession.getCurrentUser().getUuid();

        try {
            jsonObject.put("uuid", uuid);
            jsonObject.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "{\"infor\":" + jsonObject.toString() + "}";
    }

    // 上传备注信息
    private void postSuggestion(String message) {
        // The JSON media type and the wrapped body go into this chain, and a new
        // SuggestionCallback given to its last call receives the result.
        i.h.a.a.b.j().a("http://www.server.example/collectionsData//AppMsgServlet")
                .a(MediaType.parse("application/json; charset=utf-8"))
                .b(json(message)).a().b(new SuggestionCallback());
    }

    /*提交意见回调*/
    public class SuggestionCallback extends i.h.a.a.e.d {

        @Override
        public void a(Request request, int id) {
            super.a(request, id);
        }

        @Override
        public void a(int id) {
            super.a(id);
        }

        @Override
        public void a(Call call, Exception e, int id) {
            // This failure overload shows a busy message through ToastHelper and leaves the dialog
            // open.
            new ToastHelper(activity).show("亲，服务器正忙！");
        }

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

    private void handleResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.optString("status");
            // Only the string "200" counts as success. The 1500 ms delay shows the thanks and
            // closes the dialog later on the handler's thread, and any other status leaves the
            // dialog open.
            if ("200".equals(status)) {
                handler.sendEmptyMessageDelayed(0, 1500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void toast(String message) {
        // Long and centred, using the application context.
        Toast toast = Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
