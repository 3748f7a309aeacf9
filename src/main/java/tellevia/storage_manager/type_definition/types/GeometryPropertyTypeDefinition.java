package tellevia.storage_manager.type_definition.types;

import tellevia.geometry.DrmPoint;
import tellevia.geometry.TransformationContext;
import tellevia.geometry.TransformationException;
import tellevia.sql.SQLDataType;
import tellevia.sql.TableColumn;
import tellevia.sql.TableColumnDefinition;
import tellevia.storage_manager.StorageException;
import tellevia.storage_manager.StorageManager;
import tellevia.storage_manager.type_definition.ColumnNameFactory;
import tellevia.storage_manager.type_definition.ElementName;
import tellevia.storage_manager.type_definition.TypeDefinition;
import tellevia.storage_manager.type_definition.TypeException;
import tellevia.storage_manager.type_definition.TypedInstance;
import tellevia.util.Pair;
import tellevia.xml.SimpleXPath;
import tellevia.xml.URI;
import tellevia.xml.util.ElementUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * gml:PointPropertyType / gml:GeometryPropertyType。子要素 gml:Point (srsName 属性と gml:pos)
 * を持ち、ジオメトリのカラムと、その srsName を入れる文字列のカラムの二つに格納される。
 */
public class GeometryPropertyTypeDefinition extends TypeDefinition
{
    private static final Pattern WKT_POINT =
        Pattern.compile("\\s*POINT\\s*\\(\\s*(\\S+)\\s+(\\S+)\\s*\\)\\s*", Pattern.CASE_INSENSITIVE);

    public GeometryPropertyTypeDefinition()
    {
        super(true, true);
    }

    public SQLDataType getSingleSQLDataType()
    {
        return null;
    }

    public List<TableColumnDefinition> getCompositeSQLDataType
        (StorageManager storage, SimpleXPath path) throws TypeException
    {
        String base;
        try {
            base = (path == null) ? ColumnNameFactory.getTopLevelElementColumnName()
                                  : storage.getShortXPathStringForDB(path);
        } catch (StorageException se) {
            throw new TypeException(se);
        }
        List<TableColumnDefinition> ret = new ArrayList<TableColumnDefinition>();
        ret.add(new TableColumnDefinition(base, SQLDataType.GEOMETRY));
        ret.add(new TableColumnDefinition(base + "_srs", SQLDataType.STRING));
        return ret;
    }

    public Pair<TypedInstance, Integer>
        createInstance(Element element, ElementName elementName,
                       SimpleXPath path, StorageManager storage, int index)
        throws TypeException
    {
        Element point = child(element, "Point");
        Element pos = (point == null) ? null : child(point, "pos");
        if (pos == null) {
            throw new TypeException("gml:Point with gml:pos expected in [" + elementName.getLocalName() + "]");
        }
        String[] xy = pos.getTextContent().trim().split("\\s+");
        String wkt;
        try {
            if (xy.length != 2) {
                throw new NumberFormatException();
            }
            wkt = "POINT(" + format(Double.parseDouble(xy[0])) + " " + format(Double.parseDouble(xy[1])) + ")";
        } catch (NumberFormatException e) {
            throw new TypeException("invalid gml:pos [" + pos.getTextContent() + "], two numbers expected");
        }
        String srsName = point.hasAttribute("srsName") ? point.getAttribute("srsName") : null;

        List<TableColumnDefinition> defs = getCompositeSQLDataType(storage, path);
        List<TableColumn> columns = new ArrayList<TableColumn>();
        columns.add(new TableColumn(defs.get(0), wkt));
        columns.add(new TableColumn(defs.get(1), srsName));
        return new Pair<TypedInstance, Integer>(new TypedInstance(columns, this), index + 1);
    }

    /**
     * 値があれば gml:Point を書き出す。trans が変換を求める場合は、その座標系に変換してから書く。
     */
    public int convertToXMLElement(Element element, Document doc, StorageManager storage,
                                   TransformationContext trans, List<TableColumn> columns,
                                   int index, long id)
        throws TypeException
    {
        String wkt = columns.get(index).getValue();
        if (wkt != null) {
            Matcher m = WKT_POINT.matcher(wkt);
            if (!m.matches()) {
                throw new TypeException("unsupported geometry [" + wkt + "]");
            }
            DrmPoint p = new DrmPoint(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)));
            p.setSrsName(columns.get(index + 1).getValue());
            if (trans != null) {
                try {
                    p = (DrmPoint) trans.transform(p);
                } catch (TransformationException e) {
                    throw new TypeException(e);
                }
            }
            Element point = doc.createElementNS(URI.GML, "gml:Point");
            if (p.getSrsName() != null) {
                point.setAttribute("srsName", p.getSrsName());
            }
            Element pos = doc.createElementNS(URI.GML, "gml:pos");
            pos.appendChild(doc.createTextNode(format(p.getX()) + " " + format(p.getY())));
            point.appendChild(pos);
            element.appendChild(point);
        }
        return index + 2;
    }

    private static Element child(Element parent, String gmlLocalName)
    {
        for (Element e : ElementUtil.getChildElements(parent)) {
            if (URI.GML.equals(e.getNamespaceURI()) && gmlLocalName.equals(e.getLocalName())) {
                return e;
            }
        }
        return null;
    }

    /** 整数値は小数点なしで書く (16.0 は "16") */
    private static String format(double d)
    {
        return (d == Math.rint(d) && !Double.isInfinite(d)) ? Long.toString((long) d) : Double.toString(d);
    }
}
