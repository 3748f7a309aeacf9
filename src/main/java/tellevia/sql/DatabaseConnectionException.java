/*
 * Checked exception for connection and SQL failures. Its subtype records the name of a JDBC driver
 * class that could not be loaded.
 */
package tellevia.sql;

/**
 * DBMS との接続や SQL の実行に失敗したことを表す例外。
 */
public class DatabaseConnectionException extends Exception {
    private static final long serialVersionUID = 0L;

    /**
     * @param message 例外メッセージ
     */
    public DatabaseConnectionException(String message) {
        super(message);
    }

    /**
     * @param cause 原因となった例外。そのメッセージを引き継ぐ
     */
    public DatabaseConnectionException(Throwable cause) {
        // cause must not be null, because its message is read while the arguments to super are
        // built. If the cause has no message, the message is null.
        super(cause.getMessage(), cause);
    }

    /**
     * JDBC ドライバのクラスを読み込めなかったことを表す例外。
     */
    public static class ClassLoadFailedDatabaseConnectionException extends DatabaseConnectionException {
        private static final long serialVersionUID = 0L;
        /**
         * Kept apart from the message so callers can read the class name without parsing text.
         */
        private String failedClassName;

        /**
         * @param failedClassName 読み込めなかったクラス名
         */
        public ClassLoadFailedDatabaseConnectionException(String failedClassName) {
            super("Can't load class: " + failedClassName);
            this.failedClassName = failedClassName;
        }

        public String getFailedClassName() {
            return failedClassName;
        }
    }
}
