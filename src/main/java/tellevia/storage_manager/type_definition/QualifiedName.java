package tellevia.storage_manager.type_definition;

import tellevia.util.EqualChecker;

/**
 * 名前空間と局所名の組。{@link TypeName} と {@link ElementName} の共通部分。
 */
public abstract class QualifiedName {
    private String namespace;
    private String localName;

    protected QualifiedName(String namespace, String localName) {
        this.namespace = namespace;
        this.localName = localName;
    }

    public String getNamespace() { return namespace; }
    public String getLocalName() { return localName; }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        QualifiedName n = (QualifiedName) obj;
        return EqualChecker.equals(namespace, n.namespace) && localName.equals(n.localName);
    }

    @Override
    public int hashCode() {
        return (namespace == null ? 0 : namespace.hashCode()) * 31 + localName.hashCode();
    }

    /**
     * @return "{namespace}localName"
     */
    @Override
    public String toString() {
        return "{" + (namespace == null ? "" : namespace) + "}" + localName;
    }
}
