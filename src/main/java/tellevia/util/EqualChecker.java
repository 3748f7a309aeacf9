package tellevia.util;

/**
 * null を許す比較。
 */
public class EqualChecker {
    private EqualChecker() {}

    /**
     * @return 両方 null か、a.equals(b) の場合 true
     */
    public static boolean equals(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
