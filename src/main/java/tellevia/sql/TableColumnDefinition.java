/*
 * Column name and SQL type, fixed at construction. Used both to build CREATE TABLE column lists
 * and to build select lists.
 */
package tellevia.sql;

/**
 * カラムの名前と型。
 */
public class TableColumnDefinition {
    private String columnName;
    private SQLDataType sqlDataType;

    public TableColumnDefinition(String columnName, SQLDataType sqlDataType) {
        this.columnName = columnName;
        this.sqlDataType = sqlDataType;
    }

    public String getColumnName() { return columnName; }
    public SQLDataType getSQLDataType() { return sqlDataType; }
}
