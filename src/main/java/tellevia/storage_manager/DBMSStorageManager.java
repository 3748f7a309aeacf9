/*
 * Stores features in a relational database. Schemas and coordinate transformations are kept in two
 * bookkeeping tables and replayed into in-memory maps on connect, while each registered top-level
 * element gets its own table of typed columns. The types map starts with built-in XML Schema and
 * GML types and grows as schemas are parsed. The elements map records each element's type and the
 * row id of the schema that declared it, and that id also names the element's table. Construct
 * with an unconnected connection and call connect before anything else; write requests fail once
 * read-only is set.
 */
package tellevia.storage_manager;

import tellevia.geometry.AffineCoordinateSystemTransformation;
import tellevia.geometry.CoordinateSystem;
import tellevia.geometry.CoordinateSystemTransformation;
import tellevia.geometry.CoordinateSystemTransformationDictionary;
import tellevia.sql.DatabaseConnection;
import tellevia.sql.DatabaseConnectionException;
import tellevia.sql.SQLDataType;
import tellevia.sql.TableColumn;
import tellevia.sql.TableColumnDefinition;
import tellevia.storage_manager.schema.XMLSchemaParseAndRegister;
import tellevia.storage_manager.schema.XMLSchemaParserException;
import tellevia.storage_manager.type_definition.ColumnNameFactory;
import tellevia.storage_manager.type_definition.ElementName;
import tellevia.storage_manager.type_definition.SequenceTypeDefinition;
import tellevia.storage_manager.type_definition.SimpleTypeDefinition;
import tellevia.storage_manager.type_definition.TypeDefinition;
import tellevia.storage_manager.type_definition.TypeException;
import tellevia.storage_manager.type_definition.TypeName;
import tellevia.storage_manager.type_definition.TypedInstance;
import tellevia.storage_manager.type_definition.types.DateTimeTypeDefinition;
import tellevia.storage_manager.type_definition.types.GeometryPropertyTypeDefinition;
import tellevia.util.ISO8601DateFormat;
import tellevia.util.LogWriter;
import tellevia.util.Pair;
import tellevia.util.ParseException;
import tellevia.xml.SimpleXPath;
import tellevia.xml.URI;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * DBMS を使う格納域。登録されたスキーマと座標系変換は専用の表に保存し、接続のたびに読み直す。
 * 最上位要素ごとに一つの表 (行の識別子は _id_) に地物を格納する。
 */
public class DBMSStorageManager implements StorageManager {
    private static final String SCHEMA_TABLE = "tellevia_schema";
    private static final String TRANSFORMATION_TABLE = "tellevia_transformation";

    private DatabaseConnection db;
    private boolean readOnly = false;
    /**
     * Filled by the schema parser through registerTypeDefinition. A later registration under the
     * same name overwrites the earlier one, built-ins included.
     */
    private Map<TypeName, TypeDefinition> types = new HashMap<TypeName, TypeDefinition>();
    /** 最上位要素から、その型とスキーマの内部 ID への対応 (登録順) */
    private Map<ElementName, Pair<TypeName, Long>> elements = new LinkedHashMap<ElementName, Pair<TypeName, Long>>();
    /**
     * Schema text keyed by the _id_ of its row in the schema table. An entry is added only after a
     * schema has loaded or registered successfully.
     */
    private Map<Long, String> schemaTexts = new HashMap<Long, String>();
    private CoordinateSystemTransformationDictionary transformations =
        new CoordinateSystemTransformationDictionary();

    /**
     * @param db 未接続のデータベース接続
     */
    public DBMSStorageManager(DatabaseConnection db) {
        this.db = db;
        // Each built-in simple type maps to one SQL type; for example, xs:boolean is stored as
        // TEXT and xs:decimal as DOUBLE PRECISION.
        for (String name : Arrays.asList("string", "normalizedString", "token", "anyURI", "boolean")) {
            types.put(new TypeName(URI.XML_SCHEMA, name), new SimpleTypeDefinition(SQLDataType.STRING));
        }
        for (String name : Arrays.asList("integer", "int", "long", "short", "nonNegativeInteger", "positiveInteger")) {
            types.put(new TypeName(URI.XML_SCHEMA, name), new SimpleTypeDefinition(SQLDataType.INTEGER));
        }
        for (String name : Arrays.asList("double", "float", "decimal")) {
            types.put(new TypeName(URI.XML_SCHEMA, name), new SimpleTypeDefinition(SQLDataType.DOUBLE));
        }
        types.put(new TypeName(URI.XML_SCHEMA, "dateTime"), new DateTimeTypeDefinition());
        types.put(new TypeName(URI.GML, "PointPropertyType"), new GeometryPropertyTypeDefinition());
        types.put(new TypeName(URI.GML, "GeometryPropertyType"), new GeometryPropertyTypeDefinition());
    }

    /**
     * データベースに接続し、内部の表がなければ作り、登録済みのスキーマと座標系変換を読み込む。
     */
    public void connect(String databaseName, String user, String passwd) throws DatabaseConnectionException {
        db.connect(databaseName, user, passwd);
        // The key column syntax differs by dialect (AUTO_INCREMENT for MySQL, BIGSERIAL
        // otherwise), but both give a generated 64-bit key that insert can read back.
        String id = db.isMySQL() ? "_id_ BIGINT AUTO_INCREMENT PRIMARY KEY" : "_id_ BIGSERIAL PRIMARY KEY";
        // IF NOT EXISTS lets connect run against both a new database and an existing one.
        db.update("CREATE TABLE IF NOT EXISTS " + SCHEMA_TABLE + " (" + id
                  + ", schema_id TEXT, target_namespace TEXT, schema_text TEXT)");
        db.update("CREATE TABLE IF NOT EXISTS " + TRANSFORMATION_TABLE + " (" + id
                  + ", identifier TEXT, type TEXT, source TEXT, target TEXT, parameters TEXT)");

        // Schemas are replayed in _id_ order, so a schema that uses types from an earlier one
        // finds them already registered. The true flag is the same one registerSchema passes for
        // its parse that must not touch the database.
        try (DatabaseConnection.QueryResult r =
                 db.query(Arrays.asList("_id_", "schema_text"), "FROM " + SCHEMA_TABLE + " ORDER BY _id_")) {
            while (r.next()) {
                long schemaID = r.getLong("_id_");
                try {
                    new XMLSchemaParseAndRegister().parseXMLSchemaString(r.getString("schema_text"),
                                                                         schemaID, this, true);
                    schemaTexts.put(schemaID, r.getString("schema_text"));
                } catch (XMLSchemaParserException | StorageException e) {
                    // A schema that fails to load is logged and skipped, so its elements stay
                    // unknown, but later rows are still tried.
                    LogWriter.qwrite("ERROR", "stored schema ", schemaID, " not loaded: ", e.getMessage());
                }
            }
        }

        List<String> columns = Arrays.asList("identifier", "type", "source", "target", "parameters");
        try (DatabaseConnection.QueryResult r =
                 db.query(columns, "FROM " + TRANSFORMATION_TABLE + " ORDER BY _id_")) {
            while (r.next()) {
                // Each stored row goes back through createTransformation, so it meets the same
                // checks as at registration; a bad row is logged and skipped.
                try {
                    transformations.put(createTransformation(r.getString("identifier"), r.getString("type"),
                                                             r.getString("source"), r.getString("target"),
                                                             r.getString("parameters")));
                } catch (StorageException e) {
                    LogWriter.qwrite("ERROR", "stored transformation not loaded: ", e.getMessage());
                }
            }
        }
    }

    /**
     * @param readOnly true の場合、以後の書き込みを拒む
     */
    public void setReadOnly(boolean readOnly) throws StorageException {
        this.readOnly = readOnly;
    }

    public void close() throws DatabaseConnectionException {
        db.close();
    }

    private void checkWritable() throws StorageException {
        if (readOnly) {
            throw new StorageException("storage is read-only");
        }
    }

    //----------------------------------------------------------------
    // StorageManager:
    //----------------------------------------------------------------

    public void registerTypeDefinition(TypeName typeName, TypeDefinition typeDefinition,
                                       String schemaID, long internalSchemaID,
                                       boolean cacheUpdateOnly) {
        // Only the in-memory map changes; the schema and cache arguments are not used.
        types.put(typeName, typeDefinition);
    }

    public void registerElementDefinition(ElementName elementName, TypeName typeName,
                                          long internalSchemaID, boolean cacheUpdateOnly)
        throws StorageException {
        // Recorded before the table is built, because getTableName below reads the schema id from
        // this entry.
        elements.put(elementName, new Pair<TypeName, Long>(typeName, internalSchemaID));
        if (cacheUpdateOnly) {
            return;
        }
        checkWritable();
        // For example, element Road from schema 3 gives CREATE TABLE f3_road (_id_ ..., then one
        // column per definition of its type), with type names in the connection's dialect.
        StringBuilder sql = new StringBuilder("CREATE TABLE " + getTableName(elementName) + " ("
            + (db.isMySQL() ? "_id_ BIGINT AUTO_INCREMENT PRIMARY KEY" : "_id_ BIGSERIAL PRIMARY KEY"));
        for (TableColumnDefinition def : getColumnDefinitions(getTypeDefinition(typeName))) {
            sql.append(", ").append(def.getColumnName()).append(" ")
               .append(def.getSQLDataType().getSQLTypeName(db.isMySQL()));
        }
        try {
            db.update(sql.append(")").toString());
        } catch (DatabaseConnectionException e) {
            throw new StorageException(e);
        }
    }

    public TypeDefinition getTypeDefinition(TypeName typeName) throws StorageException {
        TypeDefinition type = types.get(typeName);
        if (type == null) {
            throw new StorageException("unknown type [" + typeName + "]");
        }
        return type;
    }

    /**
     * 各要素の局所名を "_" でつなぎ、先頭に "c" を付ける (例 "c_location")。
     * 英数字以外は "_" に置き換え、小文字にする。
     */
    public String getShortXPathStringForDB(SimpleXPath path) {
        // For example, steps Location and geo-Point give c_location_geo_point.
        StringBuilder buf = new StringBuilder("c");
        for (ElementName step : path.getSteps()) {
            buf.append("_").append(identifier(step.getLocalName()));
        }
        return buf.toString();
    }

    private static String identifier(String name) {
        // Every character other than an ASCII letter, digit or underscore becomes "_", and the
        // result is lowercased, so Geo-Point gives geo_point.
        return name.replaceAll("[^A-Za-z0-9_]", "_").toLowerCase();
    }

    private String getTableName(ElementName elementName) {
        // Assumes the element is registered; every caller either stores it or checks for it first.
        long schemaID = elements.get(elementName).getSecond();
        // The schema id prefix separates elements that share a local name across schemas: Road in
        // schema 3 gives f3_road, and Road in schema 7 gives f7_road.
        return "f" + schemaID + "_" + identifier(elementName.getLocalName());
    }

    private List<TableColumnDefinition> getColumnDefinitions(TypeDefinition type) throws StorageException {
        // A type with a single SQL type fills one top-level column. Any other type supplies its
        // own list of columns.
        if (type.getSingleSQLDataType() != null) {
            return Arrays.asList(new TableColumnDefinition(ColumnNameFactory.getTopLevelElementColumnName(),
                                                           type.getSingleSQLDataType()));
        }
        try {
            return type.getCompositeSQLDataType(this, null);
        } catch (TypeException e) {
            throw new StorageException(e);
        }
    }

    //----------------------------------------------------------------
    // Requests:
    //----------------------------------------------------------------

    /**
     * スキーマを検査してから保存し、その型と要素を登録して地物の表を作る。
     * @param schemaText xsd:schema 要素の文字列
     * @return 解析結果 (スキーマの id と targetNamespace)
     */
    public XMLSchemaParseAndRegister registerSchema(String schemaText)
        throws XMLSchemaParserException, StorageException {
        // Checked before parsing, so a read-only store rejects the request before any work is
        // done.
        checkWritable();
        // 誤りのあるスキーマが何も書き込まないよう、まずデータベースに触れずに解析する
        XMLSchemaParseAndRegister parser = new XMLSchemaParseAndRegister();
        parser.parseXMLSchemaString(schemaText, -1, this, true);
        long schemaID;
        try {
            // The new row's generated _id_ becomes the internal schema id, so the tables for this
            // schema's elements are named after it.
            schemaID = db.insert("INSERT INTO " + SCHEMA_TABLE
                                 + " (schema_id, target_namespace, schema_text) VALUES (?, ?, ?)",
                                 parser.getSchemaID(), parser.getTargetNamespace(), schemaText);
        } catch (DatabaseConnectionException e) {
            throw new StorageException(e);
        }
        try {
            // The second parse uses the real id and false, so element tables are created now. If
            // it fails, the schema row is deleted so that the next connect does not replay it.
            parser.parseXMLSchemaString(schemaText, schemaID, this, false);
        } catch (StorageException e) {
            try {
                db.update("DELETE FROM " + SCHEMA_TABLE + " WHERE _id_ = ?", schemaID);
            } catch (DatabaseConnectionException de) {
                // A failed delete is only logged, so the caller still receives the original parse
                // error.
                LogWriter.qwrite("ERROR", de.getMessage());
            }
            throw e;
        }
        // Recorded only after both parses succeed.
        schemaTexts.put(schemaID, schemaText);
        return parser;
    }

    /**
     * @return 登録されている最上位要素
     */
    public Set<ElementName> getElementNames() {
        // A live view in registration order; it reflects elements registered later.
        return elements.keySet();
    }

    /**
     * @return 最上位要素を宣言したスキーマの文字列。要素が未登録なら null
     */
    public String getSchemaText(ElementName elementName) {
        Pair<TypeName, Long> e = elements.get(elementName);
        // Also null when the declaring schema's text was never stored.
        return (e == null) ? null : schemaTexts.get(e.getSecond());
    }

    /**
     * 座標系変換を検査して保存する。
     * @param type 変換の種類 (affine のみ)
     * @param parameters 変換のパラメタ ({@link CoordinateSystemTransformation#encode()} の形)
     */
    public void registerTransformation(String identifier, String type, String source, String target,
                                       String parameters) throws StorageException {
        checkWritable();
        // Built first, so bad input throws before any row is written.
        CoordinateSystemTransformation trans = createTransformation(identifier, type, source, target, parameters);
        try {
            // Stores the name and parameters as the transformation reports them, so a reload
            // parses the re-encoded form rather than the raw input.
            db.update("INSERT INTO " + TRANSFORMATION_TABLE
                      + " (identifier, type, source, target, parameters) VALUES (?, ?, ?, ?, ?)",
                      identifier, trans.getTransformName(), source, target, trans.encode());
        } catch (DatabaseConnectionException e) {
            throw new StorageException(e);
        }
        // Added to the dictionary only after the row insert succeeds.
        transformations.put(trans);
    }

    private static CoordinateSystemTransformation createTransformation
        (String identifier, String type, String source, String target, String parameters)
        throws StorageException {
        // Only "affine" is accepted. The check is case-sensitive, and a null type is rejected as
        // well.
        if (!"affine".equals(type)) {
            throw new StorageException("unsupported transformation type [" + type + "]");
        }
        // Trims, then splits on runs of whitespace; "1 0 10  0 1 20" gives six values.
        String[] values = parameters.trim().split("\\s+");
        if (values.length != 6) {
            throw new StorageException("affine transformation needs 6 parameters, got [" + parameters + "]");
        }
        double[][] matrix = new double[2][3];
        try {
            for (int i = 0; i < 6; i++) {
                // Fills the 2×3 matrix row by row: i / 3 picks the row and i % 3 the column. The
                // values 1 0 10 0 1 20 give rows [1 0 10] and [0 1 20].
                matrix[i / 3][i % 3] = Double.parseDouble(values[i]);
            }
        } catch (NumberFormatException e) {
            throw new StorageException("invalid affine parameters [" + parameters + "], numbers expected");
        }
        return new AffineCoordinateSystemTransformation(identifier, new CoordinateSystem(source),
                                                        new CoordinateSystem(target), matrix);
    }

    /**
     * @return 登録されている座標系変換
     */
    public CoordinateSystemTransformationDictionary getTransformationDictionary() {
        return transformations;
    }

    /**
     * 地物を一つのトランザクションで格納する。どれか一つでも失敗すれば何も格納しない。
     * @param features 地物の要素
     * @return 格納した件数
     */
    public int insert(List<Element> features) throws StorageException {
        checkWritable();
        try {
            // With autocommit off, every INSERT below belongs to one transaction that either
            // commit or rollback ends. The finally block turns autocommit back on in every case.
            db.getConnection().setAutoCommit(false);
            for (Element feature : features) {
                ElementName name = new ElementName(feature.getNamespaceURI(), feature.getLocalName());
                // An unregistered element aborts the whole batch and rolls back rows already
                // inserted for earlier features.
                if (!elements.containsKey(name)) {
                    throw new StorageException("unknown feature type [" + name + "]");
                }
                // Built from the element's registered type; its columns decide which table columns
                // this row fills.
                TypedInstance instance = SequenceTypeDefinition.createElementInstance
                    (getTypeDefinition(elements.get(name).getFirst()), feature, name, null, this);

                List<String> names = new ArrayList<String>();
                List<String> placeholders = new ArrayList<String>();
                List<Object> values = new ArrayList<Object>();
                // Names, placeholders and values stay index-aligned. Columns c_name and c_geom
                // give INSERT INTO f3_road (c_name, c_geom) VALUES (?, ST_GeomFromText(?)), so WKT
                // text becomes a geometry.
                for (TableColumn column : instance.getColumns()) {
                    names.add(column.getDefinition().getColumnName());
                    placeholders.add(column.getDefinition().getSQLDataType().getSQLStorePlaceholder());
                    values.add(toSQLValue(column));
                }
                db.update("INSERT INTO " + getTableName(name) + " (" + String.join(", ", names)
                          + ") VALUES (" + String.join(", ", placeholders) + ")", values.toArray());
            }
            db.getConnection().commit();
            // Each feature inserts exactly one row, so the list size is the row count.
            return features.size();
        } catch (SQLException | DatabaseConnectionException | TypeException e) {
            rollback();
            throw new StorageException(e);
        } catch (StorageException e) {
            rollback();
            throw e;
        } finally {
            try {
                // Restored even after a failure, so later single statements commit on their own
                // again.
                db.getConnection().setAutoCommit(true);
            } catch (SQLException e) {
                LogWriter.qwrite("ERROR", e.getMessage());
            }
        }
    }

    private void rollback() {
        try {
            db.getConnection().rollback();
        } catch (SQLException e) {
            LogWriter.qwrite("ERROR", e.getMessage());
        }
    }

    /**
     * Converts a column's text into the Java value bound for its SQL type. Text and geometry
     * values pass through unchanged.
     */
    private static Object toSQLValue(TableColumn column) throws StorageException {
        String value = column.getValue();
        // A null value binds SQL NULL whatever the column type.
        if (value == null) {
            return null;
        }
        try {
            switch (column.getDefinition().getSQLDataType()) {
            case INTEGER:
                // Surrounding whitespace is trimmed first, so " 42 " becomes 42L.
                return Long.valueOf(value.trim());
            case DOUBLE:
                return Double.valueOf(value.trim());
            case TIMESTAMP:
                // UTC の日時として格納し、DatabaseCalendarConfig の暦で読み出す
                return LocalDateTime.ofInstant(new ISO8601DateFormat().parse(value).toInstant(), ZoneOffset.UTC);
            default:
                return value;
            }
        } catch (NumberFormatException | ParseException e) {
            throw new StorageException("invalid value [" + value + "] for "
                                       + column.getDefinition().getSQLDataType() + " column ["
                                       + column.getDefinition().getColumnName() + "]");
        }
    }

    /**
     * @param elementName 最上位要素
     * @return その表のすべての行
     */
    public List<TypedInstance> query(ElementName elementName) throws StorageException {
        Pair<TypeName, Long> e = elements.get(elementName);
        if (e == null) {
            throw new StorageException("unknown feature type [" + elementName + "]");
        }
        TypeDefinition type = getTypeDefinition(e.getFirst());
        List<String> selectList = new ArrayList<String>();
        // _id_ comes first, at position 1, ahead of the type's columns. Geometry columns are
        // selected through ST_AsText, so they are read back as WKT.
        selectList.add("_id_");
        for (TableColumnDefinition def : getColumnDefinitions(type)) {
            selectList.add(def.getSQLDataType().getSQLRetrieveColumnString(def.getColumnName()));
        }
        List<TypedInstance> ret = new ArrayList<TypedInstance>();
        // Rows come back in _id_ order. Leaving the try closes the result and with it the
        // statement.
        try (DatabaseConnection.QueryResult r =
                 db.query(selectList, "FROM " + getTableName(elementName) + " ORDER BY _id_")) {
            while (r.next()) {
                // Each row is handed to TypedInstance together with this manager, which reads it
                // against the type's columns.
                ret.add(new TypedInstance(type, r, this));
            }
        } catch (DatabaseConnectionException | TypeException ex) {
            throw new StorageException(ex);
        }
        return ret;
    }
}
