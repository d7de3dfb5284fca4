/*
 * Exercises the command bridge directly, without a connection. Each test sends SET and GET
 * commands through run() and checks the answer strings: an empty string after a SET that is
 * accepted, the stored value after a GET, or a numeric code when a command is refused. Some tests
 * also render a barcode with ZXing and read it back through the scanner library, to show that a
 * setting changes what the decoder reads. setUp resets the bridge before each test, so no setting
 * carries over from one test to the next.
 */
package com.solvilio.dataman.sdk;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.lormebex.BarcodeScanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandBridgeTest {
    private CommandBridge bridge;

    @Before
    public void setUp() {
        bridge = new CommandBridge();
        // The configDefault test shows that resetSDK(false) restores the defaults, for example
        // DECODER.EFFORT 2 and C39.LENGTH "OFF 4 50", so every test starts from them.
        bridge.resetSDK(false);
    }

    private String set(String name, String... params) {
        return bridge.run("SET", name, params);
    }

    private String get(String name, String... params) {
        // An empty varargs array is passed on as null, so a GET with no parameters reaches run()
        // the same way as a GET sent without a parameter list.
        return bridge.run("GET", name, params.length == 0 ? null : params);
    }

    private static String decodeQr(String text) throws Exception {
        return decode(BarcodeFormat.QR_CODE, text);
    }

    // a camera frame holding one code, decoded as PartialView.decode does it; null when nothing is read
    private static String decode(BarcodeFormat format, String text) throws Exception {
        // Each frame is 300 by 300 with one byte per pixel, in row-major order at index y*300+x;
        // dark modules become 0 and light ones 255.
        BitMatrix m = new MultiFormatWriter().encode(text, format, 300, 300);
        byte[] frame = new byte[300 * 300];
        for (int y = 0; y < 300; y++)
            for (int x = 0; x < 300; x++)
                frame[y * 300 + x] = (byte) (m.get(x, y) ? 0 : 255);
        byte[] result = BarcodeScanner.MWBscanGrayscaleImage(frame, 300, 300);
        // The method returns null both when the scan returns no data and when the result type is
        // anything other than 2, so a read that is switched off shows up as null.
        if (result == null || BarcodeScanner.MWBgetResultType() != 2)
            return null;
        BarcodeScanner.MWResults results = new BarcodeScanner.MWResults(result);
        BarcodeScanner.MWResult r = results.getResult(0);
        BarcodeScanner.MWBsetDuplicate(r.bytes, r.bytesLength);
        return r.text;
    }

    @Test
    public void symbologyOffStopsTheDecoderReadingIt() throws Exception {
        assertEquals("", set("SYMBOL.QR", "ON"));
        assertEquals("ON", get("SYMBOL.QR"));
        assertEquals("cbt-1", decodeQr("cbt-1"));

        assertEquals("", set("SYMBOL.QR", "OFF"));
        assertEquals("OFF", get("SYMBOL.QR"));
        // This code is the same kind as the one read above, so a null here can only come from the
        // OFF setting.
        assertEquals(null, decodeQr("cbt-2"));
    }

    @Test
    public void telepenOffTurnsItOff() {
        assertEquals("", set("SYMBOL.TELEPEN", "ON"));
        assertEquals("ON", get("SYMBOL.TELEPEN"));
        assertEquals("", set("SYMBOL.TELEPEN", "OFF"));
        assertEquals("OFF", get("SYMBOL.TELEPEN"));
    }

    @Test
    public void optionOutOfRangeIsInvalidParam() {
        // The refused SET answers "102", and the GET that follows shows the stored value is still
        // the default "0".
        assertEquals("102", set("UPC-EAN.SUPPLEMENT", "5"));
        assertEquals("0", get("UPC-EAN.SUPPLEMENT"));
    }

    @Test
    public void maxCodesOfAGroupMustNotExceedTheNumberOfCodes() {
        // While NUMBER-OF-CODES is at its default of 1, a maximum of 3 for group 1 is refused with
        // "104" and the old value stays. After NUMBER-OF-CODES is raised to 3, the same SET is
        // accepted.
        assertEquals("104", set("MULTICODE.MAX-NUMBER-OF-CODES", "1", "3"));
        assertEquals("1", get("MULTICODE.MAX-NUMBER-OF-CODES", "1"));

        assertEquals("", set("MULTICODE.NUMBER-OF-CODES", "3"));
        assertEquals("", set("MULTICODE.MAX-NUMBER-OF-CODES", "1", "3"));
        assertEquals("3", get("MULTICODE.MAX-NUMBER-OF-CODES", "1"));
    }

    @Test
    public void configDefaultBringsTheDefaultsBack() {
        assertEquals("", set("DECODER.EFFORT", "4"));
        assertEquals("", set("C39.LENGTH", "ON", "5", "20"));
        assertEquals("", set("SYMBOL.PDF417", "ON"));
        assertEquals("", set("MULTICODE.NUMBER-OF-CODES", "3"));

        bridge.resetSDK(false);

        assertEquals("2", get("DECODER.EFFORT"));
        assertEquals("OFF 4 50", get("C39.LENGTH"));
        assertEquals("OFF", get("SYMBOL.PDF417"));
        assertEquals("1", get("MULTICODE.NUMBER-OF-CODES"));
    }

    @Test
    public void minimumLengthHoldsOnlyWhileTheLengthIsOn() throws Exception {
        assertEquals("", set("SYMBOL.C128", "ON"));
        assertEquals("", set("C128.LENGTH", "ON", "8", "50"));
        assertEquals("ON 8 50", get("C128.LENGTH"));
        // "len-1" has 5 characters, which is below the minimum of 8, so nothing is read.
        // "len-1234" has exactly 8 characters and is read.
        assertEquals(null, decode(BarcodeFormat.CODE_128, "len-1"));
        assertEquals("len-1234", decode(BarcodeFormat.CODE_128, "len-1234"));

        assertEquals("", set("C128.LENGTH", "OFF", "8", "50"));
        // With the length check OFF, the 8 and 50 limits no longer apply, so a 5-character code is
        // read again.
        assertEquals("len-2", decode(BarcodeFormat.CODE_128, "len-2"));
    }

    @Test
    public void deviceTypeIsLeftToTheConnector() {
        // The bare bridge answers "501", while the connected system in DataManSystemTest answers
        // "MX-Mobile".
        assertEquals("501", get("DEVICE.TYPE"));
    }

    @Test
    public void unknownNameIsInvalidCommand() {
        assertEquals("101", get("SYMBOL.NONE"));
    }
}
