/*
 * Makes namespace-aware DOM builders and empty documents, using a new factory on each call.
 */
package tellevia.xml.util;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * 名前空間を扱う DOM 文書と DocumentBuilder を作る。
 */
public class DOMDocumentFactory {
    private DOMDocumentFactory() {}

    /**
     * @return 名前空間を扱う DocumentBuilder
     */
    public static DocumentBuilder createBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, parsed elements have no namespace URI or local name, and
        // the request dispatch depends on both.
        f.setNamespaceAware(true);
        return f.newDocumentBuilder();
    }

    /**
     * @return 空の文書
     */
    public static Document create() throws ParserConfigurationException {
        return createBuilder().newDocument();
    }
}
