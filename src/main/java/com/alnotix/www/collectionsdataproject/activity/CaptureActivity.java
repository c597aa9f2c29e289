/*
 * Scans a QR code from the camera preview and returns its text to the caller. onResume starts
 * DecodeThread and blocks until that thread has built its BarcodeHandler, then opens the camera
 * with that handler. CameraManager asks for one preview frame at a time and posts each frame to
 * the decode thread as an R.id.decode message. captureHandler on the main thread finishes on
 * decode_succeeded and asks for another frame on decode_failed, so at most one frame is requested
 * at a time. onPause releases the camera before sending R.id.quit to the decode handler, and the
 * next onResume starts a fresh thread.
 */
package com.alnotix.www.collectionsdataproject.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.alnotix.www.collectionsdataproject.R;
import com.alnotix.www.collectionsdataproject.base.BaseActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;

import app.decode.BarcodeHandler;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * 扫码界面：相机预览帧交给解码线程上的BarcodeHandler，扫到后把内容返回给MainActivity
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback {

    public SurfaceView previewView;
    public ImageView backImage;
    private CameraManager cameraManager;
    private DecodeThread decodeThread;

    /**
     * 主线程上接收解码结果：成功返回扫码内容，失败继续取下一帧
     */
    private final Handler captureHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The result arrives as msg.obj, and any thumbnail bytes arrive in msg.getData().
            if (msg.what == R.id.decode_succeeded) {
                returnResult((Result) msg.obj, msg.getData());
            } else if (msg.what == R.id.decode_failed) {
                // Needed because the preview callback is one-shot; without this request, no
                // further frames are delivered after a failed decode.
                cameraManager.requestPreviewFrame();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        previewView = (SurfaceView) findViewById(R.id.sv_capture_preview);
        backImage = (ImageView) findViewById(R.id.iv_capture_back);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        previewView.getHolder().addCallback(this);
        cameraManager = new CameraManager();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new thread is made on every resume because onPause ends the previous one and clears
        // decodeThread.
        decodeThread = new DecodeThread();
        decodeThread.start();
        try {
            // getHandler() waits on the latch, so the camera never starts sending frames before
            // BarcodeHandler exists.
            cameraManager.open(decodeThread.getHandler());
        } catch (RuntimeException e) {
            toastHelper.show("打开相机失败！");
            finish();
        }
    }

    @Override
    public void onPause() {
        cameraManager.close();
        // R.id.quit is sent to the decode handler only after close() has removed the frame
        // callback, so no new frame is queued after it.
        Message.obtain(decodeThread.getHandler(), R.id.quit).sendToTarget();
        decodeThread = null;
        super.onPause();
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    public Handler getCaptureHandler() {
        return captureHandler;
    }

    private void returnResult(Result result, Bundle bundle) {
        Intent data = new Intent();
        data.putExtra(MainActivity.CODED_CONTENT, result.getText());
        // The thumbnail is optional; a missing bundle or missing "barcode_bitmap" key returns only
        // the text, without CODED_BITMAP.
        byte[] thumbnail = bundle == null ? null : bundle.getByteArray("barcode_bitmap");
        if (thumbnail != null) {
            data.putExtra(MainActivity.CODED_BITMAP, BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length));
        }
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        cameraManager.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Storing null stops a later open() from attaching the camera to a destroyed surface.
        cameraManager.setDisplay(null);
    }

    /**
     * 解码线程：在自己的Looper上运行BarcodeHandler
     */
    private class DecodeThread extends Thread {
        /**
         * Counted down once run() has built the handler; getHandler() blocks on it until then.
         */
        private final CountDownLatch ready = new CountDownLatch(1);
        private BarcodeHandler handler;

        @Override
        public void run() {
            // The handler is built after Looper.prepare() on this thread, so its messages run on
            // the decode thread, not the main thread.
            Looper.prepare();
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            // Decoding is limited to QR codes, and their bytes are read as UTF-8.
            hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
            hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
            handler = new BarcodeHandler(CaptureActivity.this, hints);
            ready.countDown();
            Looper.loop();
        }

        BarcodeHandler getHandler() {
            try {
                ready.await();
            } catch (InterruptedException e) {
                // On interruption, the flag is restored and handler is returned without waiting,
                // so it may still be null.
                Thread.currentThread().interrupt();
            }
            return handler;
        }
    }

    /**
     * 相机管理：打开相机、开始预览，每次取一帧发给解码线程
     */
    public static class CameraManager implements Camera.PreviewCallback {
        private Camera camera;
        private Handler decodeHandler;
        /**
         * Holds the latest surface from surfaceCreated, so open() can attach a surface that was
         * created before the camera opened.
         */
        private SurfaceHolder surfaceHolder;

        void open(Handler decodeHandler) {
            this.decodeHandler = decodeHandler;
            camera = Camera.open();
            // BarcodeHandler按竖屏旋转预览帧
            camera.setDisplayOrientation(90);
            // If the surface does not exist yet, surfaceHolder is null here, and surfaceCreated
            // attaches it later.
            setDisplay(surfaceHolder);
            camera.startPreview();
            requestPreviewFrame();
        }

        void setDisplay(SurfaceHolder holder) {
            surfaceHolder = holder;
            if (camera != null && holder != null) {
                try {
                    camera.setPreviewDisplay(holder);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        void requestPreviewFrame() {
            if (camera != null) {
                // The one-shot callback delivers only the next frame, so each frame follows
                // exactly one request.
                camera.setOneShotPreviewCallback(this);
            }
        }

        void close() {
            if (camera != null) {
                // The callback is cleared before stopPreview and release, so onPreviewFrame is not
                // called on a released camera.
                camera.setOneShotPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // The size is read from the camera for each frame and passed as arg1/arg2, with the
            // frame bytes as obj.
            Camera.Size size = camera.getParameters().getPreviewSize();
            Message.obtain(decodeHandler, R.id.decode, size.width, size.height, data).sendToTarget();
        }

        /**
         * 以整帧亮度数据构建解码源
         */
        public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
            // The crop covers the whole frame (left 0, top 0, full width and height), with no
            // horizontal flip.
            return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        }
    }
}
