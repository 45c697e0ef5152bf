/*
 * Converts pairing text to and from a QR module grid. encodeMatrix has the QR writer build the
 * code and copies its bit matrix into a row-major boolean array. decodeMatrix paints such an array
 * into an opaque black-and-white pixel buffer and has the QR reader decode it. The grid carries
 * its own quiet zone from encoding, since decoding adds no border.
 */
package uk.co.cyvovel.auto.tube;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

/** Encodes and decodes the QR module grid used for TV pairing. */
public final class TvPairQrCodec {
    private TvPairQrCodec() {}

    /** Encodes pairing data and returns a row/column boolean matrix (true = dark module). */
    public static boolean[][] encodeMatrix(String payload) {
        // Null and blank text are rejected before the writer runs, so they raise
        // IllegalArgumentException rather than the wrapped IllegalStateException.
        if (payload == null || payload.isBlank()) {
            throw new IllegalArgumentException("QR payload must not be blank");
        }
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, StandardCharsets.UTF_8.name());
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            // The margin is counted in modules. Decoding adds no border, so this two-module white
            // frame is the quiet zone the reader finds the code within.
            hints.put(EncodeHintType.MARGIN, 2);
            // A requested size of 0 makes the writer return its smallest matrix: one cell per
            // module, plus the margin on each side.
            BitMatrix matrix = new QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 0, 0, hints);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            boolean[][] modules = new boolean[height][width];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // BitMatrix is indexed (column, row), while the result is [row][column].
                    modules[y][x] = matrix.get(x, y);
                }
            }
            return modules;
        } catch (Exception e) {
            throw new IllegalStateException("Failed to encode TV pair QR matrix", e);
        }
    }

    /** Renders a module matrix to QR pixels and decodes the pairing data. */
    public static String decodeMatrix(boolean[][] modules) {
        int rows = modules.length;
        // The column count is read from the first row, so every row must have the same length and
        // the array must not be empty.
        int cols = modules[0].length;
        // Each module becomes a 6×6 pixel block. A 29-module grid (a 21-module code plus a
        // 2-module margin each side) gives 174×174 pixels.
        int scale = 6;
        int width = cols * scale;
        int height = rows * scale;
        int[] pixels = new int[width * height];
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                int color = modules[y][x] ? 0xFF000000 : 0xFFFFFFFF;
                for (int dy = 0; dy < scale; dy++) {
                    // This is the index of the block's first pixel on pixel row y*6+dy. For
                    // example, module (x=2, y=1) at dy=0 with width 174 starts at 6*174+12 = 1056.
                    int row = (y * scale + dy) * width + x * scale;
                    for (int dx = 0; dx < scale; dx++) {
                        pixels[row + dx] = color;
                    }
                }
            }
        }
        try {
            RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            return new QRCodeReader().decode(bitmap).getText();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to decode TV pair QR matrix", e);
        }
    }
}
