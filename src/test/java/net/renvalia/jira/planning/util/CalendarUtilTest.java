/*
 * Checks CalendarUtil's week arithmetic with fixed dates: week bounds and seven-day arrays follow
 * the locale's first weekday, a locale whose week starts on Saturday is rejected, and the board
 * header format shows the calendar year. Dates are compared as strings through the date chooser
 * format.
 */
package net.renvalia.jira.planning.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.Test;

public class CalendarUtilTest {

	@Test
	public void weekBoundsFollowTheLocalesFirstDay() {
		// 16 December 2026 is a Wednesday: the German week runs Monday 14 to Sunday 20, the US
		// week Sunday 13 to Saturday 19, and US week 51 of 2026 is that same Sunday-start week.
		Calendar wednesday = new GregorianCalendar(2026, Calendar.DECEMBER, 16);
		assertEquals("2026-12-14", day(CalendarUtil.getStartDayCalendarForWeek(Locale.GERMANY, wednesday)));
		assertEquals("2026-12-20", day(CalendarUtil.getEndDayCalendarForWeek(Locale.GERMANY, wednesday)));
		assertEquals("2026-12-13", day(CalendarUtil.getStartDayCalendarForWeek(Locale.US, wednesday)));
		assertEquals("2026-12-19", day(CalendarUtil.getEndDayCalendarForWeek(Locale.US, wednesday)));
		Calendar[] week = CalendarUtil.getWeeklyCalendarArray(Locale.GERMANY, wednesday);
		assertEquals(7, week.length);
		assertEquals("2026-12-14", day(week[0]));
		assertEquals("2026-12-20", day(week[6]));
		assertEquals("2026-12-13", day(CalendarUtil.getWeeklyCalendarArray(Locale.US, 2026, 51)[0]));
		assertEquals(7, CalendarUtil.getWeeklyCalendarArray(Locale.US, 2026, 51).length);
	}

	@Test(expected = RuntimeException.class)
	public void aWeekStartingOnSaturdayIsRefused() {
		CalendarUtil.getLastDayOfWeek(Locale.forLanguageTag("ar-EG"));
	}

	@Test
	public void boardHeaderShowsTheCalendarYearInWeekOneOfTheNextYear() {
		// 28 December 2026 lies in ISO week 53; 29 December 2025 lay in week 1 of 2026
		assertEquals("29.12.2025", CalendarUtil.DATE_FORMAT_BOARD_HEADER.format(new GregorianCalendar(2025, Calendar.DECEMBER, 29).getTime()));
	}

	private static String day(Calendar calendar) {
		return CalendarUtil.DATE_FORMAT_DATECHOOSER.format(calendar.getTime());
	}
}
