/*
 * Runs on a decode thread's looper and turns camera preview frames into barcode results for
 * CaptureActivity. A decode message carries the frame bytes in obj, the width in arg1 and the
 * height in arg2. decodeFrame rotates the luminance plane a quarter turn for portrait, then
 * decodes it with the shared MultiFormatReader. It posts decode_succeeded with a JPEG thumbnail,
 * or decode_failed, to the activity's capture handler. A quit message clears running and stops the
 * looper, so later messages are dropped.
 */
package app.decode;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.alnotix.www.collectionsdataproject.R;
import com.alnotix.www.collectionsdataproject.activity.CaptureActivity;

import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * This class handles decode messages.
 */
public final class BarcodeHandler extends Handler {

    public static final String TAG = BarcodeHandler.class.getSimpleName();

    /**
     * Built once with the caller's hints and reused for every frame; this is why it must be reset
     * after each decode.
     */
    public final MultiFormatReader reader;
    public boolean running = true;
    public final CaptureActivity activity;

    public BarcodeHandler(CaptureActivity activity, Map<DecodeHintType, Object> hints) {
        reader = new MultiFormatReader();
        reader.setHints(hints);
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message message) {
        // After quit, messages still in the queue return here without decoding.
        if (!running) {
            return;
        }
        switch (message.what) {
            case R.id.decode:
                decodeFrame((byte[]) message.obj, message.arg1, message.arg2);
                break;
            case R.id.quit:
                running = false;
                // This stops the looper of the thread running this handler, which ends the decode
                // thread's message loop.
                Looper.myLooper().quit();
                break;
        }
    }

    private void decodeFrame(byte[] data, int width, int height) {
        long start = System.currentTimeMillis();

        // 为了合乎竖屏状态，我们需要将其转如个方向
        byte[] rotatedData = new byte[data.length];
        // Each luminance byte at (x, y) moves to row x, column height-1-y, a clockwise quarter
        // turn. With width 4 and height 2, (0,0) lands at index 1 and (3,1) at index 6. Only the
        // first width*height bytes are read.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotatedData[x * height + height - y - 1] = data[x + y * width];
            }
        }
        // Width and height are passed swapped because the rotated frame is height wide and width
        // tall. A null source skips decoding and counts as a failure.
        PlanarYUVLuminanceSource source = activity.getCameraManager().buildLuminanceSource(rotatedData, height, width);
        
        Result rawResult = null;
        if (null != source) {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            try {
                rawResult = reader.decodeWithState(bitmap);
            } catch (ReaderException re) {
                // continue
            } finally {
                // The reset in finally clears the reader's per-decode state whether decoding
                // succeeded or threw ReaderException.
                reader.reset();
            }
        }

        // Results go to the activity's capture handler. If it is null, the result of this frame is
        // dropped.
        Handler handler = activity.getCaptureHandler();
        if (rawResult != null) {
            long end = System.currentTimeMillis();
            String foundText = "Found barcode in " + (end - start) + " ms";
            if (null != handler) {
                Message message = Message.obtain(handler, R.id.decode_succeeded, rawResult);
                Bundle bundle = new Bundle();
                putThumbnail(source, bundle); // 得到 surface 缩略图
                message.setData(bundle);
                message.sendToTarget();
            }
        } else {
            if (null != handler) {
                Message.obtain(handler, R.id.decode_failed).sendToTarget();
            }
        }
    }

    public static void putThumbnail(PlanarYUVLuminanceSource source, Bundle bundle) {
        // The luminance source renders a reduced grey image as ARGB pixels, which becomes a bitmap
        // and is compressed to JPEG at quality 50 under "barcode_bitmap".
        int[] pixels = source.renderThumbnail();
        int width = source.getThumbnailWidth();
        Bitmap bitmap = Bitmap.createBitmap(pixels, 0, width, width,
                source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
        bundle.putByteArray("barcode_bitmap", out.toByteArray());
        // The factor is thumbnail width over source width, for example 240 / 480 = 0.5. The
        // receiver can use it to map points from the full frame onto the thumbnail.
        bundle.putFloat("barcode_scaled_factor", (float) width / source.getWidth());
    }

}
