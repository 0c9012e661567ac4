/*
 * Static helpers that map dates to locale-dependent calendar weeks and back: start and end days of
 * a year or week, week numbers, runs of consecutive weeks, and the earliest or latest entry of a
 * CalendarWeek collection. Week boundaries are found by stepping a Calendar one day at a time
 * until it reaches the locale's first or last day of week. Each Calendar is created from the given
 * Locale and the default time zone, so the locale's week rules decide every result. The range
 * methods walk day by day from one date to another and note where WEEK_OF_YEAR changes.
 */
package net.renvalia.jira.planning.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import net.renvalia.jira.planning.model.CalendarWeek;

public class CalendarUtil {

    public static final SimpleDateFormat DATE_FORMAT_DATECHOOSER = new SimpleDateFormat(
            "yyyy-MM-dd");
    public static final SimpleDateFormat DATE_FORMAT_BOARD_HEADER = new SimpleDateFormat(
            "dd.MM.yyyy");

    /**
     * Clearing the calendar after reading the year drops the time of day, so the result is
     * midnight at the start of December 31, not the end of that day.
     */
    public static Date getEndDayForYear(Locale locale,
            Date aDayInYear) {
        Calendar calendar = Calendar.getInstance(locale);
        calendar.setTime(aDayInYear);
        int year = calendar.get(Calendar.YEAR);
        calendar.clear();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, Calendar.DECEMBER);
        calendar.set(Calendar.DAY_OF_MONTH, 31);
        return calendar.getTime();
    }

    public static int getCalendarWeek(Locale locale, Date aWeekInYear) {
        Calendar calendar = Calendar.getInstance(locale);
        calendar.setTime(aWeekInYear);
        return calendar.get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * Only YEAR is set after clear(), so every other field keeps its default and the result is
     * January 1 at midnight.
     */
    public static Date getStartDayForYear(Locale locale, Date aDayInYear) {
        Calendar calendar = Calendar.getInstance(locale);
        calendar.setTime(aDayInYear);
        int year = calendar.get(Calendar.YEAR);
        calendar.clear();
        calendar.set(Calendar.YEAR, year);
        return calendar.getTime();
    }

    public static Date getStartDayForWeek(Locale locale, Date week) {
        return getStartDayCalendarForWeek(locale, week).getTime();
    }

    public static Calendar getStartDayCalendarForWeek(Locale locale, Calendar week) {
        return getStartDayCalendarForWeek(locale, week.getTime());
    }

    /**
     * Only the year and day of year are copied into a cleared calendar, so any time of day is
     * dropped. The loop then steps back one day until the locale's first day of week; a date
     * already on that day is returned unchanged. Example: in a Monday-first locale, a Thursday
     * steps back three times to Monday, midnight.
     */
    public static Calendar getStartDayCalendarForWeek(Locale locale, Date week) {
        Calendar weekCal = Calendar.getInstance(locale);
        weekCal.setTime(week);
        Calendar calendar = Calendar.getInstance(locale);
        calendar.clear();
        calendar.set(Calendar.YEAR, weekCal.get(Calendar.YEAR));
        calendar.set(Calendar.DAY_OF_YEAR, weekCal.get(Calendar.DAY_OF_YEAR));
        Calendar start = (Calendar) calendar.clone();
        while (start.get(Calendar.DAY_OF_WEEK) != start.getFirstDayOfWeek())
            start.add(Calendar.DAY_OF_WEEK, -1);
        return start;
    }

    public static Date getEndDayForWeek(Locale locale, Date week) {
        return getEndDayCalendarForWeek(locale, week).getTime();
    }

    public static Calendar getEndDayCalendarForWeek(Locale locale, Date week) {
        Calendar calendar = Calendar.getInstance(locale);
        calendar.setTime(week);
        return getEndDayCalendarForWeek(locale, calendar);
    }

    /**
     * When the input already falls on the last day of week, that same instance is returned;
     * otherwise a clone is advanced day by day. The time of day is kept. Example: in a
     * Sunday-first locale, a Wednesday advances three days to Saturday.
     */
    public static Calendar getEndDayCalendarForWeek(Locale locale, Calendar week) {
        if (week.get(Calendar.DAY_OF_WEEK) == getLastDayOfWeek(locale))
            return week;
        Calendar end = (Calendar) week.clone();
        end.add(Calendar.DAY_OF_WEEK, 1);
        while (end.get(Calendar.DAY_OF_WEEK) != getLastDayOfWeek(locale))
            end.add(Calendar.DAY_OF_WEEK, 1);
        return end;
    }

    /**
     * Sunday-first locales end on Saturday and Monday-first locales end on Sunday. Any other first
     * day throws a RuntimeException, which propagates through every end-of-week method.
     */
    public static int getLastDayOfWeek(Locale locale) {
        Calendar cal = Calendar.getInstance(locale);
        if (cal.getFirstDayOfWeek() == Calendar.SUNDAY)
            return Calendar.SATURDAY;
        if (cal.getFirstDayOfWeek() == Calendar.MONDAY)
            return Calendar.SUNDAY;
        throw new RuntimeException("The locale " + locale
                + " has a start day other than sunday or monday");
    }

    public static Date getCalendarWeekOfYear(Locale locale, int year, int calendarWeek) {
        return getCalendarWeek(locale, year, calendarWeek).getTime();
    }

    /**
     * The result is midnight of a day in that week. No day of week is set, so Calendar resolves
     * the day from the year and week number.
     */
    public static Calendar getCalendarWeek(Locale locale, int year, int calendarWeek) {
        Calendar cal = Calendar.getInstance(locale);
        cal.clear();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.WEEK_OF_YEAR, calendarWeek);
        return cal;
    }

    /**
     * getWeekYear is used instead of YEAR so that days at a year boundary that belong to a week of
     * the neighbouring year get that week's year. Setting that year and the week number then lands
     * inside the current week.
     */
    public static Date getCurrentCalendarWeek(Locale locale) {
        Calendar cal = Calendar.getInstance(locale);
        int year = cal.getWeekYear();
        int week = cal.get(Calendar.WEEK_OF_YEAR);
        cal.clear();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.WEEK_OF_YEAR, week);
        return cal.getTime();
    }

    public static int getCurrentCalendarYear(Locale locale) {
        Calendar cal = Calendar.getInstance(locale);
        return cal.get(Calendar.YEAR);
    }

    /**
     * The sequence begins at the first day of the current week.
     */
    public static Calendar[] getTheNextCalendarWeeks(Locale locale, int howMany) {
        return getTheNextCalendarWeeks(locale,
                getStartDayCalendarForWeek(locale, getCurrentCalendarWeek(locale)), howMany);
    }

    /**
     * Gets the next weeks starting with the startDate.
     * 
     * @param locale
     *            The locale to use.
     * @param startDate
     *            The date to start
     * @param howMany
     *            How many weeks are wanted.
     * @return An array with Calendar elements set. This array has <code>howMany</code> elements.
     */
    public static Calendar[] getTheNextCalendarWeeks(Locale locale, Calendar startDate, int howMany) {
        // The start is moved to the first day of its week at midnight. Each entry is a clone, and
        // adding one WEEK_OF_YEAR moves seven days. A howMany of zero gives an empty array; a
        // negative value throws NegativeArraySizeException.
        Calendar currentWeek = getStartDayCalendarForWeek(locale, startDate);

        Calendar[] period = new Calendar[howMany];
        for (int i = 0; i < howMany; i++) {
            period[i] = (Calendar) currentWeek.clone();
            currentWeek.add(Calendar.WEEK_OF_YEAR, 1);
        }
        return period;
    }

    /**
     * The first element seeds the result, so an empty collection throws NoSuchElementException.
     * Only strictly earlier weeks replace it. The returned Calendar is a new instance, not one
     * held by an element.
     */
    public static Calendar getFirstCalendarWeekCalendar(Locale locale,
            Collection<CalendarWeek> weekList) {
        Calendar cal = Calendar.getInstance(locale);
        cal.setTime(weekList.iterator().next().getCalendarWeek().getTime());
        for (Iterator<CalendarWeek> iterator = weekList.iterator(); iterator.hasNext();) {
            CalendarWeek calendarWeek = iterator.next();
            Calendar currentWeekCalendar = calendarWeek.getCalendarWeek();
            if (currentWeekCalendar.before(cal)) {
                cal.setTime(currentWeekCalendar.getTime());
            }
        }
        return cal;
    }

    public static Date getFirstCalendarWeek(Locale locale, Collection<CalendarWeek> weekList) {
        return getFirstCalendarWeekCalendar(locale, weekList).getTime();
    }

    /**
     * Only the first element whose week time equals weekToRemove to the millisecond is removed;
     * later duplicates stay.
     */
    public static void removeCalendarWeek(Collection<CalendarWeek> weekList, Date weekToRemove) {
        for (Iterator<CalendarWeek> iterator = weekList.iterator(); iterator.hasNext();) {
            CalendarWeek calendarWeek = iterator.next();
            if (weekToRemove.equals(calendarWeek.getCalendarWeek().getTime())) {
                iterator.remove();
                break;
            }
        }
    }

    /**
     * Mirrors getFirstCalendarWeekCalendar but keeps the latest week, and also throws on an empty
     * collection.
     */
    public static Date getLastCalendarWeek(Locale locale, Collection<CalendarWeek> weekList) {
        Calendar cal = Calendar.getInstance(locale);
        cal.setTime(weekList.iterator().next().getCalendarWeek().getTime());
        for (Iterator<CalendarWeek> iterator = weekList.iterator(); iterator.hasNext();) {
            CalendarWeek calendarWeek = iterator.next();
            Calendar currentWeekCalendar = calendarWeek.getCalendarWeek();
            if (currentWeekCalendar.after(cal)) {
                cal.setTime(currentWeekCalendar.getTime());
            }
        }
        return cal.getTime();
    }

    /**
     * Saturday and Sunday are treated as non-working days in every locale, and no holidays are
     * considered.
     */
    public static boolean isWorkDay(Calendar cal) {
        if ((cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
                || (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY))
            return false;
        return true;
    }

    /**
     * Days are walked from from to to inclusive, and the count goes up each time WEEK_OF_YEAR
     * changes. Example: in a Monday-first locale, Friday to the next Tuesday passes Friday,
     * Saturday, Sunday, then Monday starts a new week, giving 2. When from is after to, the loop
     * never runs and the result is 1.
     */
    public static int getCalendarWeekCount(Locale locale, Date from, Date to) {
        Calendar fromCal = Calendar.getInstance(locale);
        fromCal.setTime(from);
        Calendar toCal = Calendar.getInstance(locale);
        toCal.setTime(to);

        int weekCount = 1;
        int currentWeek = getCalendarWeek(locale, from);
        while (!fromCal.after(toCal)) {
            if (fromCal.get(Calendar.WEEK_OF_YEAR) != currentWeek) {
                weekCount++;
                currentWeek = fromCal.get(Calendar.WEEK_OF_YEAR);
            }
            fromCal.add(Calendar.DAY_OF_YEAR, 1);
        }
        return weekCount;
    }

    public static int getYearForCalendarWeek(Locale locale, Calendar week) {
        return week.getWeekYear();
    }

    /**
     * Uses the same walk as getCalendarWeekCount, but records a Calendar where each week starts.
     * The first entry is from itself, with its time of day. Each later entry is the first day
     * reached in a new week, at from's time of day. Example: in a Monday-first locale, a Thursday
     * to the next Wednesday gives two entries, that Thursday and the Monday.
     */
    public static Calendar[] getWeeklyCalendarArray(Locale locale, Date from, Date to) {
        Calendar fromCal = Calendar.getInstance(locale);
        fromCal.setTime(from);
        Calendar toCal = Calendar.getInstance(locale);
        toCal.setTime(to);

        int currentWeek = getCalendarWeek(locale, from);
        Collection<Calendar> calendarList = new ArrayList<Calendar>();
        calendarList.add((Calendar) fromCal.clone());
        while (!fromCal.after(toCal)) {
            if (fromCal.get(Calendar.WEEK_OF_YEAR) != currentWeek) {
                calendarList.add((Calendar) fromCal.clone());
                currentWeek = fromCal.get(Calendar.WEEK_OF_YEAR);
            }
            fromCal.add(Calendar.DAY_OF_YEAR, 1);
        }
        return calendarList.toArray(new Calendar[calendarList.size()]);
    }

    /**
     * Returns seven consecutive days, starting from the day Calendar resolves for the given year
     * and week number.
     */
    public static Calendar[] getWeeklyCalendarArray(Locale locale, int year, int week) {
        Calendar fromCal = Calendar.getInstance(locale);
        fromCal.clear();
        fromCal.set(Calendar.YEAR, year);
        fromCal.set(Calendar.WEEK_OF_YEAR, week);

        Collection<Calendar> calendarList = new ArrayList<Calendar>();
        for (int i = 0; i < 7; i++) {
            calendarList.add((Calendar) fromCal.clone());
            fromCal.add(Calendar.DAY_OF_WEEK, 1);
        }
        return calendarList.toArray(new Calendar[calendarList.size()]);
    }

    /**
     * Unlike the year/week overload, the seven days always start on the locale's first day of
     * week, at midnight.
     */
    public static Calendar[] getWeeklyCalendarArray(Locale locale, Calendar week) {
        Calendar fromCal = getStartDayCalendarForWeek(locale, week);

        Collection<Calendar> calendarList = new ArrayList<Calendar>();
        for (int i = 0; i < 7; i++) {
            calendarList.add((Calendar) fromCal.clone());
            fromCal.add(Calendar.DAY_OF_WEEK, 1);
        }
        return calendarList.toArray(new Calendar[calendarList.size()]);
    }

    /**
     * Returns midnight of the first day of the given week.
     */
    public static Calendar getFrom(Locale locale, int year, int week) {
        Calendar cal = Calendar.getInstance(locale);
        cal.clear();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.WEEK_OF_YEAR, week);
        return getStartDayCalendarForWeek(locale, cal.getTime());
    }

    /**
     * The Date overload builds a fresh Calendar, so the input is never returned as-is. The result
     * is the locale's last day of the given week.
     */
    public static Calendar getTo(Locale locale, int year, int week) {
        Calendar cal = Calendar.getInstance(locale);
        cal.clear();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.WEEK_OF_YEAR, week);
        return getEndDayCalendarForWeek(locale, cal.getTime());
    }
}
