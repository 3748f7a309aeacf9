package tellevia.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 設定値の読み出し。クラスパス上の {@link #getDefaultPropertyFile()} を最初の使用時に読み込む。
 * 同じキーの Java システムプロパティがあれば、そちらが優先される。
 */
public class PropertyReader {
    private static Properties properties = null;

    private PropertyReader() {}

    /**
     * @return 設定ファイルのリソース名
     */
    public static String getDefaultPropertyFile() {
        return "tellevia.properties";
    }

    /**
     * 与えられたストリームから設定を読み込み直す。
     * @param in 設定ファイルの内容
     * @throws FatalException ストリームがない、または読めない場合
     */
    public static synchronized void initialize(InputStream in) throws FatalException {
        if (in == null) {
            throw new FatalException("property file [" + getDefaultPropertyFile() + "] not found");
        }
        Properties p = new Properties();
        try (InputStream s = in) {
            p.load(s);
        } catch (IOException e) {
            throw new FatalException(e);
        }
        properties = p;
    }

    private static synchronized Properties getProperties() {
        if (properties == null) {
            try {
                initialize(PropertyReader.class.getClassLoader()
                           .getResourceAsStream(getDefaultPropertyFile()));
            } catch (FatalException e) {
                LogWriter.qwrite("WARN", e.getMessage());
                properties = new Properties();
            }
        }
        return properties;
    }

    /**
     * @param key キー
     * @return 設定値。ない場合は null
     */
    public static String getProperty(String key) {
        return System.getProperty(key, getProperties().getProperty(key));
    }

    /**
     * @param key キー
     * @param defaultValue 設定がない場合の値
     * @return 設定値
     */
    public static String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        return (value == null) ? defaultValue : value;
    }

    /**
     * @param key キー
     * @param defaultValue 設定がない、または整数でない場合の値
     * @return 設定値
     */
    public static int getProperty(String key, int defaultValue) {
        try {
            return Integer.parseInt(getProperty(key, "").trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
