/*
 * Splits a qualified-name string at its first colon and checks both parts against a simplified
 * NCName rule. The original text is kept for toString.
 */
package tellevia.xml;

/**
 * "prefix:localName" または "localName" の形の修飾名。接頭辞がない場合 getPrefix() は null。
 */
public class QName {
    private String text;
    private String prefix;
    private String localName;

    /**
     * @param text 修飾名の文字列
     */
    public QName(String text) {
        this.text = text;
        int colon = text.indexOf(':');
        prefix = (colon < 0) ? null : text.substring(0, colon);
        // With no colon, colon+1 is 0 and the whole text becomes the local name. "a:b:c" gives
        // prefix a and local name b:c, which isValid rejects.
        localName = text.substring(colon + 1);
    }

    /**
     * @return 接頭辞と局所名がともに NCName であれば true
     */
    public boolean isValid() {
        return (prefix == null || isNCName(prefix)) && isNCName(localName);
    }

    private static boolean isNCName(String s) {
        // A part must start with a letter or underscore; later characters may also be digits,
        // hyphens or dots.
        if (s.isEmpty() || !(Character.isLetter(s.charAt(0)) || s.charAt(0) == '_')) {
            return false;
        }
        for (char c : s.toCharArray()) {
            if (!(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.')) {
                return false;
            }
        }
        return true;
    }

    public String getPrefix() { return prefix; }
    public String getLocalName() { return localName; }

    @Override
    public String toString() { return text; }
}
