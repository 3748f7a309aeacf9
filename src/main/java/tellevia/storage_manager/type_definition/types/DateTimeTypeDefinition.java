package tellevia.storage_manager.type_definition.types;

import tellevia.sql.SQLDataType;
import tellevia.storage_manager.type_definition.SimpleTypeDefinition;

/**
 * xsd:dateTime。ISO 8601 の文字列で読み書きし、UTC の日時としてカラムに格納する。
 */
public class DateTimeTypeDefinition extends SimpleTypeDefinition
{
    public DateTimeTypeDefinition()
    {
        super(SQLDataType.TIMESTAMP);
    }
}
