package tellevia.sql;

import java.util.Date;

/**
 * カラムの SQL 型。PostgreSQL (PostGIS) と MySQL (MariaDB) の型名を持つ。
 */
public enum SQLDataType {
    STRING(String.class, "TEXT", "TEXT"),
    INTEGER(Long.class, "BIGINT", "BIGINT"),
    DOUBLE(Double.class, "DOUBLE PRECISION", "DOUBLE PRECISION"),
    TIMESTAMP(Date.class, "TIMESTAMP(3)", "DATETIME(3)"),
    /** WKT の文字列として読み書きするジオメトリ */
    GEOMETRY(String.class, "geometry", "GEOMETRY");

    private Class<?> javaClass;
    private String postgresName;
    private String mysqlName;

    private SQLDataType(Class<?> javaClass, String postgresName, String mysqlName) {
        this.javaClass = javaClass;
        this.postgresName = postgresName;
        this.mysqlName = mysqlName;
    }

    /**
     * @return 値を表す Java のクラス
     */
    public Class<?> getJavaClass() {
        return javaClass;
    }

    /**
     * @param mysql MySQL の場合 true
     * @return CREATE TABLE に書く型名
     */
    public String getSQLTypeName(boolean mysql) {
        return mysql ? mysqlName : postgresName;
    }

    /**
     * @param columnName カラム名
     * @return SELECT の選択リストに書く式
     */
    public String getSQLRetrieveColumnString(String columnName) {
        return (this == GEOMETRY) ? "ST_AsText(" + columnName + ")" : columnName;
    }

    /**
     * @return INSERT の VALUES に書く式
     */
    public String getSQLStorePlaceholder() {
        return (this == GEOMETRY) ? "ST_GeomFromText(?)" : "?";
    }
}
