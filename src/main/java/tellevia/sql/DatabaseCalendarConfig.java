/*
 * Exposes one shared Gregorian calendar in a UTC zone with zero offset; the private constructor
 * leaves the static getter as the only way in.
 */
package tellevia.sql;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

/**
 * <p>Title: DatabaseCalendarConfig</p>
 * <p>Description: timezoneの設定を行う</p>
 */
public class DatabaseCalendarConfig {
	private static Calendar cal = new GregorianCalendar(new SimpleTimeZone(0, "UTC"));

	private DatabaseCalendarConfig() {}

	public static Calendar getCalendar() {return cal;}
}
