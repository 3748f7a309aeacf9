package tellevia.storage_manager.type_definition;

/**
 * 型に合わない値や、型の処理の失敗を表す例外。
 */
public class TypeException extends Exception {
    private static final long serialVersionUID = 0L;

    /**
     * @param message 例外メッセージ
     */
    public TypeException(String message) {
        super(message);
    }

    /**
     * @param cause 原因となった例外。そのメッセージを引き継ぐ
     */
    public TypeException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
