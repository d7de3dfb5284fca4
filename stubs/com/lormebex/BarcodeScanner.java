// Stand-in for the lormebex barcode decoder library: only the members the project calls; decoding is handed
// to ZXing. Codes, subcodes, flags, scanning and target rectangles, minimum lengths, effort level, direction and
// multi-code mode decide what ZXing is asked for and which of its results are kept. The licence registration
// always refuses.
package com.lormebex;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.provider.Settings;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Binarizer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.google.zxing.multi.MultipleBarcodeReader;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.google.zxing.oned.Code39Reader;
import com.google.zxing.qrcode.detector.FinderPattern;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BarcodeScanner {

    /* Code masks: 1 QR, 2 Data Matrix, 4 Databar, 8 Code 39, 16 UPC/EAN, 32 Code 128, 64 PDF417, 128 Aztec,
       256 Code 25, 512 Code 93, 1024 Codabar, 2048 DotCode, 4096 Code 11, 8192 MSI, 16384 MaxiCode,
       32768 postal, 65536 Telepen. Subcodes: Databar 1 omni, 2 limited, 4 stacked, 8 expanded; UPC/EAN 1 EAN-13,
       2 EAN-8, 4 UPC-A, 8 UPC-E, 16 UPC-E1; Code 25 1 interleaved; PDF417 1 PDF417, 2 Micro PDF417.
       Flags: mask 0: 256 several codes per image; Code 39: 2 check character, 8 full ASCII;
       UPC/EAN: 1 supplements ignored. Codes ZXing has no reader for are kept as settings only. */
    private static final BarcodeFormat[] FORMATS = {BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX,
            BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED, BarcodeFormat.CODE_39, BarcodeFormat.EAN_13,
            BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.CODE_128,
            BarcodeFormat.PDF_417, BarcodeFormat.AZTEC, BarcodeFormat.ITF, BarcodeFormat.CODE_93,
            BarcodeFormat.CODABAR, BarcodeFormat.MAXICODE};
    private static final int[] FORMAT_MASKS = {1, 2, 4, 4, 8, 16, 16, 16, 16, 32, 64, 128, 256, 512, 1024, 16384};
    private static final int[] FORMAT_SUBCODES = {0, 0, 1, 8, 0, 1, 2, 4, 8, 0, 1, 0, 1, 0, 0, 0};
    private static final int[] FORMAT_TYPES = {13, 1, 3, 6, 2, 7, 8, 9, 10, 11, 12, 14, 15, 17, 18, 29};
    private static final EnumSet<BarcodeFormat> TWO_D = EnumSet.of(BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX,
            BarcodeFormat.PDF_417, BarcodeFormat.AZTEC, BarcodeFormat.MAXICODE);
    private static final List<String> GS1_IDS = Arrays.asList("]C1", "]e0", "]d2", "]Q3");
    private static final long DUPLICATE_MS = 1000;

    // per-mask settings, indexed by bit number; index 32 is mask 0 (global)
    private static int activeCodes = 0;
    private static final int[] subcodes = new int[33];
    private static final int[] flags = new int[33];
    private static final int[] minLengths = new int[33];
    private static final float[][] scanningRects = new float[33][];
    private static float[] targetRect = {0, 0, 0, 0};
    private static int level = 2;
    private static int direction = 3;
    private static int resultType = 2;
    private static byte[] duplicate = null;
    private static long duplicateTime = 0;
    private static String deviceId = UUID.randomUUID().toString();

    static {
        Arrays.fill(subcodes, -1);
        for (int i = 0; i < 33; i++)
            scanningRects[i] = new float[]{0, 0, 100, 100};
    }

    public static class MWLocation {
        public PointF p1, p2, p3, p4;

        public MWLocation(PointF p1, PointF p2, PointF p3, PointF p4) {
            this.p1 = p1;
            this.p2 = p2;
            this.p3 = p3;
            this.p4 = p4;
        }
    }

    public static class MWResult {
        public String text = "";
        public byte[] bytes = new byte[0];
        public int bytesLength;
        public int type;
        public boolean isGS1;
        public MWLocation locationPoints;
        public int imageWidth;
        public int imageHeight;
        public int modulesCountX;
        public float moduleSizeX;
        public float moduleSizeY;

        public MWResult() {
        }
    }

    public static class MWResults {
        public int count;
        private final List<MWResult> results = new ArrayList<>();

        public MWResults(byte[] buffer) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer));
            try {
                int n = in.readInt();
                for (int i = 0; i < n; i++) {
                    MWResult r = new MWResult();
                    r.type = in.readInt();
                    r.isGS1 = in.readBoolean();
                    r.text = in.readUTF();
                    r.bytesLength = in.readInt();
                    r.bytes = new byte[r.bytesLength];
                    in.readFully(r.bytes);
                    PointF[] p = new PointF[4];
                    for (int k = 0; k < 4; k++)
                        p[k] = new PointF(in.readFloat(), in.readFloat());
                    r.locationPoints = new MWLocation(p[0], p[1], p[2], p[3]);
                    r.imageWidth = in.readInt();
                    r.imageHeight = in.readInt();
                    r.modulesCountX = in.readInt();
                    r.moduleSizeX = in.readFloat();
                    r.moduleSizeY = in.readFloat();
                    results.add(r);
                }
            } catch (IOException e) {
            }
            count = results.size();
        }

        public MWResult getResult(int index) {
            return results.get(index);
        }
    }

    private static int bit(int mask) {
        return Integer.numberOfTrailingZeros(mask);
    }

    public static int MWBregisterSDK(String key, Context context) {
        if (context != null) {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (id != null)
                deviceId = id;
        }
        return -1;
    }

    public static int MWBregisterSDKCustom(String key, String customData, Context context) {
        return MWBregisterSDK(key, context);
    }

    public static String MWBgetDeviceID() {
        return deviceId;
    }

    public static void MWBsetActiveCodes(int codeMask) {
        activeCodes = codeMask;
    }

    public static int MWBgetActiveCodes() {
        return activeCodes;
    }

    public static void MWBenableCode(int codeMask) {
        activeCodes |= codeMask;
    }

    public static void MWBdisableCode(int codeMask) {
        activeCodes &= ~codeMask;
    }

    public static void MWBsetActiveSubcodes(int codeMask, int subMask) {
        subcodes[bit(codeMask)] = subMask;
    }

    public static int MWBgetActiveSubcodes(int codeMask) {
        return subcodes[bit(codeMask)];
    }

    public static void MWBenableSubcode(int codeMask, int subMask) {
        subcodes[bit(codeMask)] |= subMask;
    }

    public static void MWBdisableSubcode(int codeMask, int subMask) {
        subcodes[bit(codeMask)] &= ~subMask;
    }

    public static void MWBenableFlag(int codeMask, int flag) {
        flags[bit(codeMask)] |= flag;
    }

    public static void MWBdisableFlag(int codeMask, int flag) {
        flags[bit(codeMask)] &= ~flag;
    }

    public static int MWBgetFlags(int codeMask) {
        return flags[bit(codeMask)];
    }

    public static void MWBsetMinLength(int codeMask, int minLength) {
        minLengths[bit(codeMask)] = minLength;
    }

    // decoder parameters have no counterpart in ZXing
    public static void MWBsetParam(int codeMask, int param, int value) {
    }

    // rectangles in percent of the image: left, top, width, height
    public static void MWBsetScanningRect(int codeMask, Rect rect) {
        MWBsetScanningRect(codeMask, rect.left, rect.top, rect.right, rect.bottom);
    }

    public static void MWBsetScanningRect(int codeMask, float left, float top, float width, float height) {
        scanningRects[bit(codeMask)] = new float[]{left, top, width, height};
    }

    public static void MWBsetTargetRect(float left, float top, float width, float height) {
        targetRect = new float[]{left, top, width, height};
    }

    static float[] getTargetRect() {
        return targetRect;
    }

    static float[] getScanningRect() {
        float[] u = null;
        for (int i = 0; i < FORMATS.length; i++) {
            if (isEnabled(i))
                u = union(u, scanningRects[bit(FORMAT_MASKS[i])]);
        }
        return u;
    }

    public static void MWBsetLevel(int effort) {
        level = effort;
    }

    public static void MWBsetDirection(int dir) {
        direction = dir;
    }

    public static void MWBsetResultType(int type) {
        resultType = type;
    }

    public static int MWBgetResultType() {
        return resultType;
    }

    public static void MWBsetDuplicate(byte[] bytes, int length) {
        synchronized (BarcodeScanner.class) {
            duplicate = Arrays.copyOf(bytes, length);
            duplicateTime = System.currentTimeMillis();
        }
    }

    private static boolean isEnabled(int f) {
        return (activeCodes & FORMAT_MASKS[f]) != 0
                && (FORMAT_SUBCODES[f] == 0 || (subcodes[bit(FORMAT_MASKS[f])] & FORMAT_SUBCODES[f]) != 0);
    }

    private static float[] union(float[] a, float[] b) {
        if (a == null)
            return b;
        float l = Math.min(a[0], b[0]), t = Math.min(a[1], b[1]);
        return new float[]{l, t, Math.max(a[0] + a[2], b[0] + b[2]) - l, Math.max(a[1] + a[3], b[1] + b[3]) - t};
    }

    public static byte[] MWBscanGrayscaleImage(byte[] gray, int width, int height) {
        float[] u = getScanningRect();
        if (u == null)
            return null;
        int left = Math.max(0, Math.round(u[0] * width / 100f));
        int top = Math.max(0, Math.round(u[1] * height / 100f));
        int w = Math.min(width, Math.round((u[0] + u[2]) * width / 100f)) - left;
        int h = Math.min(height, Math.round((u[1] + u[3]) * height / 100f)) - top;
        if (w <= 0 || h <= 0)
            return null;
        byte[] crop = new byte[w * h];
        for (int y = 0; y < h; y++)
            System.arraycopy(gray, (top + y) * width + left, crop, y * w, w);

        boolean multi = (flags[32] & 256) != 0;
        EnumSet<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        for (int i = 0; i < FORMATS.length; i++) {
            if (isEnabled(i))
                formats.add(FORMATS[i]);
        }
        EnumSet<BarcodeFormat> oneD = EnumSet.copyOf(formats);
        oneD.removeAll(TWO_D);
        EnumSet<BarcodeFormat> twoD = EnumSet.copyOf(formats);
        twoD.retainAll(TWO_D);

        // horizontal codes and all 2D codes on the image as it is, vertical codes on the image turned by 90 degrees
        List<MWResult> found = new ArrayList<>();
        decode(crop, w, h, false, (direction & 1) != 0 ? formats : twoD, multi, left, top, width, height, found);
        if ((direction & 2) != 0 && (multi || found.isEmpty())) {
            byte[] turned = new byte[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    turned[(w - 1 - x) * h + y] = crop[y * w + x];
            decode(turned, h, w, true, oneD, multi, left, top, width, height, found);
        }
        if (found.isEmpty())
            return null;

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeInt(found.size());
            for (MWResult r : found) {
                out.writeInt(r.type);
                out.writeBoolean(r.isGS1);
                out.writeUTF(r.text);
                out.writeInt(r.bytesLength);
                out.write(r.bytes, 0, r.bytesLength);
                for (PointF p : new PointF[]{r.locationPoints.p1, r.locationPoints.p2, r.locationPoints.p3, r.locationPoints.p4}) {
                    out.writeFloat(p.x);
                    out.writeFloat(p.y);
                }
                out.writeInt(r.imageWidth);
                out.writeInt(r.imageHeight);
                out.writeInt(r.modulesCountX);
                out.writeFloat(r.moduleSizeX);
                out.writeFloat(r.moduleSizeY);
            }
        } catch (IOException e) {
            return null;
        }
        return buffer.toByteArray();
    }

    private static void decode(byte[] lum, int w, int h, boolean turned, EnumSet<BarcodeFormat> formats, boolean multi,
                               int left, int top, int width, int height, List<MWResult> found) {
        // Code 39 gets its own reader for the check character and full ASCII flags. QR codes go first to the QR
        // multi-reader, which also reads one whose finder patterns the single reader mistakes; it runs before a failed
        // ALSO_INVERTED read can leave the binarizer's image inverted.
        List<Reader> readers = new ArrayList<>();
        EnumSet<BarcodeFormat> others = EnumSet.copyOf(formats);
        if (others.remove(BarcodeFormat.CODE_39))
            readers.add(new Code39Reader((flags[bit(8)] & 2) != 0, (flags[bit(8)] & 8) != 0));
        if (others.contains(BarcodeFormat.QR_CODE))
            readers.add(new QRCodeMultiReader());
        if (!others.isEmpty())
            readers.add(new MultiFormatReader());

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, others);
        // FNC1 inside the data comes as GS
        hints.put(DecodeHintType.ASSUME_GS1, Boolean.TRUE);
        if (level >= 3)
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        if (level >= 4)
            hints.put(DecodeHintType.ALSO_INVERTED, Boolean.TRUE);

        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(lum, w, h, 0, 0, w, h, false);
        List<Binarizer> binarizers = new ArrayList<>();
        if (level >= 2)
            binarizers.add(new HybridBinarizer(source));
        if (level <= 1 || level >= 5)
            binarizers.add(new GlobalHistogramBinarizer(source));

        for (Binarizer binarizer : binarizers) {
            for (Reader reader : readers) {
                Result[] results;
                try {
                    BinaryBitmap bitmap = new BinaryBitmap(binarizer);
                    results = reader instanceof MultipleBarcodeReader ? ((MultipleBarcodeReader) reader).decodeMultiple(bitmap, hints)
                            : multi ? new GenericMultipleBarcodeReader(reader).decodeMultiple(bitmap, hints)
                            : new Result[]{reader.decode(bitmap, hints)};
                } catch (ReaderException e) {
                    continue;
                }
                for (Result result : results) {
                    MWResult r = toMWResult(result, w, h, turned, left, top, width, height);
                    if (r != null && !contains(found, r))
                        found.add(r);
                    if (!found.isEmpty() && !multi)
                        return;
                }
            }
        }
    }

    // the same code at the same centre: the QR multi-reader's outline is wider than the generic reader's
    private static boolean contains(List<MWResult> list, MWResult r) {
        for (MWResult o : list) {
            MWLocation a = o.locationPoints, b = r.locationPoints;
            if (o.type == r.type && o.text.equals(r.text)
                    && Math.abs(a.p1.x + a.p3.x - b.p1.x - b.p3.x) < 40 && Math.abs(a.p1.y + a.p3.y - b.p1.y - b.p3.y) < 40)
                return true;
        }
        return false;
    }

    private static MWResult toMWResult(Result result, int w, int h, boolean turned, int left, int top, int width, int height) {
        int f = Arrays.asList(FORMATS).indexOf(result.getBarcodeFormat());
        if (f < 0)
            return null;
        MWResult r = new MWResult();
        r.type = FORMAT_TYPES[f];
        r.text = result.getText();
        Map<ResultMetadataType, Object> meta = result.getResultMetadata();
        if (meta != null && meta.get(ResultMetadataType.UPC_EAN_EXTENSION) != null && (flags[bit(16)] & 1) == 0)
            r.text += meta.get(ResultMetadataType.UPC_EAN_EXTENSION);
        r.isGS1 = meta != null && GS1_IDS.contains(meta.get(ResultMetadataType.SYMBOLOGY_IDENTIFIER));
        // ASSUME_GS1 puts the symbology identifier in front of a GS1-128 text
        if (r.isGS1 && r.text.startsWith("]C1"))
            r.text = r.text.substring(3);
        r.bytes = r.text.getBytes(StandardCharsets.UTF_8);
        r.bytesLength = r.bytes.length;
        r.imageWidth = width;
        r.imageHeight = height;
        if (r.text.length() < minLengths[bit(FORMAT_MASKS[f])])
            return null;

        // outline of the code in the decoded image: box around its points, 1D codes made as tall as a fraction of their length
        float minX = w, minY = h, maxX = 0, maxY = 0;
        float module = 0;
        ResultPoint[] points = result.getResultPoints();
        for (ResultPoint p : points) {
            if (p == null)
                continue;
            minX = Math.min(minX, p.getX());
            minY = Math.min(minY, p.getY());
            maxX = Math.max(maxX, p.getX());
            maxY = Math.max(maxY, p.getY());
            if (p instanceof FinderPattern)
                module = ((FinderPattern) p).getEstimatedModuleSize();
        }
        if (minX > maxX) {
            minX = 0;
            minY = 0;
            maxX = w;
            maxY = h;
        } else if (!TWO_D.contains(result.getBarcodeFormat())) {
            float half = Math.max(8f, (maxX - minX) * 0.15f);
            minY -= half;
            maxY += half;
        } else if (module > 0) {
            r.modulesCountX = Math.round(ResultPoint.distance(points[1], points[2]) / module) + 7;
            r.moduleSizeX = module;
            r.moduleSizeY = module;
            minX -= 3.5f * module;
            minY -= 3.5f * module;
            maxX += 3.5f * module;
            maxY += 3.5f * module;
        }
        float[][] corners = {{minX, minY}, {maxX, minY}, {maxX, maxY}, {minX, maxY}};
        PointF[] p = new PointF[4];
        for (int k = 0; k < 4; k++) {
            float x = corners[k][0], y = corners[k][1];
            // the turned image has the crop's column x at its row (crop width - 1 - x)
            p[k] = turned ? new PointF(left + h - 1 - y, top + x) : new PointF(left + x, top + y);
        }
        r.locationPoints = new MWLocation(p[0], p[1], p[2], p[3]);

        // the code's centre must lie in the scanning rectangle of its code mask, its outline over the target rectangle
        float cx = (p[0].x + p[2].x) / 2f * 100f / width, cy = (p[0].y + p[2].y) / 2f * 100f / height;
        float[] rect = scanningRects[bit(FORMAT_MASKS[f])];
        if (cx < rect[0] || cx > rect[0] + rect[2] || cy < rect[1] || cy > rect[1] + rect[3])
            return null;
        float[] target = targetRect;
        if (target[2] > 0 && target[3] > 0) {
            float x0 = Math.min(p[0].x, p[2].x) * 100f / width, x1 = Math.max(p[0].x, p[2].x) * 100f / width;
            float y0 = Math.min(p[0].y, p[2].y) * 100f / height, y1 = Math.max(p[0].y, p[2].y) * 100f / height;
            if (x1 < target[0] || x0 > target[0] + target[2] || y1 < target[1] || y0 > target[1] + target[3])
                return null;
        }
        synchronized (BarcodeScanner.class) {
            if (duplicate != null && Arrays.equals(duplicate, r.bytes) && System.currentTimeMillis() - duplicateTime < DUPLICATE_MS)
                return null;
        }
        return r;
    }
}
