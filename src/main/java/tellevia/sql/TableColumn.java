/*
 * Pairs a column definition with its value as text. The storage manager converts that text to the
 * column's SQL type when it inserts a row.
 */
package tellevia.sql;

/**
 * カラムとその値 (文字列)。値が null のときは SQL の NULL。
 */
public class TableColumn {
    private TableColumnDefinition definition;
    private String value;

    public TableColumn(TableColumnDefinition definition, String value) {
        this.definition = definition;
        this.value = value;
    }

    public TableColumnDefinition getDefinition() { return definition; }
    public String getValue() { return value; }
}
