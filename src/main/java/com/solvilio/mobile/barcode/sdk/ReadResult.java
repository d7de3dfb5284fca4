/*
 * Holds one decoded code: its read string, symbology, read status, XML, image and SVG graphics.
 * The constructor also turns the read string into readable text once. parse first drops a
 * symbology identifier that is not GS1. It then runs the given parser, or for AUTO picks one with
 * detectParser from the text's start and content. Each format has its own private routine; GS1 and
 * IUID share gs1Elements, and the IUID routine builds its identifier with uii. A runtime exception
 * inside a routine, such as an index out of range or a bad number, makes the parsed text null
 * instead of failing the read.
 */
package com.solvilio.mobile.barcode.sdk;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/* One code of a read. */
public class ReadResult {

    /**
     * Group separator; it ends a variable-length field in GS1 element strings and separates the
     * fields of an IUID message.
     */
    private static final char GS = '\u001D';
    /**
     * Four characters, "[)>" and a record separator; parseIUID reads the format at offsets 4 to 6
     * because of this length.
     */
    private static final String MACRO_HEADER = "[)>\u001E";
    // symbology identifiers of GS1 codes: GS1-128, Databar, GS1 Data Matrix, GS1 QR, GS1 DotCode
    private static final Pattern GS1_SYMBOLOGY_ID = Pattern.compile("\\](C1|e0|d2|Q3|J1)");

    // Structured Carrier Message: [)>RS01GSyy, then postal code GS country GS service class
    private static final Pattern SCM = Pattern.compile("(?:\\[\\)>\u001E01\u001D\\d{2})?([^\u001D]{1,9})\u001D(\\d{3})\u001D(\\d{3})(?:\u001D.*)?", Pattern.DOTALL);
    /**
     * Up to three digits and one capital letter form the key, for example "17V1A2B3" gives key
     * "17V" and value "1A2B3"; the rest of the field is the value.
     */
    private static final Pattern DATA_IDENTIFIER = Pattern.compile("(\\d{0,3}[A-Z])(.*)", Pattern.DOTALL);
    /**
     * A key of capitals and digits, one space, then the value; a field without the space does not
     * match and is dropped.
     */
    private static final Pattern TEXT_ELEMENT_IDENTIFIER = Pattern.compile("([A-Z0-9]+) (.*)", Pattern.DOTALL);

    /**
     * Flat list of pairs, an identifier prefix at each even index and its name after it;
     * parseISBT128 steps through it by two and takes the first prefix that matches.
     */
    private static final String[] ISBT128_STRUCTURES = {
            "&,1", "MPHO Lot Number",
            "&,2", "MPHO Supplemental Identification Number",
            "&,3", "Global Registration Identifier for Donors",
            "&,4", "Single European Code",
            "=%", "Blood Groups [ABO and RhD]",
            "=<", "Product Code",
            "=>", "Expiration Date",
            "&>", "Expiration Date and Time",
            "=*", "Collection Date",
            "&*", "Collection Date and Time",
            "=}", "Production Date",
            "&}", "Production Date and Time",
            "&(", "Special Testing: General",
            "={", "Special Testing: Red Blood Cell Antigens",
            "=\\", "Special Testing: Red Blood Cell Antigens - General",
            "&\\", "Special Testing: Red Blood Cell Antigens - Finnish",
            "&{", "Special Testing: Platelet HLA and Platelet Specific Antigens",
            "=[", "Special Testing: HLA-A and -B Alleles",
            "=\"", "Special Testing: HLA-DRB1 Alleles",
            "=)", "Container Manufacturer and Catalog Number",
            "&)", "Container Lot Number",
            "=;", "Donor Identification Number",
            "='", "Staff Member Identification Number",
            "=-", "Manufacturer and Catalog Number",
            "&-", "Lot Number",
            "=+", "Compound Message",
            "=#", "Patient Birth Date",
            "&#", "Patient Identification Number",
            "=]", "Expiration Month and Year",
            "&\"", "Infectious Markers",
            "=$", "Product Consignment",
            "&$", "Dimensions",
            "&%", "Red Cell Antigens with Test History",
            "=(", "Flexible Date and Time",
            "=,", "Product Divisions",
            "&+", "Processing Facility Information Code",
            "=/", "Processor Product Identification Code",
    };

    private String readString;
    private ReaderDevice.Symbology symbology;
    private boolean goodRead;
    private String xml;
    private Bitmap image;
    private String imageGraphics;
    private String parsedText;

    ReadResult(String readString, ReaderDevice.Symbology symbology, boolean goodRead, boolean isGS1,
               String xml, Bitmap image, String imageGraphics, ReaderDevice.ResultParser parser) {
        this.readString = readString;
        this.symbology = symbology;
        this.goodRead = goodRead;
        this.xml = xml;
        this.image = image;
        this.imageGraphics = imageGraphics;
        // Parsed once here, so getParsedText never re-parses; it can be null for a null read
        // string.
        this.parsedText = parse(readString, isGS1, parser);
    }

    public String getReadString() {
        return readString;
    }

    public ReaderDevice.Symbology getSymbology() {
        return symbology;
    }

    public boolean isGoodRead() {
        return goodRead;
    }

    public String getXml() {
        return xml;
    }

    public Bitmap getImage() {
        return image;
    }

    public String getImageGraphics() {
        return imageGraphics;
    }

    /*
     * The read string as the chosen parser reads it: GS1 as "(01)...(10)...", the others as "name: value" lines.
     * Null when the parser is NONE, or the read string does not have the form of the parser.
     */
    public String getParsedText() {
        return parsedText;
    }

    private static String parse(String text, boolean isGS1, ReaderDevice.ResultParser parser) {
        // Only a leading identifier outside the GS1 list is removed, for example "]C0ABC" becomes
        // "ABC"; GS1 identifiers stay because gs1Elements strips them itself.
        if (text != null && text.startsWith("]") && !GS1_SYMBOLOGY_ID.matcher(text).lookingAt()) {
            // the symbology identifier of a code that is not GS1 (]C0, ]d1, ...) is no part of its data
            text = text.substring(Math.min(3, text.length()));
        }
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            switch (parser) {
                case AUTO:
                    // detectParser never returns AUTO, so this recursion goes one level deep; NONE
                    // then falls to the default branch and gives null.
                    return parse(text, isGS1, detectParser(text, isGS1));
                case GS1:
                    StringBuilder sb = new StringBuilder();
                    for (Map.Entry<String, String> e : gs1Elements(text).entrySet()) {
                        // For example "0109501101530003" then "10ABC" becomes
                        // "(01)09501101530003(10)ABC".
                        sb.append('(').append(e.getKey()).append(')').append(e.getValue());
                    }
                    return sb.length() > 0 ? sb.toString() : null;
                case AAMVA:
                    return parseAAMVA(text);
                case HIBC:
                    return parseHIBC(text);
                case ISBT128:
                    return parseISBT128(text);
                case IUID:
                    return parseIUID(text);
                case SCM:
                    Matcher m = SCM.matcher(text);
                    // For example "12345", GS, "840", GS, "001" gives "Postal Code: 12345",
                    // "Country Code: 840" and "Service Class: 001" on three lines; the postal code
                    // is trimmed.
                    return m.matches() ? "Postal Code: " + m.group(1).trim() + "\nCountry Code: " + m.group(2) + "\nService Class: " + m.group(3) : null;
                default:
                    return null;
            }
        } catch (RuntimeException e) {
            // the read string does not have the form of the parser
            return null;
        }
    }

    private static ReaderDevice.ResultParser detectParser(String text, boolean isGS1) {
        // The checks run in this order, and the first that holds wins.
        if (text.startsWith("@") && (text.contains("ANSI ") || text.contains("AAMVA"))) {
            return ReaderDevice.ResultParser.AAMVA;
        }
        if (isGS1 || GS1_SYMBOLOGY_ID.matcher(text).lookingAt()) {
            return ReaderDevice.ResultParser.GS1;
        }
        // SCM is tested before IUID because an SCM may begin with the same "[)>" header; a text of
        // SCM shape is shown as SCM.
        if (SCM.matcher(text).matches()) {
            return ReaderDevice.ResultParser.SCM;
        }
        if (text.startsWith(MACRO_HEADER)) {
            return ReaderDevice.ResultParser.IUID;
        }
        if (text.startsWith("+")) {
            return ReaderDevice.ResultParser.HIBC;
        }
        // Every ISBT 128 data identifier starts with one of these two characters.
        if (text.startsWith("=") || text.startsWith("&")) {
            return ReaderDevice.ResultParser.ISBT128;
        }
        return ReaderDevice.ResultParser.NONE;
    }

    // GS1 element strings: AI, then data of the AI's fixed length or up to the next GS (FNC1)
    private static LinkedHashMap<String, String> gs1Elements(String text) {
        LinkedHashMap<String, String> elements = new LinkedHashMap<String, String>();
        // symbology identifier: ]C1, ]e0, ]d2, ]Q3, ...
        String s = text.startsWith("]") ? text.substring(3) : text;
        int i = 0;
        while (i < s.length()) {
            if (s.charAt(i) == GS) {
                i++;
                continue;
            }
            // The first two digits choose both the identifier length and the data length below.
            int n = Integer.parseInt(s.substring(i, i + 2));
            // Identifiers starting with the digits in the first list are three characters long,
            // those in the second list four, and all others two.
            int aiLength = (n == 23 || n == 24 || n == 25 || n == 40 || n == 41 || n == 42 || n == 71) ? 3
                    : ((n >= 31 && n <= 36) || n == 39 || n == 43 || n == 70 || n == 72 || (n >= 80 && n <= 82)) ? 4 : 2;
            String ai = s.substring(i, i + aiLength);
            // Integer.parseInt accepts a sign such as "+1", so this digit check is what rejects
            // such text; the exception makes parse return null.
            if (!ai.matches("\\d+")) {
                throw new IllegalArgumentException(ai);
            }
            // A data length of 0 means variable length, ending at the next GS or at the end of the
            // text. For example n = 1 gives 14 digits, and n = 10 gives 0.
            int dataLength = n == 0 ? 18 : n <= 3 ? 14 : n == 4 ? 16 : (n >= 11 && n <= 19) ? 6 : n == 20 ? 2
                    : (n >= 31 && n <= 36) ? 6 : n == 41 ? 13 : 0;
            i += aiLength;
            // A fixed length running past the end makes substring throw, and parse then returns
            // null.
            int end = dataLength > 0 ? i + dataLength : s.indexOf(GS, i);
            if (end < 0) {
                end = s.length();
            }
            // A repeated identifier replaces the earlier value but keeps its first place in the
            // map order.
            elements.put(ai, s.substring(i, end));
            i = end;
        }
        return elements;
    }

    // AAMVA: header, subfile designators (type, offset, length), then every subfile: type, elements split by LF, CR
    private static String parseAAMVA(String text) {
        int header = text.indexOf("ANSI ");
        if (header < 0) {
            header = text.indexOf("AAMVA");
        }
        if (!text.startsWith("@") || header < 0) {
            return null;
        }
        // Skips the five characters of "ANSI " or "AAMVA" and the six-digit issuer number.
        int p = header + 5 + 6; // after the issuer identification number
        int version = Integer.parseInt(text.substring(p, p + 2));
        p += version >= 2 ? 4 : 2; // version, and the jurisdiction version since version 2
        // Number of subfile designators; each takes 10 characters, of which the first two are the
        // subfile type.
        int entries = Integer.parseInt(text.substring(p, p + 2));
        p += 2;
        StringBuilder sb = new StringBuilder();
        // Subfile data begins right after the last designator.
        int from = p + entries * 10;
        for (int e = 0; e < entries; e++) {
            String type = text.substring(p + e * 10, p + e * 10 + 2);
            // Each search starts after the previous subfile, so subfiles are matched in designator
            // order; a missing type ends the loop and keeps what was found.
            int start = text.indexOf(type, from);
            if (start < 0) {
                break;
            }
            int end = text.indexOf('\r', start);
            if (end < 0) {
                end = text.length();
            }
            for (String element : text.substring(start + 2, end).split("\n")) {
                if (element.length() > 3) {
                    // Each element is a three-character code and its value, for example "DCSSMITH"
                    // becomes "DCS: SMITH"; elements of three characters or fewer are skipped.
                    sb.append(element, 0, 3).append(": ").append(element.substring(3).trim()).append('\n');
                }
            }
            from = end;
        }
        return sb.length() > 0 ? sb.toString().trim() : null;
    }

    // HIBC: +primary[/secondary]check or +secondary link check
    private static String parseHIBC(String text) {
        if (!text.startsWith("+")) {
            return null;
        }
        // Drops the leading "+" and the last character, the check character.
        String data = text.substring(1, text.length() - 1);
        StringBuilder sb = new StringBuilder();
        String secondary = null;
        // A letter first means a primary part: four characters of labeler code, the product
        // number, then one character for unit of measure.
        if (Character.isLetter(data.charAt(0))) {
            int slash = data.indexOf('/');
            String primary = slash < 0 ? data : data.substring(0, slash);
            sb.append("Labeler Identification Code: ").append(primary, 0, 4)
                    .append("\nProduct or Catalog Number: ").append(primary, 4, primary.length() - 1)
                    .append("\nUnit of Measure: ").append(primary.charAt(primary.length() - 1));
            if (slash >= 0) {
                secondary = data.substring(slash + 1);
            }
        } else {
            // A secondary-only code also ends with a link character, which is dropped here.
            secondary = data.substring(0, data.length() - 1);
        }
        if (secondary != null) {
            String lotName = "Lot Number";
            int i;
            if (secondary.startsWith("$")) {
                // "$" carries only a lot or serial number, while "$$" also carries quantity and
                // date fields; a "+" after them marks a serial number.
                i = secondary.startsWith("$$") ? 2 : 1;
                if (secondary.charAt(i) == '+') {
                    lotName = "Serial Number";
                    i++;
                }
                if (secondary.startsWith("$$")) {
                    char c = secondary.charAt(i);
                    if (c == '8' || c == '9') {
                        // Quantity flag '8' takes two digits and '9' takes five.
                        int n = c == '8' ? 2 : 5;
                        sb.append("\nQuantity: ").append(secondary, i + 1, i + 1 + n);
                        i += 1 + n;
                        c = secondary.charAt(i);
                    }
                    // date formats 2..7: MMDDYY, YYMMDD, YYMMDDHH, YYJJJ, YYJJJHH, none; else MMYY
                    int dateLength = 4;
                    if (c >= '2' && c <= '7') {
                        // For example "$$3251231ABC": '3' picks length 6, the expiration date is
                        // "251231" and the lot is "ABC". A character outside '2' to '7' is not
                        // consumed, and four date characters follow.
                        dateLength = new int[]{6, 6, 8, 5, 7, 0}[c - '2'];
                        i++;
                    }
                    if (dateLength > 0) {
                        sb.append("\nExpiration Date: ").append(secondary, i, i + dateLength);
                    }
                    i += dateLength;
                }
            } else {
                // Without "$" the secondary part starts with a five-character date, and the lot
                // follows it.
                sb.append("\nDate: ").append(secondary, 0, 5); // YYJJJ
                i = 5;
            }
            // The lot or serial number runs to the next '/' or to the end.
            int end = secondary.indexOf('/', i);
            sb.append('\n').append(lotName).append(": ").append(secondary, i, end < 0 ? secondary.length() : end);
        }
        return sb.toString().trim();
    }

    // ISBT 128: data structures, each starting with its data identifier (= or & and one more character)
    private static String parseISBT128(String text) {
        StringBuilder sb = new StringBuilder();
        int start = 0;
        while (start < text.length()) {
            char c = text.charAt(start);
            // The scan starts two characters on, so the second character of an identifier is never
            // taken as the start of the next structure.
            int end = start + 2;
            if ((c != '=' && c != '&') || end > text.length()) {
                // Returns null for a whole text if any structure does not begin with '=' or '&',
                // or if a single character is left.
                return null;
            }
            // A structure ends at the next '=' or '&', or at the end of the text.
            while (end < text.length() && text.charAt(end) != '=' && text.charAt(end) != '&') {
                end++;
            }
            String structure = text.substring(start, end);
            String name = null;
            int idLength = 2;
            for (int k = 0; k < ISBT128_STRUCTURES.length && name == null; k += 2) {
                if (structure.startsWith(ISBT128_STRUCTURES[k])) {
                    name = ISBT128_STRUCTURES[k + 1];
                    idLength = ISBT128_STRUCTURES[k].length();
                }
            }
            // An unknown "=" identifier followed by a letter or digit counts as a donation number,
            // and with idLength 1 that character stays in the value.
            if (name == null && c == '=' && Character.isLetterOrDigit(structure.charAt(1))) {
                name = "Donation Identification Number";
                idLength = 1;
            } else if (name == null) {
                // Any other unknown identifier is shown by its two raw characters.
                name = structure.substring(0, 2);
            }
            // For example "=%5100" gives "Blood Groups [ABO and RhD]: 5100".
            sb.append(name).append(": ").append(structure.substring(idLength)).append('\n');
            start = end;
        }
        return sb.toString().trim();
    }

    // IUID: [)>RS format GS fields RS EOT; format 05 GS1, 06 data identifiers, 12 text element identifiers
    private static String parseIUID(String text) {
        if (!text.startsWith(MACRO_HEADER)) {
            return null;
        }
        // The character at offset 6 is the group separator after the format, so the fields begin
        // at offset 7.
        String format = text.substring(4, 6);
        // The fields end at the next record separator or at the end of the text.
        int end = text.indexOf('\u001E', 6);
        String fields = text.substring(7, end < 0 ? text.length() : end);
        LinkedHashMap<String, String> elements;
        String uii;
        if (format.equals("05")) {
            elements = gs1Elements(fields);
            uii = uii(elements, new String[]{"8004", "0"}, new String[]{"01", "0"}, new String[0], "21");
        } else {
            elements = new LinkedHashMap<String, String>();
            // Format 12 uses text element identifiers; 06 and every other format except 05 use
            // data identifiers.
            Pattern pattern = format.equals("12") ? TEXT_ELEMENT_IDENTIFIER : DATA_IDENTIFIER;
            for (String field : fields.split(String.valueOf(GS))) {
                Matcher m = pattern.matcher(field);
                if (m.matches()) {
                    elements.put(m.group(1), m.group(2));
                }
            }
            // For example format 06 fields "17V1A2B3", "1PXYZ" and "SABC" give "UII:
            // D1A2B3XYZABC", followed by one line per element.
            uii = format.equals("12")
                    ? uii(elements, new String[]{"UID", ""}, new String[]{"MFR", "D", "CAG", "D", "DUN", "UN", "EUC", "0"}, new String[]{"PNO", "LOT"}, "SER")
                    : uii(elements, new String[]{"25S", ""}, new String[]{"17V", "D", "12V", "UN", "18V", ""}, new String[]{"1P", "1T"}, "S");
        }
        StringBuilder sb = new StringBuilder();
        if (uii != null) {
            sb.append("UII: ").append(uii);
        }
        for (Map.Entry<String, String> e : elements.entrySet()) {
            sb.append('\n').append(e.getKey()).append(": ").append(e.getValue());
        }
        return sb.length() > 0 ? sb.toString().trim() : null;
    }

    // The UII as a whole, or the enterprise identifier (with its issuing agency code), the part or lot number and the serial number
    private static String uii(Map<String, String> elements, String[] whole, String[] enterprise, String[] part, String serial) {
        // An identifier holding the whole UII is used as it is, after its prefix.
        if (elements.containsKey(whole[0])) {
            return whole[1] + elements.get(whole[0]);
        }
        String uii = null;
        // The first enterprise key present, in pair order, gives the prefix and its value.
        for (int i = 0; i < enterprise.length && uii == null; i += 2) {
            if (elements.containsKey(enterprise[i])) {
                uii = enterprise[i + 1] + elements.get(enterprise[i]);
            }
        }
        // Without an enterprise identifier or a serial number there is no UII; the elements are
        // still listed.
        if (uii == null || !elements.containsKey(serial)) {
            return null;
        }
        // The first part or lot key present goes between the enterprise identifier and the serial
        // number.
        for (String p : part) {
            if (elements.containsKey(p)) {
                return uii + elements.get(p) + elements.get(serial);
            }
        }
        return uii + elements.get(serial);
    }
}
