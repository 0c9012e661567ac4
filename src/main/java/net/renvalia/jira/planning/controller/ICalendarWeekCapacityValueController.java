/*
 * Declares the calendar-week side of capacity: CalendarWeek models for a resource list, a
 * WeekSubSection and a WeekValueSection per resource and week with their sums, Integer-keyed week
 * maps, capacity sums over a Calendar period, the default week, and setting capacity for a period
 * or for one week.
 */
package net.renvalia.jira.planning.controller;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import net.renvalia.jira.planning.model.CalendarWeek;
import net.renvalia.jira.planning.model.ResourcePlaningResource;
import net.renvalia.jira.planning.model.WeekSubSection;
import net.renvalia.jira.planning.model.WeekValueSection;

/**
 * Capacity per calendar week, as the capacity board shows it.
 */
public interface ICalendarWeekCapacityValueController
{
  Collection<CalendarWeek> getCalendarWeeksInPeriod(Calendar[] period, Collection<ResourcePlaningResource> resourceList);

  CalendarWeek getCalendarWeekValuesforResources(Locale locale, Calendar week, Collection<ResourcePlaningResource> resourceList);

  WeekSubSection getWeekSubSection(Locale locale, Calendar week, int resourceId);

  WeekSubSection getWeekSubSection(Locale locale, Calendar week, Long resourceId);

  Double getWeekSubSectionSum(Locale locale, Calendar week, int resourceId);

  Double getWeekSubSectionSum(Locale locale, Calendar week, Long resourceId);

  Map<Integer, Double> getWeekValueSectionMap(Locale locale, int resourceId, Calendar week);

  WeekValueSection getWeekValueSection(Locale locale, int resourceId, Calendar week);

  Double getWeekValueSectionSum(Locale locale, int resourceId, Calendar week);

  /**
   * Turns a Date-keyed capacity map into the Integer-keyed form that getWeekValueSectionMap
   * returns, given the week and the locale.
   */
  Map<Integer, Double> convertCapacityMapToDoubleValues(Locale locale, Map<Date, Double> capacityValueMap, Calendar week);

  Double getCapacitySumForUserAndPeriod(Locale locale, int resourceId, Calendar from, Calendar to);

  Double getCapacitySumForUserAndPeriod(Locale locale, Long resourceId, Calendar from, Calendar to);

  int resetCapacityValues();

  /**
   * Returns a Double[], the same type that addCapacitiesForPeriod takes as capacityValues.
   */
  Double[] getDefaultWeeklyCapacity();

  void addCapacitiesForPeriod(Locale locale, Long resourceId, Calendar from, Calendar to, Double[] capacityValues);

  /**
   * Takes a Long id and no author, where ICapacityController.distributeCapacityForWeek takes an
   * author and an int id.
   */
  void distributeCapacityForWeek(Locale locale, Long resourceId, Calendar week, Double capacityValue);
}
