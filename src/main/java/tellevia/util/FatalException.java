package tellevia.util;

/**
 * 設定の誤りなど、処理を続けられない致命的なエラーを表す例外。
 */
public class FatalException extends Exception {
    private static final long serialVersionUID = 0L;

    /**
     * @param message 例外メッセージ
     */
    public FatalException(String message) {
        super(message);
    }

    /**
     * @param cause 原因となった例外
     */
    public FatalException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
