/*
 * Small DOM helpers. One records an element's own namespace declarations in a PrefixMap, and the
 * other lists an element's direct child elements in document order.
 */
package tellevia.xml.util;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * DOM 要素の操作。
 */
public class ElementUtil {
    private static final String XMLNS = "http://www.w3.org/2000/xmlns/";

    private ElementUtil() {}

    /**
     * 要素に書かれた名前空間宣言を prefixMap に加える。
     */
    public static void addPrefixMappingToPrefixMap(PrefixMap prefixMap, Element element) {
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            if (XMLNS.equals(a.getNamespaceURI())) {
                // xmlns="u" is stored under null as the default namespace, and xmlns:c="v" under
                // c. Declarations on ancestors are not read.
                prefixMap.put("xmlns".equals(a.getLocalName()) ? null : a.getLocalName(), a.getValue());
            }
        }
    }

    /**
     * @return 子要素の並び (テキストやコメントは除く)
     */
    public static List<Element> getChildElements(Element element) {
        // A new list is built on each call and holds only Element nodes.
        List<Element> ret = new ArrayList<Element>();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                ret.add((Element) n);
            }
        }
        return ret;
    }
}
