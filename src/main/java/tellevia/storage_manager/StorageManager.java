package tellevia.storage_manager;

import tellevia.storage_manager.type_definition.ElementName;
import tellevia.storage_manager.type_definition.TypeDefinition;
import tellevia.storage_manager.type_definition.TypeName;
import tellevia.xml.SimpleXPath;

/**
 * 型と要素の定義を登録・参照する格納域。
 */
public interface StorageManager {
    /**
     * 型を登録する。
     * @param cacheUpdateOnly true の場合は内部の表だけを更新し、データベースには書かない
     */
    void registerTypeDefinition(TypeName typeName, TypeDefinition typeDefinition,
                                String schemaID, long internalSchemaID,
                                boolean cacheUpdateOnly) throws StorageException;

    /**
     * 最上位要素を登録する。cacheUpdateOnly が false の場合は、その要素を格納するテーブルを作る。
     */
    void registerElementDefinition(ElementName elementName, TypeName typeName,
                                   long internalSchemaID,
                                   boolean cacheUpdateOnly) throws StorageException;

    /**
     * @return 登録された型、または組み込みの型
     * @throws StorageException 型が不明な場合
     */
    TypeDefinition getTypeDefinition(TypeName typeName) throws StorageException;

    /**
     * @return パスに対応するカラム名 (両方の DBMS で引用符なしで使える識別子)
     */
    String getShortXPathStringForDB(SimpleXPath path) throws StorageException;
}
