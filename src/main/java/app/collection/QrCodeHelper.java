/*
 * Renders text as a QR code Bitmap with zxing. Optional charset, error-correction and margin hints
 * feed QRCodeWriter, and the resulting module matrix is painted pixel by pixel in two colors, or
 * with a pattern image for the dark modules. A logo may then be drawn over the center. Empty
 * content, a non-positive size or an encoding failure returns null.
 */
package app.collection;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * @desc 二维码生成（zxing）
 */

public class QrCodeHelper {

    /**
     * 生成二维码图片
     *
     * @param content              内容
     * @param width                宽（px）
     * @param height               高（px）
     * @param charset              字符集
     * @param errorCorrectionLevel 容错级别 L/M/Q/H
     * @param margin               空白边距
     * @param foreColor            前景（色块）颜色
     * @param backColor            背景颜色
     * @param logoBitmap           中间的 logo，可为 null
     * @param logoScale            logo 宽度占二维码宽度的比例
     * @param blackBitmap          代替前景色块的图片，可为 null
     * @return 二维码图片，生成失败为 null
     */
    public static Bitmap createQrBitmap(String content, int width, int height, String charset,
                                        String errorCorrectionLevel, String margin, int foreColor, int backColor,
                                        Bitmap logoBitmap, float logoScale, Bitmap blackBitmap) {
        if (content == null || content.length() == 0 || width <= 0 || height <= 0) {
            return null;
        }
        // Each hint is added only when its string is non-empty, so zxing's defaults apply
        // otherwise.
        Map<EncodeHintType, Object> hints = new HashMap<>();
        if (charset != null && charset.length() > 0) {
            hints.put(EncodeHintType.CHARACTER_SET, charset);
        }
        if (errorCorrectionLevel != null && errorCorrectionLevel.length() > 0) {
            // Expects one of the names L, M, Q or H; any other value makes valueOf throw
            // IllegalArgumentException, which is not caught.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.valueOf(errorCorrectionLevel));
        }
        if (margin != null && margin.length() > 0) {
            // A non-numeric margin throws NumberFormatException, also uncaught.
            hints.put(EncodeHintType.MARGIN, Integer.parseInt(margin));
        }
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
        int[] picture = null;
        if (blackBitmap != null) {
            // The pattern image is stretched to exactly width by height so that its pixel at each
            // index lines up with the same QR pixel.
            picture = new int[width * height];
            Bitmap.createScaledBitmap(blackBitmap, width, height, false).getPixels(picture, 0, width, 0, 0, width, height);
        }
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (matrix.get(x, y)) {
                    // Row-major index: for width 300, the pixel at x 10, y 2 is at 2 × 300 + 10 =
                    // 610.
                    pixels[y * width + x] = picture != null ? picture[y * width + x] : foreColor;
                } else {
                    pixels[y * width + x] = backColor;
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        if (logoBitmap != null) {
            // addLogo returns a new bitmap, which replaces the plain one.
            bitmap = addLogo(bitmap, logoBitmap, logoScale);
        }
        return bitmap;
    }

    /** 在二维码中间绘制 logo */
    private static Bitmap addLogo(Bitmap qrBitmap, Bitmap logoBitmap, float logoScale) {
        int qrWidth = qrBitmap.getWidth();
        int qrHeight = qrBitmap.getHeight();
        int logoWidth = logoBitmap.getWidth();
        int logoHeight = logoBitmap.getHeight();
        // A zero-size logo or a non-positive scale leaves the code without a logo.
        if (logoWidth == 0 || logoHeight == 0 || logoScale <= 0) {
            return qrBitmap;
        }
        float scale = qrWidth * logoScale / logoWidth;
        Bitmap result = Bitmap.createBitmap(qrWidth, qrHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(qrBitmap, 0, 0, null);
        // The logo is drawn centered in unscaled coordinates and the canvas is scaled about the
        // center, so it stays centered: for a 400 px code, scale 0.2 and a 100 px logo, the factor
        // is 0.8 and the logo spans 160 to 240, that is 80 px = 400 × 0.2; height uses the same
        // factor, keeping the logo's aspect ratio.
        canvas.scale(scale, scale, qrWidth / 2f, qrHeight / 2f);
        canvas.drawBitmap(logoBitmap, (qrWidth - logoWidth) / 2f, (qrHeight - logoHeight) / 2f, null);
        return result;
    }
}
