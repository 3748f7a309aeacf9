package tellevia.util;

/**
 * 文字列の解析に失敗したことを表す例外。
 */
public class ParseException extends Exception {
    private static final long serialVersionUID = 0L;

    /**
     * @param message 例外メッセージ
     */
    public ParseException(String message) {
        super(message);
    }
}
