/*
 * Declares the absence operations for a resource, keyed by day, by calendar week or by a date
 * range. Callers can record a value for a day, read values back as maps keyed by Date, as sums or
 * as counts, check an absence or capacity total against a period, and spread an absence over days.
 * The Active Objects @Transactional annotation on the interface runs its methods in transactions.
 * Most reads take an int resource id, while the validate and distribute methods take a Long, so
 * callers convert between the two widths.
 */
package net.renvalia.jira.planning.controller;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import net.renvalia.jira.planning.model.ao.AbsenceValue;

/**
 * Absence values per resource and day, and the capacity left beside them.
 */
@Transactional
public interface IAbsenceController
{
  /**
   * Takes the day as a Date and the value as a boxed Double, and returns the AbsenceValue entity.
   */
  AbsenceValue add(Locale locale, int resourceId, Date capacityDate, Double capacity);

  Map<Date, Double> getValueMapForUserAndCalendarWeek(Locale locale, int resourceId, Calendar week);

  Map<Date, Double> getCompleteValueMapForUserAndCalendarWeek(Locale locale, int resourceId, Calendar week);

  Map<Date, Double> getValueMapForUserAndPeriod(Locale locale, int resourceId, Date from, Date to);

  Map<Date, Double> getCompleteValueMapForUserAndPeriod(Locale locale, int resourceId, Date from, Date to);

  Double getCompleteValueSumForUserAndPeriod(Locale locale, int resourceId, Date from, Date to);

  Map<Date, Double> getRestCapacityMapForUserAndPeriod(Locale locale, int resourceId, Date from, Date to);

  /**
   * Together with the next method, this looks up one day by resource, year and day-of-year number
   * without a Locale: this one gives the bare Double, the next the AbsenceValue entity.
   */
  Double getAbsenceValueForResourceAndDayOfYear(int resourceId, int year, int day);

  AbsenceValue getAbsenceForResourceAndDayOfYear(int resourceId, int year, int day);

  Double getRestCapacityForResourceAndDayOfYear(Locale locale, int resourceId, int year, int day);

  int getRestCapacityCountForUserAndCalendarWeek(Locale locale, int resourceId, Calendar week);

  Double getAvailableValueForResourceAndDayOfYear(Locale locale, int resourceId, int year, int day);

  int getRestCapacityCountForUserAndPeriod(Locale locale, int resourceId, Date from, Date to);

  /**
   * Overloaded with the next method: one is bounded by two Dates, the other by a Calendar week,
   * and both answer the days as a Calendar array.
   */
  Calendar[] getDaysWithAvailibility(Locale locale, int resourceId, Date from, Date to);

  Calendar[] getDaysWithAvailibility(Locale locale, int resourceId, Calendar week);

  Double getAvailabilitySumForUserAndCalendarWeek(Locale locale, int resourceId, Calendar week);

  Double getAbsenceSumForUserAndCalendarWeek(Locale locale, int resourceId, Calendar week);

  Double getRestCapacitySumForUserAndPeriod(Locale locale, int resourceId, Date from, Date to);

  Map<Date, Double> getRestCapacityMapForUserAndCalendarWeek(Locale locale, int resourceId, Calendar week);

  /**
   * Returns an int from resetting every stored absence value.
   */
  int resetAllAbsenceValues();

  /**
   * Both validate methods take the resource id as a Long and answer with a boxed Boolean rather
   * than a primitive.
   */
  Boolean validateAbsenceSumOnAvailableDays(Locale locale, Long resourceId, Date from, Date to, Double absenceValue);

  Boolean validateCapacitySumOnPlannedAbsence(Locale locale, Long resourceId, Date from, Date to, Double capacityValue);

  /**
   * Takes an author name along with the values and returns nothing, so a caller sees the spread
   * only by reading the days back.
   */
  void distributeAbsenceEqualOnAvailableDays(String author, Locale locale, Long resourceId, Date from, Date to, Double absenceValue);

  void distributeAbsenceForWeek(String author, Locale locale, int resourceId, Calendar week, Double absenceValue);

  AbsenceValue getAbsenceById(int id);

  int getAbsenceCountForResource(int resourceId);

  int getAbsenceCountForResourceAndCalendarWeek(Locale locale, int resourceId, Calendar week);

  int getAbsenceCountForResourceAndDay(int resourceId, int year, int day);

  Map<Date, Double> getCompleteRestValueMapForUserAndPeriod(Locale locale, int resourceId, Date from, Date to);

  Calendar[] getWeeksWithCapacity(Locale locale, int resourceId, Date from, Date to);

  Calendar[] getWeeksWithAvailability(Locale locale, int resourceId, Date from, Date to);

  Calendar[] getDaysWithCapacity(Locale locale, int resourceId, Date from, Date to);

  AbsenceValue getAbsenceByResourceAndDate(int resourceId, Date date);
}
