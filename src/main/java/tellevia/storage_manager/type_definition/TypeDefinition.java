/*
 * Abstract base describing how one schema type maps between XML and SQL table columns.
 * Single-column types report their column type through getSingleSQLDataType, and multi-column
 * types list their columns through getCompositeSQLDataType. createInstance maps an element to
 * stored values and convertToXMLElement rebuilds XML from a row of columns. The complex-type and
 * multi-column flags are fixed at construction, while the external-table flag can be changed
 * later.
 */
package tellevia.storage_manager.type_definition;

import tellevia.geometry.TransformationContext;
import tellevia.sql.SQLDataType;
import tellevia.sql.TableColumn;
import tellevia.sql.TableColumnDefinition;
import tellevia.storage_manager.StorageManager;
import tellevia.util.Pair;
import tellevia.xml.SimpleXPath;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class TypeDefinition
{
    //----------------------------------------------------------------
    // Properties:
    //----------------------------------------------------------------

    private boolean isXMLComplexType;
    public boolean isXMLComplexType()
    {
        return isXMLComplexType;
    }

    private boolean isSQLMultiColumn;
    /**
     * Decides in compositor types whether a child gets one named column or recurses into its own
     * column list.
     */
    public boolean isSQLMultiColumn()
    {
        return isSQLMultiColumn;
    }

    /**
     * Starts false and changes only through the setter.
     */
    private boolean isSQLExternalTable;
    public void setIsSQLExternalTable(boolean isSQLExternalTable)
    {
        this.isSQLExternalTable = isSQLExternalTable;
    }
    public boolean isSQLExternalTable()
    {
        return isSQLExternalTable;
    }

    //----------------------------------------------------------------
    // Methods:
    //----------------------------------------------------------------

    public TypeDefinition(boolean isXMLComplexType, boolean isSQLMultiColumn)
    {
        this.isXMLComplexType = isXMLComplexType;
        this.isSQLMultiColumn = isSQLMultiColumn;
    }

    public abstract SQLDataType getSingleSQLDataType();

    public List<TableColumnDefinition> getCompositeSQLDataType
        (StorageManager storage, SimpleXPath path)
        throws TypeException
    {
        // The default null means no composite layout; TypedInstance throws when a type gives
        // neither a single type nor this list.
        return null;
    }

    public abstract Pair<TypedInstance, Integer>
        createInstance(Element element, ElementName elementName,
                       SimpleXPath path,
                       StorageManager storage,
                       int index) throws TypeException;

    /**
     * As used by compositor types, the method reads columns from index onward, appends content to
     * element and returns the index just past the last column consumed.
     */
    public abstract int convertToXMLElement(Element element,
                                            Document doc,
                                            StorageManager storage,
                                            TransformationContext trans,
                                            List<TableColumn> columns,
                                            int index, long id)
        throws TypeException;

    public String getSubTableName() {
        // The default is null, meaning no sub-table name.
        return null;
    }
}
