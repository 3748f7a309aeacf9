package tellevia.sql;

import java.sql.Types;
import java.util.Date;

/**
 * カラムの SQL 型。PostgreSQL (PostGIS) と MySQL (MariaDB) の型名を持つ。
 */
public enum SQLDataType {
    STRING(String.class, Types.VARCHAR, "TEXT", "TEXT"),
    INTEGER(Long.class, Types.BIGINT, "BIGINT", "BIGINT"),
    DOUBLE(Double.class, Types.DOUBLE, "DOUBLE PRECISION", "DOUBLE PRECISION"),
    TIMESTAMP(Date.class, Types.TIMESTAMP, "TIMESTAMP(3)", "DATETIME(3)"),
    /** WKT の文字列として読み書きするジオメトリ */
    GEOMETRY(String.class, Types.VARCHAR, "geometry", "GEOMETRY");

    private Class<?> javaClass;
    private int jdbcType;
    private String postgresName;
    private String mysqlName;

    private SQLDataType(Class<?> javaClass, int jdbcType, String postgresName, String mysqlName) {
        this.javaClass = javaClass;
        this.jdbcType = jdbcType;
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
     * @return NULL を渡すときの java.sql.Types の値
     */
    public int getJDBCType() {
        return jdbcType;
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
