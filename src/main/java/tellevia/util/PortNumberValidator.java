package tellevia.util;

/**
 * TCPポート番号の妥当性を検査する。
 */
public class PortNumberValidator {
    private PortNumberValidator() {}

    /**
     * @param port ポート番号
     * @return 1 以上 65535 以下なら true
     */
    public static boolean check(int port) {
        return port >= 1 && port <= 65535;
    }
}
