package tellevia.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 雑多なユーティリティ。
 */
public class Itk {
    private Itk() {}

    /**
     * @return 現在時刻の文字列 (yyyy-MM-dd HH:mm:ss)
     */
    public static String getCurrentTimeStr() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
