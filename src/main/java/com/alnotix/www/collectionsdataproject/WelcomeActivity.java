/*
 * Runs the launch screen: a two-second fade-and-grow animation, a privacy consent dialog, a
 * network check for a newer build, and, if the user accepts, an APK download handed to the system
 * installer. After that it moves on to the guide or main screen. The steps are linked by the MSG_
 * constants posted to the shared handler: the animation listener, the HTTP callback and the
 * download thread each post one, and handleMessage turns it into the next UI step on the handler's
 * thread. The fields updateInfo and apkFile carry state between steps, so a response must be
 * parsed before checkVersion runs, and startDownload must set apkFile before the writer, signature
 * check and installer use it. Most failure paths, and a matching version, end in scheduleNextPage,
 * which leaves this screen after half a second.
 */
package com.alnotix.www.collectionsdataproject;

import okhttp3.Call;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.alnotix.www.collectionsdataproject.activity.GuideActivity;
import com.alnotix.www.collectionsdataproject.activity.MainActivity;
import com.alnotix.www.collectionsdataproject.base.BaseActivity;
import com.alnotix.www.collectionsdataproject.bean.UpdateInfo;

import lib.app.common.base.device.EmulatorChecker;
import app.collection.MessageDialog;
import app.collection.PrivacyDialog;
import app.collection.SharedPrefs;
import app.collection.ToastHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import okhttp3.Request;
import okhttp3.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends BaseActivity {

    /**
     * Both views are looked up in onCreate; versionText is filled only when checkVersion runs, and
     * rootLayout is the view that gets animated.
     */
    public TextView versionText;
    public RelativeLayout rootLayout;
    /**
     * Message codes understood by the handler below; each is posted either directly or after a
     * delay by a step of the startup flow.
     */
    public static final int MSG_START_NEXT = 1;
    public static final int MSG_SHOW_UPDATE = 2;
    public static final int MSG_DOWNLOAD_FAILED = 3;
    public static final int MSG_DOWNLOAD_DONE = 4;
    public static final int MSG_SHOW_PRIVACY = 5;//显示隐私协议的信息
    /**
     * SharedPrefs keys: the main-screen flag is read by startNextPage, and the privacy flag is
     * written here once the user consents.
     */
    public static final String KEY_START_MAIN = "start_main";
    public static final String KEY_START_PRIVACY = "start_privacy";

    /**
     * Filled by parseUpdateInfo and read afterwards by checkVersion and by the download thread.
     */
    public UpdateInfo updateInfo;
    public ProgressDialog progressDialog;
    /**
     * Target of the download; set by startDownload before the thread starts, then read by the
     * writer, the signature check and installApk.
     */
    public File apkFile;
    public long startTime;

    /**
     * Created with the no-argument constructor, so messages run on the thread that built the
     * activity; the download thread relies on this to get UI work back off its own thread.
     */
    public Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_START_NEXT:
                    startNextPage();
                    break;
                case MSG_SHOW_UPDATE:
                    checkVersion();
                    break;
                case MSG_DOWNLOAD_FAILED:
                    // The progress dialog exists here only because startDownload created it before
                    // any download message could be posted.
                    progressDialog.dismiss();
                    showToast("联网下载数据失败");
                    scheduleNextPage();
                    break;
                case MSG_DOWNLOAD_DONE:
                    progressDialog.dismiss();
                    // A downloaded file that fails the package and signature comparison is deleted
                    // and never offered for install; the flow continues to the next page instead.
                    if (!hasMatchingSignature(apkFile)) {
                        apkFile.delete();
                        showToast("联网下载数据失败");
                        scheduleNextPage();
                        break;
                    }
                    showToast("下载应用数据成功");
                    // 下载完成，提示安装
                    installApk();
                    break;
                case MSG_SHOW_PRIVACY:
                    showPrivacyDialog();
                    break;
            }
        }
    };

    /**
     * Sends returning users straight to MainActivity and everyone else to GuideActivity, based on
     * the stored boolean.
     */
    private void startNextPage() {
        /*!--如果用户之前已进入过主界面，则直接进入主界面--*/
        if(SharedPrefs.getBoolean(WelcomeActivity.this,KEY_START_MAIN)){
            Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
            startActivity(intent);
        }else{
            Intent intent = new Intent(WelcomeActivity.this, GuideActivity.class);
            startActivity(intent);
        }
        // finish removes the splash from the back stack, so pressing back from the next screen
        // does not return here.
        finish();
    }

    /**
     * Only the confirm button moves the flow forward; cancelling leaves the splash screen as it
     * is, with nothing posted.
     */
    private void showPrivacyDialog() {
        new PrivacyDialog(WelcomeActivity.this).show(WelcomeActivity.this, "同意", "拒绝", new PrivacyDialog.PrivacyCallback() {
            @Override
            public void onConfirm() {
                //记录用户同意隐私政策
                SharedPrefs.putBoolean(WelcomeActivity.this, KEY_START_PRIVACY, true);
                //然后检查网络并获取更新信息
                checkNetworkAndFetch();
            }

            @Override
            public void onCancel() {
            }
        });
    }

    private void checkVersion() {
        String currentVersion = getCurrentVersion();
        versionText.setText("版本 "+currentVersion);
        // Plain string comparison with the server's version; for example, installed "1.0" against
        // server "1.1" opens the update dialog, while "1.1" against "1.1" toasts and leaves.
        if(currentVersion.equals(updateInfo.getVersion())){
            showToast("当前应用已经是最新版本");
            // 准备进入下一个页面
            scheduleNextPage();
        }else{
            showUpdateDialog(updateInfo.getDesc());
        }
    }

    private void startDownload() {

        progressDialog = new ProgressDialog(WelcomeActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Not cancelable, so the dialog stays until a download message dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
        File dir;
        // Prefers the app-specific external directory when storage is mounted and falls back to
        // internal app storage, so no storage permission is needed in either case.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {// 如果sdcard可用
            dir = getExternalFilesDir(""); // 获取SD下的私有目录;第一个参数表示包下并创建一个文件夹，这个文件夹存储应用的私有数据
        } else {
            dir = getFilesDir(); // 获取手机内存下的私有目录,getFilesDir()拿到的是内部存储的根目录，可以选择在该分区上存储文件，拿到的是File对象
        }
        // A fixed file name, so each download overwrites the previous one.
        apkFile = new File(dir, "collection.apk");
        //网络操作需要在子线程中执行
        new ApkDownloadThread().start();
    }

    /*下载的安装包须与当前应用同包名、同签名*/
    @SuppressWarnings("deprecation")
    private boolean hasMatchingSignature(File file) {
        // Rejects a missing path or a directory before asking the package manager to parse it.
        if (file == null || !file.isFile()) {
            return false;
        }
        PackageManager pm = getPackageManager();
        // Parses the archive without installing it; null means the file is not a readable package.
        PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // The archive must carry at least one signature, and its signature array must equal
            // the installed app's element by element and in the same order; for example, an APK
            // signed with a different key returns false.
            return archive.signatures != null && archive.signatures.length > 0
                    && installed.signatures != null
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /*通过包管理器拿到包信息，获取版本名*/
    private String getCurrentVersion() {
        // Returns the installed versionName, or a fixed fallback label if the package lookup
        // throws.
        PackageManager pm = getPackageManager();
        String version = null;
        try {
            PackageInfo info = pm.getPackageInfo(getPackageName(),0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = "未知版本";
        }
        return version;
    }

    private void requestUpdateInfo() {
        try {

            // This URL is also handed to the callback, which uses it as the SharedPrefs key for
            // caching the response.
            String url = "http://www.update.example/collectionsData/resource/collection.json";
            String jsonbody = buildRequestBody("http://www.update.example/collectionsData/resource/collection.apk");
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            i.h.a.a.b.j()
                    .a(url)
                    .a(JSON)
                    .b(jsonbody)
                    .a()
                    .b(new UpdateCheckCallback(this, url));

        } catch (Exception e) {
            // 1.地址不对
            toastHelper.show("请求地址格式不正确！");
        }
    }

    /**
     * 联网下载的方法：通过HttpURLConnection 拿到输入流，写入到文件中
     */
    public class ApkDownloadThread extends Thread {
        @Override
        public void run() {
            HttpURLConnection conn = null;
            InputStream is = null;
            FileOutputStream fos = null;
            super.run();
            // Uses the URL taken from the parsed update response, so this thread must start only
            // after parseUpdateInfo has run.
            String downloadUrl = updateInfo.getApkUrl();
            try {
                //如何获取输入流
                URL url = new URL(downloadUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Five-second connect and read timeouts; a stall longer than that throws and posts
                // MSG_DOWNLOAD_FAILED.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.connect();
                // The writer checks the status code, streams the body to apkFile and posts the
                // result message itself.
                writeApkToFile(is, fos, conn);
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(MSG_DOWNLOAD_FAILED);
            } finally {
                closeStreams(is, fos, conn);
            }
        }
    }

    private void installApk() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判断版本在7.0以上
            Uri uri = FileProvider.getUriForFile(this,
                    "com.alnotix.www.collectionsdataproject.fileProvider",
                    apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//加入读取文件的标志位
            intent.setDataAndType(uri, "application/vnd.android.package-archive");

        } else {
            intent.setDataAndType(Uri.parse("file://" + apkFile.toString()), "application/vnd.android.package-archive");
        }

        // NEW_TASK lets the system installer open as its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private boolean isNetworkConnected() {
        //获取系统服务，连接管理器对象
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, getActiveNetworkInfo returns null and the method reports false.
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        boolean result = false;
        if (networkInfo != null) {
            result = networkInfo.isConnected();
        }
        return result;
    }

    private boolean isRunningOnEmulator(){
        //获取常见模拟器列表
        List<String> emulatorlist = EmulatorChecker.getDetectedEmulators(WelcomeActivity.this);
        boolean qemuKernel = EmulatorChecker.isEmulator(getApplicationContext());//是否运行在模拟器
        boolean qemuModule = EmulatorChecker.hasEmulatorSignature();
        if(qemuKernel){
            toastHelper.show("禁止安装在模拟器");
            return true;
        }
        if(qemuModule){
            toastHelper.show("禁止安装在模拟器");
            return true;
        }
        if(emulatorlist.size() > 0 && emulatorlist != null){
            String name = emulatorlist.get(0);
            if(emulatorlist.size() > 0 && emulatorlist != null){
                toastHelper.show("禁止安装在"+name+"模拟器");
                return true;
            }
        }
        return false;
    }
    private void playSplashAnimation() {
        // 1.透明动画
        AlphaAnimation aa = new AlphaAnimation(0, 1); // [0,1]
        aa.setFillAfter(true);

        // 2.缩放动画
        ScaleAnimation sa = new ScaleAnimation(0, 1, 0, 1,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sa.setFillAfter(true); // 动画执行完毕，保持更改后的状态(停在最后的动画状)

        // 3.旋转动画
        RotateAnimation ra = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ra.setFillAfter(true);

        // 4.动画集合
        AnimationSet set = new AnimationSet(false); // 不共享插值器
        set.addAnimation(aa);
        set.addAnimation(sa);
        // The set's duration overrides its children, so opacity 0→1 and scale 0→1 around the
        // view's center both run for 2000 ms.
        set.setDuration(2000); // 设置执行总时长

        rootLayout.startAnimation(set);

        set.setAnimationListener(new SplashAnimationListener());
    }

    public class SplashAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        /**
         * The follow-up work is posted to the handler rather than run inline, so the privacy
         * dialog opens 100 ms after the animation ends.
         */
        @Override
        public void onAnimationEnd(Animation animation) {
            //动画结束后，稍后显示隐私协议
            handler.sendEmptyMessageDelayed(MSG_SHOW_PRIVACY, 100);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    private void scheduleNextPage() {
        // The half-second delay lets a toast shown just before become visible while this screen is
        // still up.
        handler.sendEmptyMessageDelayed(MSG_START_NEXT, 500);
    }

    private void checkNetworkAndFetch() {
        //记录开始检查更新的时间
        startTime = System.currentTimeMillis();
        // Without a connection, the update request is skipped entirely and the flow moves straight
        // on to the next page.
        if (!isNetworkConnected()) {
            showToast("当前没有移动数据网络");
            scheduleNextPage();
            return;
        }
        requestUpdateInfo();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // requestWindowFeature must run before setContentView, or the framework throws.
        setContentView(R.layout.activity_welcome);

        versionText = findViewById(R.id.tv_welcome_version);
        rootLayout = findViewById(R.id.rl_welcome_root);

        playSplashAnimation();
    }

    //---------------------即时更新的逻辑--------------------------

    private String buildRequestBody(String apkUrl) {
        JSONObject inforbody = new JSONObject();
        try {
            inforbody.put("url", apkUrl);
            // A fresh random UUID is generated for every request body.
            inforbody.put("uuid", UUID.randomUUID().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringBuilder requestbody = new StringBuilder();
        // Wraps the object under an "infor" key, producing a body of the form
        // {"infor":{"url":...,"uuid":...}}.
        requestbody.append("{").append("\"infor\":").append(inforbody.toString()).append("}");
        return requestbody.toString();
    }

    private void parseUpdateInfo(String response) {
        try {
            JSONObject root = new JSONObject(response);
            // optString does not throw for missing keys; only a body that is not valid JSON
            // reaches the catch and skips to the next page.
            String version = root.optString("version");
            String apkUrl = root.optString("apkUrl");
            String desc = root.optString("desc");

            updateInfo = new UpdateInfo();
            updateInfo.setVersion(version);
            updateInfo.setApkUrl(apkUrl);
            updateInfo.setDesc(desc);

            // Posted rather than called directly, because the network callback may run off the UI
            // thread while checkVersion touches views.
            handler.sendEmptyMessage(MSG_SHOW_UPDATE);
        } catch (Exception e) {
            e.printStackTrace();
            scheduleNextPage();
        }
    }

    private void writeApkToFile(InputStream is, FileOutputStream fos, HttpURLConnection conn) {
        try {
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                // getContentLength returns -1 when the server sends no length, which leaves the
                // bar without a usable maximum.
                progressDialog.setMax(conn.getContentLength());
                is = conn.getInputStream();
                fos = new FileOutputStream(apkFile);
                byte[] buffer = new byte[1024];
                int len = -1;
                // Copies up to 1024 bytes per read, advancing the bar by the exact count read; for
                // example, a 3000-byte body takes reads of 1024, 1024 and 952.
                while ((len = is.read(buffer)) != -1) {
                    progressDialog.incrementProgressBy(len);//进度条读取进度
                    fos.write(buffer, 0, len);//每次读取多少就写入多少
                    SystemClock.sleep(1);//模拟更新进度的过程
                }
                // This is posted only after the whole body has been written. An exception during
                // the copy is logged and posts MSG_DOWNLOAD_FAILED.
                handler.sendEmptyMessage(MSG_DOWNLOAD_DONE);
            } else {
                // Any status other than 200 is reported as a failed download, without reading the
                // body.
                handler.sendEmptyMessage(MSG_DOWNLOAD_FAILED);
            }
        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(MSG_DOWNLOAD_FAILED);
        } finally {
            closeStreams(is, fos, null);
        }
    }

    public class UpdateCheckCallback extends i.h.a.a.e.d {
        /**
         * The URL and activity are kept so the success callback can cache the response under that
         * URL.
         */
        public String requestUrl;
        public Activity activity;
        public UpdateCheckCallback(Activity activity, String requestUrl) {
            this.activity = activity;
            this.requestUrl = requestUrl;
        }

        @Override
        public void a(Request request, int id) {
            super.a(request, id);
        }

        @Override
        public void a(int id) {
            super.a(id);
        }

        /**
         * Failure callback of the update request.
         */
        @Override
        public void a(Call call, Exception e, int id) {
            // A failed update request shows a toast and moves on to the next page.
            toastHelper.show("亲，请联网！");
            scheduleNextPage();
        }

        @Override
        public void a(String response, int id) {
            // A null response posts nothing, so the flow does not move past this screen.
            if (response != null) {
                SharedPrefs.putString(activity, requestUrl, response);
                parseUpdateInfo(response);
            }
        }

        @Override
        public void a(float progress, long total, int id) {
            super.a(progress, total, id);
        }
    }

    public void showUpdateDialog(String description) {
        try {
            // Confirm starts the download; cancel continues to the next page. Exceptions from
            // building the dialog are only logged.
            new MessageDialog(this).showDialog(this, 1, "下载最新版本", description, "确定", "取消", new MessageDialog.ConfirmCallback() {
                @Override
                public void onCancel() {
                    scheduleNextPage();
                }

                @Override
                public void onConfirm() {
                    startDownload();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each argument may be null and is then skipped; the connection is disconnected before the
     * streams are closed, and an IOException is logged rather than rethrown.
     */
    private void closeStreams(InputStream is, FileOutputStream fos, HttpURLConnection conn) {
        try {
            if (conn != null) {
                conn.disconnect();
            }
            if (is != null) {
                is.close();
            }
            if (fos != null) {
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void showToast(String content) {
        // A new ToastHelper is created for each message, unlike the shared toastHelper field used
        // elsewhere.
        new ToastHelper(this).show(content);
    }
}
