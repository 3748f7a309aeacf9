package tellevia.sql;

/**
 * バックエンドごとの {@link DatabaseConnection} を作る。
 */
public class DatabaseConnectionFactory {
    private String driverClass;
    private String urlScheme;
    private boolean mysql;

    /**
     * @param driverClass JDBC ドライバのクラス名
     * @param urlScheme JDBC URL の先頭
     * @param mysql MySQL の SQL 方言を使う場合 true
     */
    protected DatabaseConnectionFactory(String driverClass, String urlScheme, boolean mysql) {
        this.driverClass = driverClass;
        this.urlScheme = urlScheme;
        this.mysql = mysql;
    }

    /**
     * JDBC ドライバのクラスを読み込む。
     * @throws DatabaseConnectionException.ClassLoadFailedDatabaseConnectionException 読み込めない場合
     */
    public void loadClass() throws DatabaseConnectionException {
        try {
            Class.forName(driverClass);
        } catch (ClassNotFoundException e) {
            throw new DatabaseConnectionException.ClassLoadFailedDatabaseConnectionException(driverClass);
        }
    }

    /**
     * @return 未接続の {@link DatabaseConnection}
     */
    public DatabaseConnection create() throws DatabaseConnectionException {
        loadClass();
        return new DatabaseConnection(urlScheme, mysql);
    }
}
