/*
 * Shows a bitmap (a code image) in a dialog, with a close button, a rebuild button and a save
 * button. The save button and a long press on the image both open one chooser. That chooser saves
 * the image to external app storage or shares it through the media store and the system share
 * sheet. The bitmap is kept in a field, so every action works on the image that show() was last
 * given. shareBitmap is static, so it needs no instance and works from any activity.
 */
package app.collection;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnotix.www.collectionsdataproject.R;

/**
 * @desc 活码
 */

public class ShareDialog {

    public Activity activity;
    public Bitmap bitmap;
    public AlertDialog dialog;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /** 显示对话框 */
    @SuppressLint("InflateParams")
    public void show(Bitmap bitmap) {
        // Stored so the long-press listener and the chooser, which run later, act on this same
        // image.
        this.bitmap = bitmap;

        View inflate = LayoutInflater.from(activity).inflate(R.layout.dialog_code, null);
        TextView tv_close = (TextView)inflate.findViewById(R.id.tv_code_close);
        ImageView imageView = (ImageView)inflate.findViewById(R.id.iv_qrcode);
        TextView tv_save = (TextView)inflate.findViewById(R.id.btn_alert_dialog_generate_code_save);
        TextView tv_again_build = (TextView)inflate.findViewById(R.id.btn_alert_dialog_generate_code);

        imageView.setImageBitmap(bitmap);
        // A long press does the same as the save button: it opens the save-or-share chooser.
        imageView.setOnLongClickListener(new ShareLongClickListener());
        tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChooser();
            }
        });
        // This button only closes the dialog; whatever follows is up to the caller.
        tv_again_build.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
    public class ShareLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            showChooser();
            return true;
        }
    }

    /** 管理选项 */
    private void showChooser() {
        // No item is selected at first (-1), so tapping an item acts at once. Back cannot close
        // the chooser; only an item or the cancel button does.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setTitle("选择")
                .setSingleChoiceItems(new String[]{"存储至手机", "分享"}, -1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Index 0 saves and index 1 shares, matching the order of the two
                                // item labels.
                                switch (which) {
                                    case 0:
                                        saveBitmap(dialog, bitmap);
                                        break;
                                    case 1:
                                        shareBitmap(activity, bitmap);
                                        break;
                                }
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.create();
        builder.show(); //显示对话框
    }

    /** 保存图片 */
    private void saveBitmap(DialogInterface dialog, Bitmap bitmap) {
        // The millisecond clock in the name keeps two saves from overwriting each other, for
        // example "qr_" + millis + ".jpg".
        String filename = "qr_" + System.currentTimeMillis() + ".jpg";
        // ImageSaver's boolean picks the toast. On success it dismisses the chooser passed in, not
        // the code dialog, which stays open.
        final boolean success = ImageSaver.saveToExternalFilesDir(activity, bitmap, filename);
        if (success) {
            Toast.makeText(activity, "图片已保存至本地", Toast.LENGTH_LONG).show();
            dialog.dismiss();
        } else {
            Toast.makeText(activity, "保存图片失败，请稍后重试", Toast.LENGTH_SHORT).show();
        }
    }

    /** 分享图片（生成二维码页面也用它） */
    public static void shareBitmap(Activity activity, Bitmap bitmap) {
        ContentResolver cr = activity.getContentResolver();
        // insertImage copies the bitmap into the shared image store and returns a content URI
        // string, which other apps can read.
        String url = MediaStore.Images.Media.insertImage(cr, bitmap, null, null);
        // insertImage gives null when the media store takes no picture, so nothing is shared.
        if (url == null) {
            Toast.makeText(activity, "分享图片失败，请稍后重试", Toast.LENGTH_SHORT).show();
            return;
        }
        Uri uri = Uri.parse(url);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        Intent chooser = Intent.createChooser(intent, "分享");

        activity.startActivity(chooser);
    }
}
