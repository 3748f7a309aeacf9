package tellevia.storage_manager.type_definition;

/**
 * 型の名前 (名前空間と局所名)。
 */
public class TypeName extends QualifiedName {
    public TypeName(String namespace, String localName) {
        super(namespace, localName);
    }
}
