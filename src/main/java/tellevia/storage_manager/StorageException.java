package tellevia.storage_manager;

/**
 * 格納域の操作に失敗したことを表す例外。
 */
public class StorageException extends Exception {
    private static final long serialVersionUID = 0L;

    /**
     * @param message 例外メッセージ
     */
    public StorageException(String message) {
        super(message);
    }

    /**
     * @param cause 原因となった例外。そのメッセージを引き継ぐ
     */
    public StorageException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
