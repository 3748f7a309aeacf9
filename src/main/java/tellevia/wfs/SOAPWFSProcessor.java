/*
 * Reads one XML request from a stream and unwraps it from a SOAP Envelope when one is present. It
 * then routes the request by its local name to a single handler and prints a SOAP answer. process
 * builds a fresh answer document, and the chosen handler appends its result elements under that
 * document's soap:Body; storage is passed through to the handler as the only other shared state.
 * Any exception from the parser or a handler, other than I/O and parser configuration errors,
 * replaces the whole answer with a fault document, so a partly built body is never printed. Read
 * failures reach the caller as IOException, and failures to build or print a document become
 * FatalException.
 */
package tellevia.wfs;

import tellevia.geometry.CoordinateSystem;
import tellevia.geometry.TransformationContext;
import tellevia.storage_manager.DBMSStorageManager;
import tellevia.storage_manager.StorageException;
import tellevia.storage_manager.schema.XMLSchemaParseAndRegister;
import tellevia.storage_manager.type_definition.ElementName;
import tellevia.storage_manager.type_definition.TypedInstance;
import tellevia.util.FatalException;
import tellevia.util.LogWriter;
import tellevia.xml.QName;
import tellevia.xml.URI;
import tellevia.xml.util.DOMDocumentFactory;
import tellevia.xml.util.ElementUtil;
import tellevia.xml.util.XMLFormatConverter;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * 一つのコネクションから XML のリクエストを一つ読み、処理して、
 * 結果を SOAP 1.1 の Envelope に入れて書き出す。
 * リクエストは裸でも、SOAP の Envelope/Body に包まれていてもよい。
 * リクエストの処理で生じた誤りは SOAP Fault として返す。
 */
public class SOAPWFSProcessor {
    /**
     * Marker put into each log line; it stays empty until setDebugTag is called.
     */
    private String debugTag = "";

    /**
     * @param debugTag log出力用のマーカ
     */
    public void setDebugTag(String debugTag) {
        this.debugTag = debugTag;
    }

    /**
     * リクエストを読んで処理し、結果を書き出す。
     * @param in リクエストの入力
     * @param out 結果の出力
     * @param storage 格納域
     * @throws IOException リクエストを読めなかった場合
     * @throws FatalException 結果の文書を作れない、または書き出せない場合
     */
    public void process(InputStream in, OutputStream out, DBMSStorageManager storage)
        throws IOException, FatalException {
        // The outer try turns ParserConfigurationException and TransformerException into
        // FatalException, whether they come from building the answer, building a fault or
        // printing.
        try {
            Document answer;
            try {
                // 構文解析器は入力を閉じるが、ソケットの入力を閉じるとソケットごと閉じて答えを書けなくなる。
                // 入力は呼び出し側が閉じる
                InputStream unclosed = new FilterInputStream(in) {
                        public void close() {}
                    };
                // Parse errors such as malformed XML are thrown as exceptions, caught below and
                // answered as faults.
                Element request = DOMDocumentFactory.createBuilder().parse(unclosed).getDocumentElement();
                // For a SOAP request, the real request is the first child element of soap:Body. A
                // missing or empty Body raises an exception that becomes a fault, and whitespace
                // between the elements is ignored because getChild looks only at elements.
                if (URI.SOAP_ENVELOPE.equals(request.getNamespaceURI())
                    && "Envelope".equals(request.getLocalName())) {
                    request = getChild(getChild(request, URI.SOAP_ENVELOPE, "Body"), null, null);
                }
                // The handler fills this body in place, and nothing reaches out until dispatch has
                // returned.
                answer = DOMDocumentFactory.create();
                Element body = createBody(answer);
                LogWriter.qwrite("INFO", debugTag, " request: ", request.getLocalName());
                dispatch(request, body, storage);
            } catch (IOException | ParserConfigurationException e) {
                // These two are rethrown rather than answered as faults: IOException goes to the
                // caller unchanged, and ParserConfigurationException reaches the outer catch.
                throw e;
            } catch (Exception e) {
                LogWriter.qwrite("WARN", debugTag, " fault: ", e.toString());
                answer = new SOAPFaultDocumentBuilder(e).newDocument();
            }
            // Printing happens once, after the answer or the fault is complete; print flushes out
            // but does not close it.
            XMLFormatConverter.print(answer, out);
        } catch (ParserConfigurationException | TransformerException e) {
            throw new FatalException(e);
        }
    }

    /**
     * soap:Envelope と soap:Body を作る。
     * @param doc 空の文書
     * @return soap:Body 要素
     */
    static Element createBody(Document doc) {
        // Shared with SOAPFaultDocumentBuilder. doc must not yet have a document element, because
        // a DOM document holds only one.
        Element envelope = doc.createElementNS(URI.SOAP_ENVELOPE, "soap:Envelope");
        doc.appendChild(envelope);
        return (Element) envelope.appendChild(doc.createElementNS(URI.SOAP_ENVELOPE, "soap:Body"));
    }

    /**
     * The namespace is checked before the name, so a known local name under another namespace, or
     * under none, is answered with a fault. Tag names in the messages keep the prefix as the
     * client wrote it.
     */
    private void dispatch(Element request, Element body, DBMSStorageManager storage) throws Exception {
        String name = request.getLocalName();
        if (!URI.MISP.equals(request.getNamespaceURI())) {
            throw new Exception("request [" + request.getTagName() + "] not in namespace " + URI.MISP);
        } else if (name.equals("GetCapabilities")) {
            getCapabilities(body, storage);
        } else if (name.equals("DescribeFeatureType")) {
            describeFeatureType(request, body, storage);
        } else if (name.equals("GetFeature")) {
            getFeature(request, body, storage);
        } else if (name.equals("Transaction")) {
            transaction(request, body, storage);
        } else if (name.equals("RegisterFeatureType")) {
            registerFeatureType(request, body, storage);
        } else if (name.equals("RegisterCoordinateSystemTransformation")) {
            registerCoordinateSystemTransformation(request, body, storage);
        } else {
            throw new Exception("unknown request [" + request.getTagName() + "]");
        }
    }

    /**
     * Emits one misp:FeatureType holding one misp:Name for each element name that storage reports,
     * in the order getElementNames yields them.
     */
    private void getCapabilities(Element body, DBMSStorageManager storage) {
        Element capabilities = addMISPElement(body, "Capabilities");
        int i = 0;
        for (ElementName e : storage.getElementNames()) {
            Element name = addMISPElement(addMISPElement(capabilities, "FeatureType"), "Name");
            // The counter advances only for namespaced names, and each one declares its own prefix
            // on its Name element. For a, {u}b and {v}c the texts are a, ns0:b with xmlns:ns0=u,
            // and ns1:c with xmlns:ns1=v.
            if (e.getNamespace() == null) {
                name.setTextContent(e.getLocalName());
            } else {
                String prefix = "ns" + i++;
                name.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + prefix, e.getNamespace());
                name.setTextContent(prefix + ":" + e.getLocalName());
            }
        }
    }

    /**
     * Collects the stored schema text for each misp:TypeName child and ignores other children.
     * Each distinct text goes into the body once, in the order it was first requested, so two type
     * names from one schema give one schema element. An unknown type throws before anything is
     * appended.
     */
    private void describeFeatureType(Element request, Element body, DBMSStorageManager storage)
        throws Exception {
        Set<String> schemas = new LinkedHashSet<String>();
        for (Element typeName : ElementUtil.getChildElements(request)) {
            if (URI.MISP.equals(typeName.getNamespaceURI()) && "TypeName".equals(typeName.getLocalName())) {
                // The name is trimmed, and its prefix is resolved against the declarations in
                // scope on that TypeName element.
                ElementName e = resolve(typeName, typeName.getTextContent().trim());
                String schema = storage.getSchemaText(e);
                if (schema == null) {
                    throw new StorageException("unknown feature type [" + e + "]");
                }
                schemas.add(schema);
            }
        }
        for (String schema : schemas) {
            // Each schema is reparsed into a document of its own, so it has to be imported before
            // it can be appended to the answer.
            body.appendChild(body.getOwnerDocument().importNode(XMLFormatConverter.stringToDOMElement(schema), true));
        }
    }

    /**
     * Answers every misp:Query child into one shared misp:FeatureCollection and skips all other
     * children.
     */
    private void getFeature(Element request, Element body, DBMSStorageManager storage) throws Exception {
        Element collection = addMISPElement(body, "FeatureCollection");
        for (Element query : ElementUtil.getChildElements(request)) {
            if (!URI.MISP.equals(query.getNamespaceURI()) || !"Query".equals(query.getLocalName())) {
                continue;
            }
            // Each child of the query is treated as a filter, and every element inside it must be
            // misp:True; an empty filter also passes. No other test is applied, since
            // storage.query receives only the type name.
            for (Element filter : ElementUtil.getChildElements(query)) {
                for (Element f : ElementUtil.getChildElements(filter)) {
                    if (!URI.MISP.equals(f.getNamespaceURI()) || !"True".equals(f.getLocalName())) {
                        throw new Exception("filter [" + f.getTagName() + "] not supported");
                    }
                }
            }
            ElementName e = resolve(query, query.getAttribute("typeName"));
            TransformationContext trans;
            // With srsName, instances are converted into that coordinate system using the
            // transformation dictionary from storage. Without it they are output unconverted, and
            // the context has no target.
            if (query.hasAttribute("srsName")) {
                trans = new TransformationContext(TransformationContext.TransformationType.Selective,
                                                  new CoordinateSystem(query.getAttribute("srsName")));
                trans.setCoordTransDictionary(storage.getTransformationDictionary());
            } else {
                trans = new TransformationContext(TransformationContext.TransformationType.NoConv, null);
            }
            for (TypedInstance instance : storage.query(e)) {
                // Each instance becomes one gml:featureMember. Its element belongs to another
                // document, so it is imported first.
                Element member = (Element) collection.appendChild
                    (body.getOwnerDocument().createElementNS(URI.GML, "gml:featureMember"));
                member.appendChild(body.getOwnerDocument().importNode
                                   (instance.convertToXMLElement(e, storage, trans), true));
            }
        }
    }

    /**
     * Checks every operation before inserting anything, so one child that is not Insert refuses
     * the whole request. Features from all Insert blocks go to storage in one call, in document
     * order, and the count returned is reported as totalInserted.
     */
    private void transaction(Element request, Element body, DBMSStorageManager storage) throws Exception {
        List<Element> features = new ArrayList<Element>();
        for (Element operation : ElementUtil.getChildElements(request)) {
            if (!URI.MISP.equals(operation.getNamespaceURI()) || !"Insert".equals(operation.getLocalName())) {
                throw new Exception("transaction operation [" + operation.getTagName() + "] not supported");
            }
            features.addAll(ElementUtil.getChildElements(operation));
        }
        int inserted = storage.insert(features);
        addMISPElement(addMISPElement(addMISPElement(body, "TransactionResponse"), "TransactionSummary"),
                       "totalInserted").setTextContent(String.valueOf(inserted));
    }

    private void registerFeatureType(Element request, Element body, DBMSStorageManager storage)
        throws Exception {
        // A request with no xsd:schema child raises an exception and is answered as a fault.
        Element schema = getChild(request, URI.XML_SCHEMA, "schema");
        // 祖先で宣言された名前空間も、保存するスキーマの文字列に残す
        for (Node n = request; n instanceof Element; n = n.getParentNode()) {
            NamedNodeMap attributes = n.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Attr a = (Attr) attributes.item(i);
                // The walk goes outward from the request, and a prefix is copied only if the
                // schema lacks it. So the schema's own declarations win, then the nearest
                // ancestor's: xmlns:c on both the request and the Envelope keeps the request's
                // value. The walk stops at the Document node, which is not an Element.
                if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI())
                    && !schema.hasAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, a.getLocalName())) {
                    schema.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, a.getName(), a.getValue());
                }
            }
        }
        // Storage parses and keeps the serialized schema with these declarations included, and the
        // SchemaID and TargetNamespace come from that parse.
        XMLSchemaParseAndRegister parser = storage.registerSchema(XMLFormatConverter.nodeToString(schema));
        Element response = addMISPElement(body, "RegisterFeatureTypeResponse");
        addMISPElement(response, "SchemaID").setTextContent(parser.getSchemaID());
        addMISPElement(response, "TargetNamespace").setTextContent(parser.getTargetNamespace());
    }

    private void registerCoordinateSystemTransformation(Element request, Element body,
                                                        DBMSStorageManager storage) throws Exception {
        // A missing attribute reads as an empty string, as DOM getAttribute returns. The element's
        // whole text content is passed last.
        Element t = getChild(request, URI.MISP, "CoordinateSystemTransformation");
        storage.registerTransformation(t.getAttribute("identifier"), t.getAttribute("type"),
                                       t.getAttribute("source"), t.getAttribute("target"),
                                       t.getTextContent());
        // The answer echoes the identifier exactly as it was read from the request.
        addMISPElement(addMISPElement(body, "RegisterCoordinateSystemTransformationResponse"), "Identifier")
            .setTextContent(t.getAttribute("identifier"));
    }

    /**
     * @param namespace 子要素の名前空間。localName とともに null なら最初の子要素
     * @return 最初に見つかった子要素
     */
    private static Element getChild(Element parent, String namespace, String localName) throws Exception {
        // With localName null, the first child element matches whatever its name. Otherwise
        // namespace must be non-null and both parts must match. Text and comment nodes are never
        // candidates.
        for (Element e : ElementUtil.getChildElements(parent)) {
            if (localName == null || (namespace.equals(e.getNamespaceURI()) && localName.equals(e.getLocalName()))) {
                return e;
            }
        }
        // Finding no match is an error rather than a null result, so callers never need to test
        // the result.
        throw new Exception("no " + (localName == null ? "child" : "{" + namespace + "}" + localName)
                            + " element in [" + parent.getTagName() + "]");
    }

    /**
     * @param context 接頭辞を解決する要素
     * @param qname "接頭辞:局所名" の形の名前
     */
    private static ElementName resolve(Element context, String qname) throws Exception {
        // Splits at the first colon, so "c:Road" gives prefix c and local name Road.
        QName q = new QName(qname);
        if (!q.isValid()) {
            throw new Exception("invalid type name [" + qname + "]");
        }
        // lookupNamespaceURI(null) yields the default namespace in scope, so an unprefixed name
        // takes that namespace, or no namespace when none is declared.
        String namespace = context.lookupNamespaceURI(q.getPrefix());
        // A prefix must be declared, while an unprefixed name may still resolve to a null
        // namespace.
        if (q.getPrefix() != null && namespace == null) {
            throw new Exception("unbounded prefix [" + q.getPrefix() + "]");
        }
        return new ElementName(namespace, q.getLocalName());
    }

    /**
     * Every MISP element is written with the misp prefix, whatever prefix the request used.
     */
    private static Element addMISPElement(Element parent, String localName) {
        return (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(URI.MISP, "misp:" + localName));
    }
}
