package tellevia.storage_manager.schema;

import tellevia.storage_manager.StorageException;
import tellevia.storage_manager.StorageManager;
import tellevia.storage_manager.type_definition.ElementName;
import tellevia.storage_manager.type_definition.SequenceTypeDefinition;
import tellevia.storage_manager.type_definition.TypeDefinition;
import tellevia.storage_manager.type_definition.TypeName;
import tellevia.storage_manager.type_definition.XMLSchemaElementDefinition;
import tellevia.xml.QName;
import tellevia.xml.URI;
import tellevia.xml.util.ElementUtil;
import tellevia.xml.util.PrefixMap;

import org.w3c.dom.Element;

/**
 * 最上位の simpleType / complexType を {@link TypeDefinition} に変換する。
 * simpleType は既知の型の restriction (制約は無視し、基底の型として扱う)、
 * complexType は sequence (入れ子の sequence を含む) に限る。
 */
public class XMLSchemaTypeParser
{
    private XMLSchemaTypeParser() {}

    public static TypeDefinition parse(Element e, String targetNamespace,
                                       PrefixMap prefixMap, StorageManager storage)
        throws XMLSchemaParserException, StorageException
    {
        if (e.getLocalName().equals("simpleType")) {
            for (Element c : ElementUtil.getChildElements(e)) {
                if (isXSD(c, "restriction") && c.hasAttribute("base")) {
                    return storage.getTypeDefinition(resolve(c.getAttribute("base"), prefixMap));
                } else if (!isXSD(c, "annotation")) {
                    throw unexpected(c, e);
                }
                checkAnnotation(c);
            }
            throw new XMLSchemaParserException("\"simpleType\" [" + e.getAttribute("name")
                                               + "] must have \"restriction\" with \"base\" attribute");
        }

        SequenceTypeDefinition ret = new SequenceTypeDefinition();
        for (Element c : ElementUtil.getChildElements(e)) {
            if (isXSD(c, "sequence")) {
                parseSequence(c, ret, targetNamespace, prefixMap, storage);
            } else if (isXSD(c, "annotation")) {
                checkAnnotation(c);
            } else {
                throw unexpected(c, e);
            }
        }
        return ret;
    }

    private static void parseSequence(Element sequence, SequenceTypeDefinition ret,
                                      String targetNamespace, PrefixMap prefixMap,
                                      StorageManager storage)
        throws XMLSchemaParserException, StorageException
    {
        // elementFormDefault="qualified" の場合だけ、局所要素は targetNamespace に属する
        String elementNamespace =
            "qualified".equals(sequence.getOwnerDocument().getDocumentElement()
                               .getAttribute("elementFormDefault")) ? targetNamespace : null;

        for (Element c : ElementUtil.getChildElements(sequence)) {
            if (isXSD(c, "element")) {
                if (!c.hasAttribute("name") || !c.hasAttribute("type")) {
                    throw new XMLSchemaParserException("local \"element\" tag must have"
                                                       + " \"name\" and \"type\" attributes");
                }
                TypeName typeName = resolve(c.getAttribute("type"), prefixMap);
                ret.addChild(new XMLSchemaElementDefinition
                             (storage.getTypeDefinition(typeName),
                              new ElementName(elementNamespace, c.getAttribute("name")), typeName,
                              occurs(c, "minOccurs"), occurs(c, "maxOccurs")));
            } else if (isXSD(c, "sequence")) {
                SequenceTypeDefinition nested = new SequenceTypeDefinition();
                parseSequence(c, nested, targetNamespace, prefixMap, storage);
                ret.addChild(nested);
            } else if (isXSD(c, "annotation")) {
                checkAnnotation(c);
            } else {
                throw unexpected(c, sequence);
            }
        }
    }

    /**
     * annotation の子要素は documentation と appinfo に限る。
     */
    public static void checkAnnotation(Element annotation) throws XMLSchemaParserException
    {
        for (Element c : ElementUtil.getChildElements(annotation)) {
            if (!isXSD(c, "documentation") && !isXSD(c, "appinfo")) {
                throw unexpected(c, annotation);
            }
        }
    }

    private static long occurs(Element e, String attribute) throws XMLSchemaParserException
    {
        if (!e.hasAttribute(attribute)) {
            return 1;
        }
        String value = e.getAttribute(attribute).trim();
        if (attribute.equals("maxOccurs") && value.equals("unbounded")) {
            return XMLSchemaElementDefinition.MAX_OCCURS_UNBOUNDED;
        }
        try {
            long n = Long.parseLong(value);
            if (n >= 0) {
                return n;
            }
        } catch (NumberFormatException nfe) {
            // 下で報告する
        }
        throw new XMLSchemaParserException("invalid " + attribute + " [" + value + "]");
    }

    private static TypeName resolve(String qname, PrefixMap prefixMap) throws XMLSchemaParserException
    {
        QName q = new QName(qname);
        if (!q.isValid()) {
            throw new XMLSchemaParserException("invalid QName [" + qname + "]");
        }
        String namespace = prefixMap.get(q.getPrefix());
        if (namespace == null) {
            throw new XMLSchemaParserException("unbounded prefix [" + q.getPrefix() + "] ");
        }
        return new TypeName(namespace, q.getLocalName());
    }

    private static boolean isXSD(Element e, String localName)
    {
        return URI.XML_SCHEMA.equals(e.getNamespaceURI()) && localName.equals(e.getLocalName());
    }

    private static XMLSchemaParserException unexpected(Element e, Element parent)
    {
        return new XMLSchemaParserException("unexpected element [" + e.getLocalName()
                                            + "] in \"" + parent.getLocalName() + "\"");
    }
}
