package tellevia.storage_manager.type_definition;

import tellevia.sql.TableColumn;
import tellevia.sql.TableColumnDefinition;
import tellevia.storage_manager.StorageException;
import tellevia.storage_manager.StorageManager;
import tellevia.util.EqualChecker;
import tellevia.util.Pair;
import tellevia.xml.SimpleXPath;
import tellevia.xml.util.ElementUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * xsd:sequence。子要素を定義の順に照合する。
 */
public class SequenceTypeDefinition extends AbstractCompositorTypeDefinition
{
    /**
     * element の子要素を index 番目から順に照合し、各エントリのカラムを
     * {@link #getCompositeSQLDataType} と同じ順に並べる。ない要素のカラムは NULL になる。
     * @return インスタンスと、照合の済んだ次の子要素の位置
     */
    public Pair<TypedInstance, Integer>
        createInstance(Element element, ElementName elementName,
                       SimpleXPath path, StorageManager storage, int index)
        throws TypeException
    {
        List<Element> children = ElementUtil.getChildElements(element);
        List<TableColumn> columns = new ArrayList<TableColumn>();

        for (Entry e : getEntries()) {
            if (e.isCompositeEntry()) {
                Pair<TypedInstance, Integer> r =
                    e.getCompositeEntry().createInstance(element, elementName, path, storage, index);
                columns.addAll(r.getFirst().getColumns());
                index = r.getSecond();
                continue;
            }

            XMLSchemaElementDefinition def = e.getAtomEntry();
            ElementName childName = def.getElementName();
            SimpleXPath childPath = new SimpleXPath(path);
            childPath.add(childName);

            int count = 0;
            while (index + count < children.size() && matches(children.get(index + count), childName)) {
                ++count;
            }
            if (count < def.getMinOccurs() || !def.maxOccursIsGreaterEquals(count)) {
                throw new TypeException("element [" + childName.getLocalName() + "] occurs " + count
                                        + " times in [" + elementName.getLocalName() + "], expected at least "
                                        + def.getMinOccurs()
                                        + (def.getMaxOccurs() == XMLSchemaElementDefinition.MAX_OCCURS_UNBOUNDED
                                           ? "" : " and at most " + def.getMaxOccurs()));
            }
            if (count > 1) {
                throw new TypeException("element [" + childName.getLocalName()
                                        + "] occurs " + count + " times, only one can be stored");
            }

            TypeDefinition type = def.getType();
            if (count == 1) {
                columns.addAll(createElementInstance(type, children.get(index), childName,
                                                     childPath, storage).getColumns());
                ++index;
            } else if (type.isSQLMultiColumn()) {
                for (TableColumnDefinition columnDef : type.getCompositeSQLDataType(storage, childPath)) {
                    columns.add(new TableColumn(columnDef, null));
                }
            } else {
                try {
                    columns.add(new TableColumn(new TableColumnDefinition
                                                (storage.getShortXPathStringForDB(childPath),
                                                 type.getSingleSQLDataType()), null));
                } catch (StorageException se) {
                    throw new TypeException(se);
                }
            }
        }
        return new Pair<TypedInstance, Integer>(new TypedInstance(columns, this), index);
    }

    /**
     * 要素全体のインスタンスを作る。型が照合しなかった子要素が残っていれば誤りとする。
     * @param path 要素までのパス。最上位要素の場合は null
     */
    public static TypedInstance createElementInstance(TypeDefinition type, Element element,
                                                      ElementName elementName, SimpleXPath path,
                                                      StorageManager storage)
        throws TypeException
    {
        Pair<TypedInstance, Integer> r = type.createInstance(element, elementName, path, storage, 0);
        List<Element> children = ElementUtil.getChildElements(element);
        if (r.getSecond() < children.size()) {
            throw new TypeException("unexpected element [" + children.get(r.getSecond()).getLocalName()
                                    + "] in [" + elementName.getLocalName() + "]");
        }
        return r.getFirst();
    }

    private static boolean matches(Element e, ElementName name)
    {
        return EqualChecker.equals(e.getNamespaceURI(), name.getNamespace())
            && e.getLocalName().equals(name.getLocalName());
    }
}
