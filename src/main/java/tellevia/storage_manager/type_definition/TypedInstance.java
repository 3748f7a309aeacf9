/*
 * Holds one value of a TypeDefinition as an ordered list of table columns and turns it back into a
 * DOM element. It is built either from columns the caller supplies or from the current row of a
 * query result. The query constructor reads one column under the top-level element column name
 * when the type has a single SQL type. Otherwise it reads one value for each definition from
 * getCompositeSQLDataType(storage, null), in that order. convertToXMLElement hands these columns
 * to the type starting at index 0, along with the row id captured while reading.
 */
package tellevia.storage_manager.type_definition;

import tellevia.geometry.TransformationContext;
import tellevia.sql.DatabaseCalendarConfig;
import tellevia.sql.DatabaseConnection;
import tellevia.sql.DatabaseConnectionException;
import tellevia.sql.SQLDataType;
import tellevia.sql.TableColumn;
import tellevia.sql.TableColumnDefinition;
import tellevia.storage_manager.StorageManager;
import tellevia.util.ISO8601DateFormat;
import tellevia.util.LogWriter;
import tellevia.xml.util.DOMDocumentFactory;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TypedInstance
{
    //----------------------------------------------------------------
    // Data Members:
    //----------------------------------------------------------------
    private List<TableColumn> columns;
    private TypeDefinition type;
    /**
     * Set to -1 by the list constructor; the query constructor sets it from the "_id_" column on
     * every read. If a composite list has no definitions, nothing is read and it keeps Java's
     * default of 0.
     */
    private long id;

    //----------------------------------------------------------------
    // Properties:
    //----------------------------------------------------------------

    public List<TableColumn> getColumns()
    {
        // The live list is returned, so changes by callers affect later conversion.
        return columns;
    }

    public TypeDefinition getType()
    {
        return type;
    }

    //----------------------------------------------------------------
    // Methods:
    //----------------------------------------------------------------

    public TypedInstance(List<TableColumn> columns, TypeDefinition type)
    {
        this.columns = columns;
        this.type    = type;
        this.id      = -1;
    }

    public TypedInstance(TypeDefinition type,
                         DatabaseConnection.QueryResult queryResult,
                         StorageManager storage)
        throws TypeException
    {
        this.type = type;

        this.columns = new ArrayList<TableColumn>();

        // A non-null single type means exactly one column; compositor types return null here and
        // take the composite branch.
        SQLDataType sqlDataType = this.type.getSingleSQLDataType();
        if (sqlDataType != null) {
            // just one column

            String value = null;
            try {
                value = internalGetValueFromResultSet
                        (queryResult, ColumnNameFactory.getTopLevelElementColumnName(),
                         sqlDataType);
            } catch (TypeException e) {
                throw e;
            }

            // The value is stored under the same top-level column name it was read from.
            this.columns.add(new TableColumn(new TableColumnDefinition
                                             (ColumnNameFactory.getTopLevelElementColumnName(),
                                              sqlDataType), value));
        } else {
            // composite columns

            List<TableColumnDefinition> columnDefinition = 
                this.type.getCompositeSQLDataType(storage,
                                                  null);
            // Only the base-class default returns null here, and that leaves no way to read the
            // row.
            if (columnDefinition == null) {
                throw new TypeException("GetFeature: single type not implemented yet");
            }

            // Values are kept in definition order, which is the order the type's
            // convertToXMLElement indexes them in.
            for (TableColumnDefinition columnDef : columnDefinition) {
                String value;
                try {
                    value = internalGetValueFromResultSet(queryResult,
                                                          columnDef.getColumnName(),
                                                          columnDef.getSQLDataType());
                } catch (TypeException e) {
                    throw e;
                }

                columns.add(new TableColumn(columnDef, value));
            }
        }
    }

    private String internalGetValueFromResultSet(DatabaseConnection.QueryResult queryResult,
                                                 String columnName,
                                                 SQLDataType type)
        throws TypeException
    {
        // The column actually read is the name the SQL type gives for retrieval, while the stored
        // definition keeps the original name.
        String realColumnName = type.getSQLRetrieveColumnString(columnName);

        try {
            // Every row read must include an "_id_" column; it is read again for each column, so
            // the last read wins.
            id = queryResult.getLong("_id_");
            // Date-valued columns are read as a Timestamp in the configured database calendar and
            // stored as ISO 8601 text; all others are read as plain strings.
            if (Date.class.isAssignableFrom(type.getJavaClass())) {
                Timestamp timestamp =
                    queryResult.getTimestamp(realColumnName,
                                             DatabaseCalendarConfig.getCalendar());
                ISO8601DateFormat dateFormat = new ISO8601DateFormat();
                return dateFormat.format(timestamp);
            } else {
                return queryResult.getString(realColumnName);
            }
        } catch (DatabaseConnectionException e) {
            throw new TypeException(e);
        }
    }

    public Node convertToXMLElement(ElementName elementName,
                                    StorageManager storage,
                                    TransformationContext trans)
        throws TypeException
    {
LogWriter.qwrite("DEBUG", this.getClass().getName(), ".convertToXMLElement()");

        Document doc;
        try {
            // Each call makes a new document; the returned element is created by it but is not
            // appended to it.
            doc = DOMDocumentFactory.create();
        } catch (ParserConfigurationException e) {
            throw new TypeException(e);
        }

        Element e = doc.createElementNS(elementName.getNamespace(),
                                        elementName.getLocalName());

        // Conversion always starts at column 0; the returned end index is ignored, so extra unread
        // columns go unnoticed.
        type.convertToXMLElement(e, doc, storage, trans, this.getColumns(), 0, id);

        return e;
    }
}
