/*
 * Declares the stored capacity of a resource: adding a value for a day with its author, reading it
 * by id, by resource and date or by year and day of year, sums, maps and counts per calendar week
 * or period, the default week and its sums, and the days and weeks that hold capacity as Calendar
 * arrays. Its Active Objects @Transactional annotation marks every method for running inside a
 * transaction.
 */
package net.renvalia.jira.planning.controller;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import net.renvalia.jira.planning.model.ao.CapacityValue;

/**
 * Capacity values per resource and day, with the configured default week.
 */
@Transactional
public interface ICapacityController
{
  /**
   * Takes an author, which IAbsenceController.add does not.
   */
  CapacityValue add(String author, Locale locale, int resourceId, Date capacityDate, Double capacity);

  CapacityValue getCapacityById(int id);

  CapacityValue getCapacityByResourceAndDate(int resourceId, Date capacityDate);

  Double getCapacitySumForUserAndCalendarWeek(Locale locale, int resourceId, Calendar week);

  Map<Date, Double> getCompleteValueMapForUserAndCalendarWeek(Locale locale, int resourceId, Calendar week);

  Double getCompleteValueSumForUserAndCalendarWeek(Locale locale, int resourceId, Calendar week);

  Map<Date, Double> getValueMapForUserAndPeriod(Locale locale, int resourceId, Date from, Date to);

  int resetAllCapacityValues();

  Double getCapacitySumForUserAndPeriod(Locale locale, Long resourceId, Date fromDate, Date toDate);

  Double getCapacitySumForUserAndPeriod(Locale locale, int resourceId, Date fromDate, Date toDate);

  /**
   * capacityValues has the type that getDefaultWeeklyCapacity returns, so the default week can be
   * passed in as it is.
   */
  void addCapacitiesForPeriod(String author, Locale locale, Long resourceId, Date from, Date to, Double[] capacityValues);

  Map<Date, Double> getDefaultCapacityMapForPeriod(Locale locale, Date from, Date to);

  Double getDefaultCapacitySumForPeriod(Locale locale, Date from, Date to);

  Double getDefaultCapacitySumForCalendarWeek(Locale locale, Calendar week);

  void distributeCapacityForWeek(String author, Locale locale, int resourceId, Calendar week, Double capacityValue);

  Collection<CapacityValue> createDefaultCapacityWeek(String author, Locale locale, int resourceId, Calendar currentDay);

  Double[] getDefaultWeeklyCapacity();

  int getCapacityCountForResource(int resourceId);

  int getCapacityCountForResourceAndCalendarWeek(Locale locale, int resourceId, Calendar week);

  /**
   * Overloaded: the next form adds a Locale.
   */
  Double getCapacityValueForResourceAndDayOfYear(int resourceId, int year, int day);

  Double getCapacityValueForResourceAndDayOfYear(Locale locale, int resourceId, int year, int day);

  int getCapacityCountForResourceAndDay(int resourceId, int year, int day);

  Calendar[] getWeeksWithCapacity(Locale locale, int resourceId, Date from, Date to);

  /**
   * Overloaded: this form takes a period of Dates, the last one a calendar week.
   */
  Calendar[] getDaysWithCapacity(Locale locale, int resourceId, Date from, Date to);

  Calendar[] getDaysWithDefaultCapacity(Locale locale, int resourceId, Date from, Date to);

  Calendar[] getDaysWithCapacity(Locale locale, int resourceId, Calendar week);
}
