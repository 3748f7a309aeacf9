/*
 * Holds the process-wide choice of database backend, read once from configuration into one shared
 * instance. createInstance must run before instance, which otherwise throws IllegalStateException.
 */
package tellevia.global_switch;

import tellevia.util.PropertyReader;

/**
 * 実装の切り替え。バックエンド DBMS は設定 tellevia.db.backend (postgis または mysql) で選ぶ。
 */
public class ImplementationSwitches {
    private static ImplementationSwitches instance = null;

    private String backend;

    private ImplementationSwitches(String backend) {
        this.backend = backend;
    }

    /**
     * 設定を読んでインスタンスを作る。{@link #instance()} より先に呼ぶこと。
     */
    public static synchronized void createInstance() {
        // Falls back to postgis when the property is absent, and trims the value so " mysql "
        // still matches. Each call replaces any earlier instance.
        instance = new ImplementationSwitches(PropertyReader.getProperty("tellevia.db.backend", "postgis").trim());
    }

    /**
     * @return {@link #createInstance()} で作られたインスタンス
     */
    public static synchronized ImplementationSwitches instance() {
        if (instance == null) {
            throw new IllegalStateException("ImplementationSwitches.createInstance() not called");
        }
        return instance;
    }

    /**
     * The comparison is exact and case-sensitive, so a setting such as "MySQL" makes both checks
     * false.
     */
    public boolean isPostGISBackend() {
        return backend.equals("postgis");
    }

    public boolean isMySQLBackend() {
        return backend.equals("mysql");
    }
}
