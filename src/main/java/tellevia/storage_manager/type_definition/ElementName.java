package tellevia.storage_manager.type_definition;

/**
 * 要素の名前 (名前空間と局所名)。
 */
public class ElementName extends QualifiedName {
    public ElementName(String namespace, String localName) {
        super(namespace, localName);
    }
}
