package tellevia.util;

import java.net.URL;
import java.util.Arrays;
import java.util.List;

/**
 * 標準エラー出力へのログ出力。設定 tellevia.log.level より低いレベルの行は出力しない
 * (既定は INFO なので DEBUG は出ない)。
 */
public class LogWriter {
    private static final List<String> LEVELS = Arrays.asList("DEBUG", "INFO", "WARN", "ERROR", "FATAL");
    private static int threshold = -1;

    private LogWriter() {}

    /**
     * 設定ファイルからログレベルを読み直す。
     * @param config 設定ファイルの位置
     * @throws FatalException 設定ファイルがない場合
     */
    public static synchronized void initialize(URL config) throws FatalException {
        if (config == null) {
            throw new FatalException("log configuration [" + PropertyReader.getDefaultPropertyFile() + "] not found");
        }
        threshold = -1; // 次の出力で設定から読み直す
    }

    /**
     * 引数を連結して一行に出力する。先頭の引数がレベル名 (DEBUG, INFO, WARN, ERROR, FATAL)
     * ならそのレベル、そうでなければ INFO で出力する。
     * @param args レベルとメッセージの断片
     */
    public static synchronized void qwrite(Object... args) {
        int start = 0;
        String level = "INFO";
        if (args.length > 1 && LEVELS.contains(args[0])) {
            level = (String) args[0];
            start = 1;
        }
        if (threshold < 0) {
            threshold = Math.max(0, LEVELS.indexOf(PropertyReader.getProperty("tellevia.log.level", "INFO").toUpperCase()));
        }
        if (LEVELS.indexOf(level) < threshold) {
            return;
        }
        StringBuilder buf = new StringBuilder("[" + level + "] ");
        for (int i = start; i < args.length; i++) {
            buf.append(args[i]);
        }
        System.err.println(buf);
    }
}
