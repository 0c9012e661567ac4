/*
 * Declares the calendar-week side of absence: CalendarWeek models for a resource list over an
 * array of Calendars, a WeekSubSection and its sum per resource and week, Integer-keyed week maps,
 * rest capacity and capacity sums, and checking or spreading absence. Periods come as Calendars
 * except in validateAbsenceSumOnAvailableDays, which takes Dates; no method takes an author, and
 * the interface carries no @Transactional.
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

/**
 * Absence per calendar week, as the absence board shows it.
 */
public interface ICalendarWeekAbsenceValueController
{
  Collection<CalendarWeek> getCalendarWeeksInPeriod(Calendar[] period, Collection<ResourcePlaningResource> resourceList);

  CalendarWeek getCalendarWeekValuesforResources(Locale locale, Calendar week, Collection<ResourcePlaningResource> resourceList);

  /**
   * Overloaded on the type of the resource id: int here, Long in the next one.
   */
  WeekSubSection getWeekSubSection(Locale locale, Calendar week, int resourceId);

  WeekSubSection getWeekSubSection(Locale locale, Calendar week, Long resourceId);

  Double getWeekSubSectionSum(Locale locale, Calendar week, int resourceId);

  Map<Integer, Double> getWeekValueSectionMap(Locale locale, int resourceId, Calendar week);

  int resetAbsenceValues();

  Map<Date, Double> getRestCapacityMapForUserAndPeriod(Locale locale, int resourceId, Calendar from, Calendar to);

  Map<Date, Double> getRestCapacityMapForUserAndCalendarWeek(Locale locale, int resourceId, Calendar week);

  Double getRestCapacitySumForUserAndPeriod(Locale locale, Long resourceId, Calendar from, Calendar to);

  Boolean validateAbsenceSumOnAvailableDays(Locale locale, Long resourceId, Date from, Date to, Double absenceValue);

  /**
   * Unlike the IAbsenceController method of the same name, takes Calendars and no author.
   */
  void distributeAbsenceEqualOnAvailableDays(Locale locale, Long resourceId, Calendar from, Calendar to, Double absenceValue);

  void distributeAbsenceOnWeek(Locale locale, Long resourceId, Calendar week, Double absenceValue);

  Double getCapacitySumForUserAndPeriod(Locale locale, Long resourceId, Calendar from, Calendar to);

  Double getCapacitySumForUserAndPeriod(Locale locale, int resourceId, Calendar from, Calendar to);
}
