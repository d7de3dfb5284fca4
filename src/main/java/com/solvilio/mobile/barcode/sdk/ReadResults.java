/*
 * Turns the simple results collected for one read into ReadResult objects, one per code. parse
 * first sorts the results by type: it keeps the read XML as text and indexes images and SVG
 * graphics by their result id. It then parses the XML with DOM, where each direct <result> child
 * of the root stands for one code, or the root itself does when there are none. Each code picks up
 * the image and graphics whose id matches its image_id attribute.
 */
package com.solvilio.mobile.barcode.sdk;

import android.graphics.Bitmap;
import android.util.Base64;

import com.solvilio.mobile.barcode.sdk.resultcollector.ComplexResult;
import com.solvilio.mobile.barcode.sdk.resultcollector.SimpleResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/* The codes of one read: one ReadResult for every code (a BAD READ gives one result that is not a good read). */
public class ReadResults {

    /**
     * Filled only by parse, and getResultAt throws for an index outside 0 to getCount()-1, as
     * List.get does.
     */
    private List<ReadResult> results = new ArrayList<ReadResult>();
    /**
     * The whole read XML as received, or null when the read carried none.
     */
    private String xml;

    public ReadResults() {
    }

    public int getCount() {
        return results.size();
    }

    public ReadResult getResultAt(int index) {
        return results.get(index);
    }

    public String getXml() {
        return xml;
    }

    public static ReadResults parse(ComplexResult complexResult, ReaderDevice.ResultParser parser) throws Exception {
        ReadResults readResults = new ReadResults();
        HashMap<Integer, Bitmap> images = new HashMap<Integer, Bitmap>();
        HashMap<Integer, String> imageGraphics = new HashMap<Integer, String>();

        // A later READ_XML overwrites an earlier one, and a later image or graphics with the same
        // id replaces the first.
        for (SimpleResult result : complexResult.getSimpleResults()) {
            int id = result.getResultId().getResultId();
            switch (result.getResultId().getType()) {
                case READ_XML:
                    readResults.xml = result.getDataAsString();
                    break;
                case IMAGE:
                    images.put(id, (Bitmap) result.getData());
                    break;
                case IMAGE_GRAPHICS:
                    imageGraphics.put(id, result.getDataAsString());
                    break;
                default:
                    break;
            }
        }
        // With no XML there is nothing to split into codes, so an empty set with null XML comes
        // back instead of an error.
        if (readResults.xml == null) {
            return readResults;
        }

        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(readResults.xml))).getDocumentElement();

        // several codes: one <result> per code inside the outer one
        List<Element> codes = children(root, "result");
        // Example: a root holding two <result> children gives two codes, each with its own
        // serialized XML, while a root with no such children is one code that carries the whole
        // XML.
        boolean multiCode = !codes.isEmpty();
        if (!multiCode) {
            codes.add(root);
        }

        for (Element code : codes) {
            // A missing image_id becomes -1, and a non-numeric one makes parseInt throw out of
            // parse.
            int imageId = code.hasAttribute("image_id") ? Integer.parseInt(code.getAttribute("image_id")) : -1;
            // general may be null, and child and text then return null, so the read string and
            // symbology come out as null and UNKNOWN.
            Element general = child(code, "general");

            String readString = null;
            Element fullString = child(general, "full_string");
            if (fullString != null) {
                readString = fullString.getTextContent();
                // Base64 text is decoded and read as UTF-8, and any other or missing encoding
                // attribute keeps the text as it is.
                if ("base64".equals(fullString.getAttribute("encoding"))) {
                    readString = new String(Base64.decode(readString, Base64.DEFAULT), StandardCharsets.UTF_8);
                }
            }

            // Status counts as good only if it is exactly GOOD READ after trimming, and isGS1 only
            // if it is exactly 1, so a missing element gives false for both.
            readResults.results.add(new ReadResult(readString,
                    symbology(text(general, "symbology")),
                    "GOOD READ".equals(text(general, "status")),
                    "1".equals(text(general, "isGS1")),
                    multiCode ? toXml(code) : readResults.xml,
                    images.get(imageId),
                    imageGraphics.get(imageId),
                    parser));
        }
        return readResults;
    }

    /**
     * Compares names one by one, and a null or unmatched name gives UNKNOWN.
     */
    private static ReaderDevice.Symbology symbology(String name) {
        for (ReaderDevice.Symbology symbology : ReaderDevice.Symbology.values()) {
            if (symbology.getName().equals(name)) {
                return symbology;
            }
        }
        return ReaderDevice.Symbology.UNKNOWN;
    }

    /**
     * Only direct element children count, so <result> elements nested deeper are not returned.
     */
    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) {
                list.add((Element) n);
            }
        }
        return list;
    }

    /**
     * A null parent gives null, so lookups can chain through a missing general element.
     */
    private static Element child(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    private static String text(Element parent, String name) {
        Element element = child(parent, name);
        return element == null ? null : element.getTextContent().trim();
    }

    private static String toXml(Element element) throws Exception {
        StringWriter writer = new StringWriter();
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Without the declaration, each per-code XML starts directly with its <result> tag.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.transform(new DOMSource(element), new StreamResult(writer));
        return writer.toString();
    }
}
