/*
 * Wraps a HashMap, which accepts the null key used for the default namespace. A later put for the
 * same prefix replaces the earlier URI.
 */
package tellevia.xml.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 名前空間接頭辞から名前空間 URI への対応。既定の名前空間の接頭辞は null。
 */
public class PrefixMap {
    private Map<String, String> map = new HashMap<String, String>();

    public void put(String prefix, String namespace) {
        map.put(prefix, namespace);
    }

    /**
     * @return 対応する名前空間 URI。宣言されていなければ null
     */
    public String get(String prefix) {
        return map.get(prefix);
    }
}
