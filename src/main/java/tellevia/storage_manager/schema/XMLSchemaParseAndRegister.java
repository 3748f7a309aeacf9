/*
 * Parses an XML Schema document and registers its top-level named types and elements with a
 * StorageManager. parseXMLSchemaString turns the text into a DOM element and builds a prefix map
 * from the root element's namespace declarations, then hands both to parseXMLSchemaDOMElement.
 * That method checks the targetNamespace and the id attribute in the URI.MISP namespace and keeps
 * them in fields that the getters read. It then sorts the root's children into type and element
 * lists, registering every type before any element. The fields are overwritten on each call, so
 * the getters report the most recent parse.
 */
package tellevia.storage_manager.schema;

import tellevia.storage_manager.StorageException;
import tellevia.storage_manager.StorageManager;
import tellevia.storage_manager.type_definition.ElementName;
import tellevia.storage_manager.type_definition.TypeDefinition;
import tellevia.storage_manager.type_definition.TypeName;
import tellevia.util.LogWriter;
import tellevia.xml.QName;
import tellevia.xml.URI;
import tellevia.xml.util.ElementUtil;
import tellevia.xml.util.PrefixMap;
import tellevia.xml.util.XMLFormatConverter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;

public class XMLSchemaParseAndRegister
{
    //----------------------------------------------------------------
    // Returns:
    //----------------------------------------------------------------

    private String targetNamespace;
    public String getTargetNamespace()
    {
        return targetNamespace;
    }

    /**
     * Taken from the id attribute in the URI.MISP namespace; a parse that gets past the checks
     * leaves it non-empty.
     */
    private String schemaID;
    public String getSchemaID()
    {
        return schemaID;
    }

    //----------------------------------------------------------------
    // Methods:
    //----------------------------------------------------------------

    public void parseXMLSchemaString(String schemaString, long internalSchemaID,
                                     StorageManager storage, boolean cacheUpdateOnly)
        throws XMLSchemaParserException, StorageException
    {
        // get XML element
        Element schemaElement = null;
        try {
            // A TransformerException from the conversion is wrapped, so callers only have to
            // handle the parser's own exception type.
            schemaElement = XMLFormatConverter.stringToDOMElement(schemaString);
        } catch (TransformerException e) {
            throw new XMLSchemaParserException(e);
        }

        PrefixMap prefixMap = new PrefixMap();
        // Only namespace declarations on the root schema element go into the map here; element
        // type prefixes are later resolved against it.
        ElementUtil.addPrefixMappingToPrefixMap(prefixMap, schemaElement);

        parseXMLSchemaDOMElement(schemaElement, internalSchemaID,
                                 prefixMap, storage, cacheUpdateOnly);
    }

    public void parseXMLSchemaDOMElement(Element schemaElement, long internalSchemaID,
                                         PrefixMap prefixMap,
                                         StorageManager storage,
                                         boolean cacheUpdateOnly)
        throws XMLSchemaParserException, StorageException
    {
        LogWriter.qwrite("DEBUG", "========================");

        // All registered type and element names are qualified with this namespace, so a schema
        // without it is rejected before anything is stored.
        if (!schemaElement.hasAttribute("targetNamespace")) {
            throw new XMLSchemaParserException("no targetNamespace in schema");
        }
        targetNamespace = schemaElement.getAttribute("targetNamespace");

        if (!schemaElement.hasAttributeNS(URI.MISP, "id")) {
            throw new XMLSchemaParserException("\"id\" attribute in namespace "
                                               + URI.MISP + " not found");
        }
        schemaID = schemaElement.getAttributeNS(URI.MISP, "id");
        // An id attribute that is present but empty is rejected just like a missing one.
        if (schemaID.length() == 0) {
            throw new XMLSchemaParserException("empty \"id\" attribute in namespace "
                                               + URI.MISP + " is not a valid id");
        }

        List<Element> topLevelTypeList    = new ArrayList<Element>();
        List<Element> topLevelElementList = new ArrayList<Element>();
        // Every direct child is validated and sorted before registration starts, so an unexpected
        // or foreign-namespace child aborts the call with nothing registered.
        for (Element e : ElementUtil.getChildElements(schemaElement)) {
            if (e.getNamespaceURI() == null ||
                !e.getNamespaceURI().equals(URI.XML_SCHEMA)) {
                throw new XMLSchemaParserException("invalid XMLSchema element \"" +
                                                   e.getLocalName() + "\"" +
                                                   ", not in namespace " +
                                                   URI.XML_SCHEMA);
            }

            if (e.getLocalName().equals("simpleType")||
                e.getLocalName().equals("complexType")) {
                topLevelTypeList.add(e);
            } else if (e.getLocalName().equals("element")) {
                topLevelElementList.add(e);
            } else if (e.getLocalName().equals("import")) {
                // Import elements are accepted and skipped; the imported namespaces are not loaded
                // here.
                ;
            } else if (e.getLocalName().equals("annotation")) {
                // Annotations are only checked and contribute nothing to registration.
                XMLSchemaTypeParser.checkAnnotation(e);
            } else if (e.getLocalName().equals("schema")) {
                throw new XMLSchemaParserException("unexpected \"schema\" element");
            } else {
                throw new XMLSchemaParserException("unexpected element [" +
                                                   e.getLocalName() + "]");
            }
        }

        // register type definitions
        for (int i=topLevelTypeList.size()-1;i>=0;--i) {
            // Types are registered from the last declared to the first; with types A, B and C in
            // document order, C is registered first.
            Element e = topLevelTypeList.get(i);

            if (!e.hasAttribute("name")) {
                throw new XMLSchemaParserException("\"" + e.getLocalName() + "\"" +
                                                   " tag must have \"name\" attribute");
            }
            String name = e.getAttribute("name");

            TypeDefinition typeDefinition;
            try {
                // Each type is parsed against the target namespace, the root prefix map and the
                // storage manager; a parser exception is rethrown unchanged.
                typeDefinition =
                    XMLSchemaTypeParser.parse(e, targetNamespace, prefixMap, storage);
            } catch (XMLSchemaParserException pe) {
                throw pe;
            }

            // The key is the target namespace plus the name attribute, and the schema id, internal
            // id and cache flag are passed on with it.
            storage.registerTypeDefinition(new TypeName(targetNamespace, name),
                                           typeDefinition, schemaID,
                                           internalSchemaID, cacheUpdateOnly);
        }

        // register element definitions.
        for (Element e : topLevelElementList) {
            // Each top-level element needs both a name and a type attribute; an element without a
            // type attribute is rejected.
            if (!e.hasAttribute("name")) {
                throw new XMLSchemaParserException("\"element\" tag"
                                                   + " must have \"name\" attribute");
            }
            String name = e.getAttribute("name");

            if (!e.hasAttribute("type")) {
                throw new XMLSchemaParserException("\"element\" tag"
                                                   + " must have \"type\" attribute");
            }
            QName typeQName = new QName(e.getAttribute("type"));
            if (!typeQName.isValid()) {
                throw new XMLSchemaParserException("invalid QName ["
                                                   + typeQName.toString() + "]");
            }
            // The QName prefix is resolved through the root prefix map; for type="gml:PointType"
            // the namespace bound to gml is used, and an unbound prefix aborts the parse.
            String typeNamespace = prefixMap.get(typeQName.getPrefix());
            if (typeNamespace == null) {
                throw new XMLSchemaParserException("unbounded prefix ["
                                                   + typeQName.getPrefix() + "] ");
            }

            try {
                // Elements are registered only after all types, and unlike types they are stored
                // without the schema id string.
                storage.registerElementDefinition(new ElementName(targetNamespace, name),
                                                  new TypeName(typeNamespace,
                                                               typeQName.getLocalName()),
                                                  internalSchemaID, cacheUpdateOnly);
            } catch (StorageException se) {
                throw se;
            }
        }

        LogWriter.qwrite("DEBUG", "========================");
    }
}
