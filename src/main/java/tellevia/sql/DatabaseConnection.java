/*
 * Wraps one JDBC connection. connect builds the URL from the scheme given at construction plus the
 * host and port settings. update, insert and query then run parameterized statements through the
 * shared prepare helper. connect must come first, because every statement method uses the
 * connection field, which starts as null. Each SQLException is rethrown as
 * DatabaseConnectionException, and query results are read by their exact select-list expression
 * rather than by column label.
 */
package tellevia.sql;

import tellevia.util.PropertyReader;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;

/**
 * JDBC による DBMS との接続。接続先のホストとポートは設定 tellevia.db.host, tellevia.db.port で決まる。
 */
public class DatabaseConnection {
    private String urlScheme;
    /**
     * Only reported to callers through isMySQL; no SQL in this class depends on it.
     */
    private boolean mysql;
    /**
     * Stays null until connect succeeds; close skips it while it is null.
     */
    private Connection connection = null;

    /**
     * @param urlScheme JDBC URL の先頭 (例 "jdbc:postgresql")
     * @param mysql MySQL の SQL 方言を使う場合 true
     */
    public DatabaseConnection(String urlScheme, boolean mysql) {
        this.urlScheme = urlScheme;
        this.mysql = mysql;
    }

    /**
     * @return MySQL の SQL 方言を使う場合 true
     */
    public boolean isMySQL() {
        return mysql;
    }

    /**
     * @param databaseName データベース名
     * @param user ユーザ名
     * @param password パスワード
     */
    public void connect(String databaseName, String user, String password)
        throws DatabaseConnectionException {
        String host = PropertyReader.getProperty("tellevia.db.host", "localhost");
        String port = PropertyReader.getProperty("tellevia.db.port", "").trim();
        String url = urlScheme + "://" + host + (port.isEmpty() ? "" : ":" + port) + "/" + databaseName;
        try {
            connection = DriverManager.getConnection(url, user, password);
        } catch (SQLException e) {
            // The message names the URL that was tried, and the SQLException is not attached as
            // the cause.
            throw new DatabaseConnectionException("Can't connect to [" + url + "]: " + e.getMessage());
        }
    }

    /**
     * @return JDBC の接続
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * @param sql 値を ? で受け取る SQL
     * @param params ? に順に渡す値
     * @return 更新した行数
     */
    public int update(String sql, Object... params) throws DatabaseConnectionException {
        // try-with-resources closes the statement once the update count has been read.
        try (PreparedStatement st = prepare(sql, Statement.NO_GENERATED_KEYS, params)) {
            return st.executeUpdate();
        } catch (SQLException e) {
            throw new DatabaseConnectionException(e);
        }
    }

    /**
     * 行を一つ挿入する。
     * @param sql 値を ? で受け取る INSERT 文。表の最初のカラムが自動採番の _id_ であること
     * @param params ? に順に渡す値
     * @return 採番された _id_
     */
    public long insert(String sql, Object... params) throws DatabaseConnectionException {
        try (PreparedStatement st = prepare(sql, Statement.RETURN_GENERATED_KEYS, params)) {
            st.executeUpdate();
            // Reads only the first generated key, which is the new _id_ when that column comes
            // first. Closing the statement at the end of the try also closes this key result set
            // under JDBC rules.
            ResultSet keys = st.getGeneratedKeys();
            keys.next();
            return keys.getLong(1);
        } catch (SQLException e) {
            throw new DatabaseConnectionException(e);
        }
    }

    private PreparedStatement prepare(String sql, int generatedKeys, Object... params) throws SQLException {
        // Parameters are bound 1-based in order, so params[0] fills the first ?. generatedKeys
        // decides whether generated keys can be read afterwards.
        PreparedStatement st = connection.prepareStatement(sql, generatedKeys);
        for (int i = 0; i < params.length; i++) {
            st.setObject(i + 1, params[i]);
        }
        return st;
    }

    /**
     * 選択リストの式ごとに結果を読む問い合わせを実行する。
     * @param selectList 選択リストの式
     * @param rest FROM 以降
     * @param params ? に順に渡す値
     */
    public QueryResult query(List<String> selectList, String rest, Object... params)
        throws DatabaseConnectionException {
        // The expressions are joined exactly as given. For example, [_id_, ST_AsText(c_geom)] with
        // rest "FROM t" gives SELECT _id_, ST_AsText(c_geom) FROM t. The same list goes into
        // QueryResult so that columns can be found by position.
        String sql = "SELECT " + String.join(", ", selectList) + " " + rest;
        try {
            // The statement is not closed here; it stays open until QueryResult.close closes it
            // through the result set, so callers must close the result.
            return new QueryResult(prepare(sql, Statement.NO_GENERATED_KEYS, params).executeQuery(), selectList);
        } catch (SQLException e) {
            throw new DatabaseConnectionException(e);
        }
    }

    public void close() throws DatabaseConnectionException {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            throw new DatabaseConnectionException(e);
        }
    }

    /**
     * 問い合わせの結果。カラムはラベルではなく、選択リストに書いた式で指定する
     * (PostgreSQL は ST_AsText(col) に st_astext というラベルを付けるため、位置で読む)。
     */
    public static class QueryResult implements AutoCloseable {
        private ResultSet resultSet;
        private List<String> selectList;

        QueryResult(ResultSet resultSet, List<String> selectList) {
            this.resultSet = resultSet;
            this.selectList = selectList;
        }

        /**
         * Maps an expression to its 1-based JDBC index by its first match in the select list;
         * ST_AsText(c_geom) at list index 1 gives column 2. An expression that was not selected
         * raises an error instead of reading another column.
         */
        private int position(String column) throws DatabaseConnectionException {
            int i = selectList.indexOf(column);
            if (i < 0) {
                throw new DatabaseConnectionException("column [" + column + "] not selected");
            }
            return i + 1;
        }

        public boolean next() throws DatabaseConnectionException {
            try {
                return resultSet.next();
            } catch (SQLException e) {
                throw new DatabaseConnectionException(e);
            }
        }

        public long getLong(String column) throws DatabaseConnectionException {
            try {
                return resultSet.getLong(position(column));
            } catch (SQLException e) {
                throw new DatabaseConnectionException(e);
            }
        }

        public String getString(String column) throws DatabaseConnectionException {
            try {
                return resultSet.getString(position(column));
            } catch (SQLException e) {
                throw new DatabaseConnectionException(e);
            }
        }

        /**
         * The calendar fixes the time zone used to turn the stored value into a Timestamp.
         */
        public Timestamp getTimestamp(String column, Calendar calendar) throws DatabaseConnectionException {
            try {
                return resultSet.getTimestamp(position(column), calendar);
            } catch (SQLException e) {
                throw new DatabaseConnectionException(e);
            }
        }

        @Override
        public void close() throws DatabaseConnectionException {
            try {
                // Closes the statement that produced the result, which under JDBC rules also
                // closes the result set.
                resultSet.getStatement().close();
            } catch (SQLException e) {
                throw new DatabaseConnectionException(e);
            }
        }
    }
}
