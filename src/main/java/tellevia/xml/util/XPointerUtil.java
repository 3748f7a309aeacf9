/*
 * Parses a run of xmlns(prefix=uri) entries into an insertion-ordered map, and refuses empty input
 * or any text that is not such an entry.
 */
package tellevia.xml.util;

import tellevia.util.ParseException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * XPointer の xmlns() スキームの解析。
 */
public class XPointerUtil {
    private static final Pattern XMLNS = Pattern.compile("\\s*xmlns\\(([^=()\\s]+)=([^()]*)\\)");

    private XPointerUtil() {}

    /**
     * "xmlns(p=uri)xmlns(q=uri2)" のような並びを、接頭辞から URI への対応に変える。
     * 並びは "," で区切ってもよい。
     * @param s xmlns() の並び
     * @return 接頭辞から名前空間 URI への対応
     * @throws ParseException 形式が正しくない場合
     */
    public static Map<String, String> parseXmlnsString(String s) throws ParseException {
        Map<String, String> ret = new LinkedHashMap<String, String>();
        Matcher m = XMLNS.matcher(s);
        int end = 0;
        // Each match must start exactly where the previous one ended, after one optional comma,
        // and leading whitespace counts as part of the match. For "xmlns(p=a),xmlns(q=b)", end
        // goes 10, 11, 21 and the map is {p=a, q=b}; in "xmlns(p=a)x" the leftover x is refused.
        while (m.find() && m.start() == end) {
            ret.put(m.group(1), m.group(2));
            end = m.end();
            if (end < s.length() && s.charAt(end) == ',') {
                end++;
            }
        }
        if (ret.isEmpty() || s.substring(end).trim().length() > 0) {
            throw new ParseException("invalid NAMESPACE parameter [" + s + "], expected xmlns(prefix=uri)");
        }
        return ret;
    }
}
