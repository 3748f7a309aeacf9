package tellevia.sql;

/**
 * PostgreSQL (PostGIS) 用の {@link DatabaseConnection} を作る。
 */
public class PostgreSQLDatabaseConnectionFactory extends DatabaseConnectionFactory {
    public PostgreSQLDatabaseConnectionFactory() {
        super("org.postgresql.Driver", "jdbc:postgresql", false);
    }
}
