/*
 * Builds a single little-endian buffer sized up front that holds a 14-byte file header, a 40-byte
 * info header, a 256-entry grey palette in greyscale mode, and the pixel rows, then returns the
 * buffer's backing array.
 */
package com.solvilio.dataman.sdk;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/* Writes a Bitmap as the bytes of a BMP file (image format 0) */
class BitmapGenerator {
    private static final int FILE_HEADER_SIZE = 14;
    private static final int INFO_HEADER_SIZE = 40;

    //greyscale: 8 bits per pixel with a grey palette, else 24 bits per pixel
    static byte[] generateBitmap(Bitmap bitmap, boolean greyscale) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int bytesPerPixel = greyscale ? 1 : 3;
        // For example, a colour image 5 pixels wide takes 15 bytes per row, which rounds up to 16.
        int rowSize = (width * bytesPerPixel + 3) & ~3; //rows are padded to 4 bytes
        int paletteSize = greyscale ? 256 * 4 : 0;
        int dataOffset = FILE_HEADER_SIZE + INFO_HEADER_SIZE + paletteSize;
        int fileSize = dataOffset + rowSize * height;

        ByteBuffer buffer = ByteBuffer.allocate(fileSize).order(ByteOrder.LITTLE_ENDIAN);
        // File header: signature, total size, two reserved zero fields, and the offset where the
        // pixels start.
        buffer.put((byte) 'B').put((byte) 'M').putInt(fileSize).putInt(0).putInt(dataOffset);
        // Info header: positive height (rows stored bottom-up), one plane, bits per pixel, no
        // compression, pixel data size, 2835 pixels per metre on both axes, and the number of
        // palette colours used.
        buffer.putInt(INFO_HEADER_SIZE).putInt(width).putInt(height).putShort((short) 1)
                .putShort((short) (bytesPerPixel * 8)).putInt(0).putInt(rowSize * height)
                .putInt(2835).putInt(2835).putInt(greyscale ? 256 : 0).putInt(0);
        if (greyscale) {
            for (int i = 0; i < 256; i++) {
                buffer.put((byte) i).put((byte) i).put((byte) i).put((byte) 0);
            }
        }

        int[] pixels = new int[width];
        // Reused for every row; bytes past the pixels are never written, so the padding stays
        // zero.
        byte[] row = new byte[rowSize];
        //BMP rows go from the bottom up
        for (int y = height - 1; y >= 0; y--) {
            bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int r = (pixels[x] >> 16) & 0xFF;
                int g = (pixels[x] >> 8) & 0xFF;
                int b = pixels[x] & 0xFF;
                if (greyscale) {
                    // Integer luma weights that sum to 1000, with alpha dropped; pure red gives
                    // 299 * 255 / 1000 = 76.
                    row[x] = (byte) ((r * 299 + g * 587 + b * 114) / 1000);
                } else {
                    row[x * 3] = (byte) b;
                    row[x * 3 + 1] = (byte) g;
                    row[x * 3 + 2] = (byte) r;
                }
            }
            buffer.put(row);
        }
        return buffer.array();
    }
}
