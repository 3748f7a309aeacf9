package tellevia.sql;

/**
 * MySQL (MariaDB) 用の {@link DatabaseConnection} を作る。
 */
public class MySQLDatabaseConnectionFactory extends DatabaseConnectionFactory {
    public MySQLDatabaseConnectionFactory() {
        super("org.mariadb.jdbc.Driver", "jdbc:mariadb", true);
    }
}
