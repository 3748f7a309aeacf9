package tellevia.storage_manager.type_definition;

import tellevia.geometry.TransformationContext;
import tellevia.sql.SQLDataType;
import tellevia.sql.TableColumn;
import tellevia.sql.TableColumnDefinition;
import tellevia.storage_manager.StorageException;
import tellevia.storage_manager.StorageManager;
import tellevia.util.Pair;
import tellevia.xml.SimpleXPath;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML Schema の組み込み単純型。値は要素の文字列内容で、一つのカラムに格納される。
 */
public class SimpleTypeDefinition extends TypeDefinition
{
    private SQLDataType sqlDataType;

    /**
     * @param sqlDataType 値を格納するカラムの型
     */
    public SimpleTypeDefinition(SQLDataType sqlDataType)
    {
        super(false, false);
        this.sqlDataType = sqlDataType;
    }

    public SQLDataType getSingleSQLDataType()
    {
        return sqlDataType;
    }

    /**
     * element の文字列内容を値とする。path が null (最上位要素) の場合のカラム名は
     * {@link ColumnNameFactory#getTopLevelElementColumnName()}。
     */
    public Pair<TypedInstance, Integer>
        createInstance(Element element, ElementName elementName,
                       SimpleXPath path, StorageManager storage, int index)
        throws TypeException
    {
        String columnName;
        try {
            columnName = (path == null) ? ColumnNameFactory.getTopLevelElementColumnName()
                                        : storage.getShortXPathStringForDB(path);
        } catch (StorageException se) {
            throw new TypeException(se);
        }
        List<TableColumn> columns = new ArrayList<TableColumn>();
        columns.add(new TableColumn(new TableColumnDefinition(columnName, sqlDataType),
                                    element.getTextContent()));
        return new Pair<TypedInstance, Integer>(new TypedInstance(columns, this), index + 1);
    }

    public int convertToXMLElement(Element element, Document doc, StorageManager storage,
                                   TransformationContext trans, List<TableColumn> columns,
                                   int index, long id)
    {
        String value = columns.get(index).getValue();
        if (value != null) {
            element.appendChild(doc.createTextNode(value));
        }
        return index + 1;
    }
}
