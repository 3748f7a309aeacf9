package tellevia.storage_manager.schema;

/**
 * XML Schema の解析の失敗を表す例外。
 */
public class XMLSchemaParserException extends Exception {
    private static final long serialVersionUID = 0L;

    /**
     * @param message 例外メッセージ
     */
    public XMLSchemaParserException(String message) {
        super(message);
    }

    /**
     * @param cause 原因となった例外。そのメッセージを引き継ぐ
     */
    public XMLSchemaParserException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
