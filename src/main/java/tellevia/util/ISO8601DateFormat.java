package tellevia.util;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * ISO 8601 (xsd:dateTime) 形式の日時の書式化と解析。書き出しは常に UTC ("Z") で行う。
 */
public class ISO8601DateFormat {
    /**
     * @param date 日時。null の場合は空文字列を返す
     * @return 例 "2024-05-01T08:30:00Z"
     */
    public String format(Date date) {
        if (date == null) {
            return "";
        }
        return DateTimeFormatter.ISO_INSTANT.format(date.toInstant());
    }

    /**
     * 時差の指定がない日時は UTC とみなす。
     * @param text ISO 8601 形式の日時
     * @return 日時
     * @throws ParseException 形式が正しくない場合
     */
    public Date parse(String text) throws ParseException {
        String s = text.trim();
        try {
            return Date.from(OffsetDateTime.parse(s).toInstant());
        } catch (DateTimeParseException e) {
            try {
                return Date.from(LocalDateTime.parse(s).toInstant(ZoneOffset.UTC));
            } catch (DateTimeParseException e2) {
                throw new ParseException("invalid dateTime [" + text + "]");
            }
        }
    }
}
