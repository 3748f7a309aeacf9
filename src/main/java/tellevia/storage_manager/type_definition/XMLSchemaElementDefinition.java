/*
 * Describes one child element inside a content model: its type object, element name, type name and
 * occurrence bounds, all set once in the constructor. Compositor types hold these as atom entries,
 * reading the type name to lay out columns and the type object to rebuild XML.
 * MAX_OCCURS_UNBOUNDED marks a maxOccurs with no upper limit.
 */
package tellevia.storage_manager.type_definition;

public class XMLSchemaElementDefinition
{
    //----------------------------------------------------------------
    // Constants:
    //----------------------------------------------------------------
    public final static long MAX_OCCURS_UNBOUNDED = -1;

    //----------------------------------------------------------------
    // Data Members:
    //----------------------------------------------------------------
    private TypeDefinition type;
    /**
     * The name and the type object are both kept because the column layout looks the type up by
     * name, while conversion uses the stored object.
     */
    private TypeName typeName;
    private ElementName elementName;
    /**
     * maxOccurs may hold MAX_OCCURS_UNBOUNDED instead of a count, so compare it through
     * maxOccursIsGreaterEquals rather than directly.
     */
    private long minOccurs, maxOccurs;

    //----------------------------------------------------------------
    // Properties:
    //----------------------------------------------------------------
    public TypeDefinition getType() {
        return type;
    }
    public ElementName getElementName() {
        return elementName;
    }
    public TypeName getTypeName() {
        return typeName;
    }
    public long getMinOccurs() {
        return minOccurs;
    }
    public long getMaxOccurs() {
        return maxOccurs;
    }

    //----------------------------------------------------------------
    // Methods:
    //----------------------------------------------------------------

    public XMLSchemaElementDefinition(TypeDefinition type, ElementName elementName,
                                      TypeName typeName, long minOccurs, long maxOccurs)
    {
        this.type        = type;
        this.elementName = elementName;
        this.typeName    = typeName;
        this.minOccurs   = minOccurs;
        this.maxOccurs   = maxOccurs;
    }

    public boolean maxOccursIsGreaterEquals(long occurs) {
        // The unbounded marker accepts any count; otherwise the bound is inclusive, e.g. maxOccurs
        // 3 accepts 3 but not 4.
        return (maxOccurs == MAX_OCCURS_UNBOUNDED) || (maxOccurs >= occurs);
    }
}
