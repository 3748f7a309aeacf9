/*
 * Builds a SOAP 1.1 fault answer from an exception or a plain message. It reuses the envelope and
 * body made by SOAPWFSProcessor.createBody, so fault answers and normal answers share one envelope
 * shape.
 */
package tellevia.wfs;

import tellevia.xml.URI;
import tellevia.xml.util.DOMDocumentFactory;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 誤りを伝える SOAP 1.1 Fault の文書を作る。faultstring には誤りの文言を入れる。
 */
public class SOAPFaultDocumentBuilder {
    private String message;

    /**
     * @param e 誤りの原因となった例外。メッセージがなければ例外そのものの文字列を使う
     */
    public SOAPFaultDocumentBuilder(Exception e) {
        this(e.getMessage() == null ? e.toString() : e.getMessage());
    }

    /**
     * @param message 誤りの文言
     */
    public SOAPFaultDocumentBuilder(String message) {
        this.message = message;
    }

    /**
     * @return soap:Envelope/soap:Body/soap:Fault の文書
     */
    public Document newDocument() throws ParserConfigurationException {
        Document doc = DOMDocumentFactory.create();
        Element fault = doc.createElementNS(URI.SOAP_ENVELOPE, "soap:Fault");
        SOAPWFSProcessor.createBody(doc).appendChild(fault);
        // faultcode and faultstring are created without a namespace, as unqualified children of
        // soap:Fault, and faultcode is soap:Server for every fault.
        fault.appendChild(doc.createElement("faultcode")).setTextContent("soap:Server");
        fault.appendChild(doc.createElement("faultstring")).setTextContent(message);
        return doc;
    }
}
