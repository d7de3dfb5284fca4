package com.solvilio.mobile.barcode.sdk.resultcollector;

import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DmccResponseParserUtils {

    private static final Pattern RESULT_TAG = Pattern.compile("<result\\b[^>]*>");
    private static final Pattern SVG_TAG = Pattern.compile("<svg\\b[^>]*>");
    private static final Pattern G_TAG = Pattern.compile("<g\\b[^>]*>");
    private static final Pattern ID_ATTRIBUTE = Pattern.compile("\\sid=\"(-?\\d+)\"");
    private static final Pattern IMAGE_ID_ATTRIBUTE = Pattern.compile("\\simage_id=\"(-?\\d+)\"");

    // Ids of a read XML: the id of every <result> (the outer one and one per code when several codes are read),
    // and the image ids they refer to (-1: no image).
    public static class XmlIds {
        public HashSet<Integer> containedResultIds = new HashSet<Integer>();
        public HashSet<Integer> referredImageIds = new HashSet<Integer>();
    }

    // Ids of an SVG: the id of the <svg> is the image it belongs to, the ids of its <g> elements are result ids.
    public static class SvgIds {
        public int referredImageId = -1;
        public HashSet<Integer> referredResultIds = new HashSet<Integer>();
    }

    public static XmlIds extractIdsFromReadXml(String xml) {
        XmlIds ids = new XmlIds();
        Matcher tag = RESULT_TAG.matcher(xml);
        while (tag.find()) {
            Integer id = attribute(ID_ATTRIBUTE, tag.group());
            if (id != null) {
                ids.containedResultIds.add(id);
            }
            Integer imageId = attribute(IMAGE_ID_ATTRIBUTE, tag.group());
            if (imageId != null && imageId >= 0) {
                ids.referredImageIds.add(imageId);
            }
        }
        return ids;
    }

    public static SvgIds extractIdsFromSvg(String svg) {
        SvgIds ids = new SvgIds();
        Matcher tag = SVG_TAG.matcher(svg);
        if (tag.find()) {
            Integer id = attribute(ID_ATTRIBUTE, tag.group());
            if (id != null) {
                ids.referredImageId = id;
            }
        }
        tag = G_TAG.matcher(svg);
        while (tag.find()) {
            Integer id = attribute(ID_ATTRIBUTE, tag.group());
            if (id != null && id >= 0) {
                ids.referredResultIds.add(id);
            }
        }
        return ids;
    }

    private static Integer attribute(Pattern attributePattern, String tag) {
        Matcher m = attributePattern.matcher(tag);
        return m.find() ? Integer.valueOf(m.group(1)) : null;
    }
}
