/*
 * Base class for content-model types whose value is an ordered list of entries, each either a
 * child element definition (atom) or a nested type definition (composite). getCompositeSQLDataType
 * walks the entries in order and flattens them into table column definitions. convertToXMLElement
 * walks the same entries in the same order with a running column index, rebuilding DOM children
 * from a row of columns. The two walks must stay in step: for every entry, the number of columns
 * consumed on conversion has to equal the number contributed to the column list. Subclasses build
 * the entries through addChild and supply createInstance.
 */
package tellevia.storage_manager.type_definition;

import tellevia.geometry.TransformationContext;
import tellevia.sql.SQLDataType;
import tellevia.sql.TableColumn;
import tellevia.sql.TableColumnDefinition;
import tellevia.storage_manager.StorageException;
import tellevia.storage_manager.StorageManager;
import tellevia.storage_manager.type_definition.types.DateTimeTypeDefinition;
import tellevia.storage_manager.type_definition.types.GeometryPropertyTypeDefinition;
import tellevia.util.LogWriter;
import tellevia.util.Pair;
import tellevia.xml.SimpleXPath;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class AbstractCompositorTypeDefinition
    extends TypeDefinition
{
    /**
     * One item of the content model. isCompositeEntry tests only whether composite is set, so an
     * entry built from an element definition is always treated as an atom.
     */
    public static class Entry
    {
        private XMLSchemaElementDefinition atom;
        private TypeDefinition composite;

        protected Entry(XMLSchemaElementDefinition def) {
            atom      = def;
            composite = null;
        }
        protected Entry(TypeDefinition compositeEntry) {
            atom      = null;
            composite = compositeEntry;
        }
        public boolean isCompositeEntry() {
            return (composite != null);
        }
        public XMLSchemaElementDefinition getAtomEntry() {
            return atom;
        }
        public TypeDefinition getCompositeEntry() {
            return composite;
        }
    }

    //----------------------------------------------------------------
    // Data Members:
    //----------------------------------------------------------------
    private List<Entry> entries;

    //----------------------------------------------------------------
    // Methods:
    //----------------------------------------------------------------

    public AbstractCompositorTypeDefinition()
    {
        // Declared as an XML complex type that spans several SQL columns, so callers take the
        // composite column path rather than a single column.
        super(true, true);
        entries = new ArrayList<Entry>();
    }

    public final SQLDataType getSingleSQLDataType()
    {
        // Returning null is what makes TypedInstance read this type through
        // getCompositeSQLDataType instead of a single column.
        return null;
    }

    protected final List<Entry> getEntries()
    {
        // The live list is returned, not a copy, so its order is the order used by both walks.
        return entries;
    }

    public List<TableColumnDefinition> getCompositeSQLDataType
        (StorageManager storage, SimpleXPath path) throws TypeException
    {
        List<TableColumnDefinition> ret = new ArrayList<TableColumnDefinition>();

        // Column definitions are produced in entry order, and that order is the one
        // convertToXMLElement relies on when it indexes the row.
        for (Entry e : getEntries()) {
            if (e.isCompositeEntry()) {
                // e is a composite

                TypeDefinition compositeType = e.getCompositeEntry();
                // A nested composite adds no element step, so its columns are named from the same
                // path as this type.
                ret.addAll(compositeType.getCompositeSQLDataType(storage, path));
            } else {
                // e is an atom

                TypeDefinition type = null;
                try {
                    // The atom's type is looked up in storage by its type name, and storage
                    // failures surface as TypeException.
                    type = storage.getTypeDefinition(e.getAtomEntry().getTypeName());
                } catch (StorageException se) {
                    throw new TypeException(se);
                }
                ElementName elementName = e.getAtomEntry().getElementName();

                // The child path is a copy of the parent path extended by the element name, so the
                // caller's path is left unchanged.
                SimpleXPath childPrefixSimpleXPath = new SimpleXPath(path);
                childPrefixSimpleXPath.add(elementName);

                // A single-column child gives one column named by the storage manager from the
                // child path; a multi-column child recurses with that path.
                if (!type.isSQLMultiColumn()) {
                    String shortXPathString;
                    try {
                        shortXPathString = storage.getShortXPathStringForDB(childPrefixSimpleXPath);
                    } catch (StorageException se) {
                        throw new TypeException(se);
                    }

                    TableColumnDefinition columnDef =
                        new TableColumnDefinition(shortXPathString,
                                                  type.getSingleSQLDataType());
                    ret.add(columnDef);
                } else {
                    ret.addAll(type.getCompositeSQLDataType(storage, childPrefixSimpleXPath));
                }
            }
        }

        return ret;
    }

    public final void addChild(XMLSchemaElementDefinition def)
    {
LogWriter.qwrite("DEBUG", this.getClass().getName(), ".addChild():");
LogWriter.qwrite("DEBUG", " typeName = [", def.getTypeName(), "],",
                          " elementName = [", def.getElementName(), "]");
        // The order of addChild calls fixes the column order for both walks.
        entries.add(new Entry(def));
    }

    public void addChild(TypeDefinition typeDefinition)
    {
LogWriter.qwrite("DEBUG", this.getClass().getName(), ".addChild():");
LogWriter.qwrite("DEBUG", " class = [", typeDefinition.getClass().getName(), "]");
        entries.add(new Entry(typeDefinition));
    }

    public abstract Pair<TypedInstance, Integer>
        createInstance(Element element, ElementName elementName,
                       SimpleXPath path, StorageManager storage, int index)
        throws TypeException;

    public int convertToXMLElement(Element element,
                                   Document doc,
                                   StorageManager storage,
                                   TransformationContext trans,
                                   List<TableColumn> columns,
                                   int index, long id)
        throws TypeException
    {
LogWriter.qwrite("DEBUG", this.getClass().getName(), ".convertToXMLElement()");

        // columnIndex starts at the caller's index, each entry advances it, and the final value is
        // returned as the first column after this type's range.
        int columnIndex = index;
        for (Entry e : getEntries()) {
LogWriter.qwrite("DEBUG", "column index = ", columnIndex);
            if (e.isCompositeEntry()) {
                // composite case

                TypeDefinition compositeType = e.getCompositeEntry();
                // A nested composite consumes its own columns and returns the index where the next
                // entry starts.
                columnIndex = compositeType.convertToXMLElement(element,
                                                                doc, storage, trans,
                                                                columns, columnIndex, id);

            } else {
                // atomic case

                XMLSchemaElementDefinition atomDefinition = e.getAtomEntry();
                TypeName childTypeName = atomDefinition.getTypeName();
                ElementName childElementName = atomDefinition.getElementName();
                // Here the type object stored in the definition is used, while the column layout
                // was built from the storage lookup by type name; the two must describe the same
                // columns.
                TypeDefinition childType = atomDefinition.getType();
                Element child = doc.createElementNS(childElementName.getNamespace(),
                                                    childElementName.getLocalName());

                // 今のカラムとカラムの値を取得する

                TableColumn column = columns.get(columnIndex);

                String value = column.getValue();
                if (value != null && childType instanceof DateTimeTypeDefinition && value.equals("")) {
                    // an empty date/time value is treated as absent
                    value = null;
                }

LogWriter.qwrite("DEBUG", "element = ", childTypeName);
LogWriter.qwrite("DEBUG", "type = ", childType);
LogWriter.qwrite("DEBUG", "column == null? ", value == null);
LogWriter.qwrite("DEBUG", "value = [" + value + "]");

                // For a complex or multi-column child, the first column of its range decides
                // whether the child element exists.
                if (childType.isXMLComplexType() || // complex
                    childType.isSQLMultiColumn()) {
                    // A null first value skips the child's whole range, e.g. a child with 3
                    // columns at index 5 moves the index to 8; geometry properties are always
                    // converted even when that value is null.
                    if (value == null &&
                        !(childType instanceof GeometryPropertyTypeDefinition)) {
                        // そのルートが含まれていない場合は、
                        // 全体の終端であたるカラムの次に進む

                        columnIndex += childType.getCompositeSQLDataType(storage, null).size();

                    } else {
                        // The child is appended before recursion, so the nested conversion fills
                        // an element that is already in the tree.
                        element.appendChild(child);
                        columnIndex = childType.convertToXMLElement(child,
                                                                    doc, storage, trans,
                                                                    columns, columnIndex, id);
                    }
                } else {
                    // A null simple value emits no element, but the column is still consumed below
                    // so later entries keep their positions.
                    if (value != null) {
                        element.appendChild(child);
                        child.appendChild(doc.createTextNode(value));
                    }
                    ++columnIndex;
                }
            }
LogWriter.qwrite("DEBUG", "");
        }

        return columnIndex;
    }

    public void debugPrint()
    {
        // Logs one line per direct entry, composites by class name and atoms by type and element
        // name; nested entries are not expanded.
        for (Entry e : entries) {
            if (e.isCompositeEntry()) {
                LogWriter.qwrite("DEBUG", "composite, ");

                TypeDefinition compositeType = e.getCompositeEntry();
                LogWriter.qwrite("DEBUG", compositeType.getClass().getName());
            } else {
                LogWriter.qwrite("DEBUG", "atomic: ",
                                 e.getAtomEntry().getTypeName(), ": ",
                                 e.getAtomEntry().getElementName());
            }
        }
    }
}
