package com.solvilio.mobile.barcode.sdk;

import android.util.Base64;

import com.solvilio.dataman.sdk.ResultType;
import com.solvilio.mobile.barcode.sdk.resultcollector.ComplexResult;
import com.solvilio.mobile.barcode.sdk.resultcollector.SimpleResult;
import com.solvilio.mobile.barcode.sdk.resultcollector.SimpleResultId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ReadResultsTest {

    // A one-code read as the collector hands it on: the XML result the camera writes
    private static ReadResult read(String text, String symbology, boolean gs1, ReaderDevice.ResultParser parser) throws Exception {
        String xml = "<?xml version=\"1.0\"?>\r\n<result id=\"2\" image_id=\"2\" version=\"1\">\r\n<general>\r\n<status>GOOD READ</status>"
                + "<full_string encoding=\"base64\">" + Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT)
                + "</full_string><isGS1>" + (gs1 ? 1 : 0) + "</isGS1><symbology>" + symbology + "</symbology></general></result>";
        ComplexResult complex = new ComplexResult();
        complex.getSimpleResults().add(new SimpleResult(new SimpleResultId(ResultType.READ_XML, 2), xml, new Date()));
        complex.getSimpleResults().add(new SimpleResult(new SimpleResultId(ResultType.READ_STRING, 2), text, new Date()));
        ReadResults results = ReadResults.parse(complex, parser);
        assertEquals(1, results.getCount());
        ReadResult result = results.getResultAt(0);
        assertEquals(text, result.getReadString());
        assertTrue(result.isGoodRead());
        return result;
    }

    @Test
    public void parsesGS1ElementStrings() throws Exception {
        ReadResult r = read("0109501101530003171407041012AB\u001D21X9", "Code 128", true, ReaderDevice.ResultParser.GS1);
        assertEquals(ReaderDevice.Symbology.C128, r.getSymbology());
        assertEquals("(01)09501101530003(17)140704(10)12AB(21)X9", r.getParsedText());
    }

    @Test
    public void symbologyIdentifierOfACodeThatIsNotGS1IsNoPartOfItsData() throws Exception {
        ReaderDevice.ResultParser auto = ReaderDevice.ResultParser.AUTO;
        assertNull(read("]C012345678", "Code 128", false, auto).getParsedText());
        assertEquals("UII: UN043415SER123\n25S: UN043415SER123",
                read("]d1[)>\u001E06\u001D25SUN043415SER123\u001E\u0004", "Data Matrix", false, auto).getParsedText());
        assertEquals("(01)09501101530003(10)AB", read("]d20109501101530003\u001D10AB", "Data Matrix", false, auto).getParsedText());
    }

    @Test
    public void detectsAndParsesHIBC() throws Exception {
        ReadResult r = read("+A99912345/$$52001510X3", "Data Matrix", false, ReaderDevice.ResultParser.AUTO);
        assertEquals(ReaderDevice.Symbology.DATAMATRIX, r.getSymbology());
        assertEquals("Labeler Identification Code: A999\nProduct or Catalog Number: 1234\nUnit of Measure: 5"
                + "\nExpiration Date: 20015\nLot Number: 10X", r.getParsedText());
    }
}
