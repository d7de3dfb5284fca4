/*
 * Feeds ResultCollector the pieces a DataManSystem reports for a read, such as image, read string
 * and XML. It checks that the pieces are joined into one ComplexResult or dropped. The executor
 * runs tasks inline, so completion and drop callbacks run in the thread that delivers each piece.
 * The timeout test polls the dropped list while waiting for a drop that comes later.
 */
package com.solvilio.mobile.barcode.sdk.resultcollector;

import android.graphics.Bitmap;
import android.util.Base64;

import com.solvilio.dataman.sdk.DataManSystem;
import com.solvilio.dataman.sdk.ResultType;
import com.solvilio.mobile.barcode.sdk.ReadResults;
import com.solvilio.mobile.barcode.sdk.ReaderDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ResultCollectorTest {

    /**
     * Thread-safe lists, because the timeout test reads the dropped list while waiting for a drop
     * that comes after the timeout.
     */
    private final List<ComplexResult> completed = new CopyOnWriteArrayList<>();
    private final List<SimpleResult> dropped = new CopyOnWriteArrayList<>();
    private final DataManSystem dms = DataManSystem.createDataManSystemForPhoneCamera(RuntimeEnvironment.getApplication(), 0, 0, null, null, null);
    private ResultCollector collector;

    // As ReaderDevice.setDMSResultTypes makes it; the collector is the listener it installs on the DataManSystem
    private ResultCollector collect(ResultType... types) {
        // EnumSet.of(first, rest) repeats types[0], which the set keeps once. At least one type
        // must be given.
        collector = new ResultCollector(dms, EnumSet.of(types[0], types), Runnable::run);
        collector.setResultCollectorListener(new ResultCollector.ResultCollectorListener() {
            @Override
            public void onComplexResultArrived(ComplexResult result) {
                completed.add(result);
            }

            @Override
            public void onSimpleResultDropped(SimpleResult result) {
                dropped.add(result);
            }
        });
        return collector;
    }

    @After
    public void tearDown() {
        // collect stores each new collector in the field so it can be released after the test.
        collector.release();
    }

    private static String code(int id, int imageId, String text) {
        // Builds one inner result element. id and image_id tie the code to its image, and the text
        // is base64-encoded as the camera sends it.
        return "<result id=\"" + id + "\" image_id=\"" + imageId + "\"><general><status>GOOD READ</status>"
                + "<full_string encoding=\"base64\">" + Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT)
                + "</full_string><symbology>QR</symbology></general></result>";
    }

    @Test
    public void joinsTheMulticodePiecesOfOneRead() throws Exception {
        ResultCollector c = collect(ResultType.READ_XML, ResultType.XML_CONTENT, ResultType.IMAGE);
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Outer result 7 has image_id -1 and wraps codes 6 and 5, both with image_id 3, so the
        // image arriving under id 3 belongs to both codes.
        String xml = "<?xml version=\"1.0\"?>\r\n<result id=\"7\" image_id=\"-1\" version=\"1\">" + code(6, 3, "first") + code(5, 3, "second")
                + "<general><status>GOOD READ</status></general></result>";

        c.onImageArrived(dms, 3, image);
        c.onReadStringArrived(dms, 7, "first\r\nsecond\r\n");
        // The image and read string alone do not complete the read; the XML for the same id 7
        // does.
        assertTrue(completed.isEmpty());
        c.onXmlResultArrived(dms, 7, xml);

        assertEquals(1, completed.size());
        assertEquals(3, completed.get(0).getSimpleResults().size());
        assertTrue(dropped.isEmpty());
        ReadResults results = ReadResults.parse(completed.get(0), ReaderDevice.ResultParser.NONE);
        assertEquals(2, results.getCount());
        assertEquals("second", results.getResultAt(1).getReadString());
        assertEquals(ReaderDevice.Symbology.QR, results.getResultAt(1).getSymbology());
        // Both codes carry the very same Bitmap instance, found through their shared image_id 3.
        assertSame(image, results.getResultAt(0).getImage());
        assertSame(image, results.getResultAt(1).getImage());
    }

    @Test
    public void dropsALonePieceAfterItsTimeout() throws Exception {
        ResultCollector c = collect(ResultType.READ_XML, ResultType.XML_CONTENT);
        // The timeout is shortened to 200 ms so the lone piece is dropped quickly.
        c.setResultTimeOut(200);
        // a type that is not collected is dropped at once
        c.onImageGraphicsArrived(dms, 4, "<svg id=\"4\"/>");
        assertEquals(1, dropped.size());
        // The read string for id 4 waits for partner pieces. None arrive, so after the timeout it
        // becomes the second drop with its id and data intact; the loop waits up to 5 s for it.
        c.onReadStringArrived(dms, 4, "alone");
        long end = System.currentTimeMillis() + 5000;
        while (dropped.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(2, dropped.size());
        assertEquals(new SimpleResultId(ResultType.READ_STRING, 4), dropped.get(1).getResultId());
        assertEquals("alone", dropped.get(1).getData());
        assertTrue(completed.isEmpty());
    }
}
