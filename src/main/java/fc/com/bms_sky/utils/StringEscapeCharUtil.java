/*
 * Converts text between raw and escaped forms. escapeHtmlChar replaces &, %, <, >, double quotes
 * and apostrophes with entity or percent codes, and skipHtmlChar turns the entity codes back into
 * characters. replaceAll does literal substring replacement without regular expressions, while
 * encodeUrl and decodeUrl wrap URL encoding as UTF-8. All methods are static and keep no state.
 */
package fc.com.bms_sky.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class StringEscapeCharUtil {

    // Skip the html special char
    public static String skipHtmlChar(String skipString) {
        try {
            // Null or empty input is returned unchanged.
            if (skipString != null && skipString.length() > 0) {
                if (skipString.contains("&lt")) {
                    // String.replaceAll takes a regular expression, but none of these patterns
                    // contains a special character, so each matches literally.
                    skipString = skipString.replaceAll("&lt", "<");
                }
                if (skipString.contains("&gt")) {
                    skipString = skipString.replaceAll("&gt", ">");
                }
                if (skipString.contains("&#034")) {
                    skipString = skipString.replaceAll("&#034", "\"");
                }
                if (skipString.contains("&#039")) {
                    skipString = skipString.replaceAll("&#039", "'");
                }
                if (skipString.contains("&quot;")) {
                    skipString = skipString.replaceAll("&quot;", "\"");
                }
                // Last, so an escaped "&" doesn't start a second decoding
                if (skipString.contains("&amp")) {
                    skipString = skipString.replaceAll("&amp", "&");
                }
            }
        } catch (Exception e) {
        }
        return skipString;
    }

    // Replaces every occurrence of find in source with replace, without regular expressions
    public static String replaceAll(String source, String find, String replace) {
        // A null source gives null; a source without find is returned as the same object.
        if (source == null)
            return null;
        // Example: with source "a-b-c", find "-" and replace "+", it copies "a" and "+", keeps
        // "b-c", copies "b" and "+", keeps "c", finds no more matches, and appends "c" to give
        // "a+b+c".
        int posStart = source.indexOf(find);
        if (posStart < 0)
            return source;

        else {
            StringBuilder dest = null;
            do {
                if (posStart < 0)
                    break;
                if (dest == null)
                    dest = new StringBuilder();
                if (posStart > 0)
                    dest.append(source.substring(0, posStart));
                dest.append(replace);
                // The consumed part is cut off, so each search starts after the previous match,
                // and text inserted from replace is never searched again.
                source = source.substring(posStart + find.length());
                // When a match ends the string, source becomes empty and the loop stops without
                // another search, e.g. "a-" with "-" and "+" gives "a+".
                if (source.length() > 0)
                    posStart = source.indexOf(find);
            } while (source.length() > 0);
            if (dest == null)
                return source;
            dest.append(source);
            return dest.toString();
        }
    }

    //Adding the Escape char for the special characters
    public static String escapeHtmlChar(String escapeString) {
        try {
            if (escapeString != null && escapeString.length() > 0) {
                if (escapeString.contains("&")) {
                    // & is escaped first so that the & inside entities added by later steps is not
                    // escaped again; doing it later would turn "<" into "&amplt".
                    escapeString = escapeString.replaceAll("&", "&amp");
                }
                if (escapeString.contains("%")) {
                    // % becomes %25, its percent-encoded form; skipHtmlChar does not turn %25 back
                    // into %.
                    escapeString = escapeString.replaceAll("%", "%25");
                }
                if (escapeString.contains("<")) {
                    escapeString = escapeString.replaceAll("<", "&lt");
                }
                if (escapeString.contains(">")) {
                    escapeString = escapeString.replaceAll(">", "&gt");
                }
                if (escapeString.contains("\"")) {
                    escapeString = escapeString.replaceAll("\"", "&#034");
                }
                if (escapeString.contains("'")) {
                    escapeString = escapeString.replaceAll("'", "&#039");
                }
                if (escapeString.contains("\"")) {
                    escapeString = escapeString.replaceAll("\"", "&quot;");
                }
            }
        } catch (Exception e) {
        }
        return escapeString;
    }

    public static String encodeUrl(String url) {
        // For example, "a b&c" encodes to "a+b%26c". If UTF-8 is rejected, the exception is
        // printed and the input comes back unchanged.
        try {
            url = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }

    public static String decodeUrl(String url) {
        try {
            // Reverses encodeUrl: "a+b%26c" decodes to "a b&c", and a plus sign decodes to a
            // space.
            url = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }
}
