/*
 * Moves XML between DOM and text with identity transforms: a document to a byte stream, a node to
 * a string, and a string to the root element of a new document.
 */
package tellevia.xml.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XML の文字列と DOM の相互変換。
 */
public class XMLFormatConverter {
    private XMLFormatConverter() {}

    /**
     * 文書を出力して flush する。文字は既定の文字コード (file.encoding) で書き出される。
     * それが UTF-8 でない場合の UTF-8 への変換は、呼び出し側のストリームが行う。
     * @param doc 文書
     * @param out 出力先
     */
    public static void print(Document doc, OutputStream out) throws TransformerException {
        // The writer is flushed but never closed, so out stays open for the caller.
        Writer w = new OutputStreamWriter(out);
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        t.transform(new DOMSource(doc), new StreamResult(w));
        try {
            w.flush();
        } catch (IOException e) {
            throw new TransformerException(e);
        }
    }

    /**
     * @param node 節点
     * @return 節点を XML 宣言なしで書いた文字列
     */
    public static String nodeToString(Node node) throws TransformerException {
        java.io.StringWriter w = new java.io.StringWriter();
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.transform(new DOMSource(node), new StreamResult(w));
        return w.toString();
    }

    /**
     * @param xml XML 文書の文字列
     * @return その文書要素
     */
    public static Element stringToDOMElement(String xml) throws TransformerException {
        DOMResult result = new DOMResult();
        // With no node given, DOMResult receives a new Document. The returned element therefore
        // belongs to a fresh document and must be imported before it is used in another.
        TransformerFactory.newInstance().newTransformer()
            .transform(new StreamSource(new StringReader(xml)), result);
        return ((Document) result.getNode()).getDocumentElement();
    }
}
