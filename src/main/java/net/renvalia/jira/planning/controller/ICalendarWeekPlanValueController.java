/*
 * Declares the assignment-plan operations behind a week-by-week board. It builds CalendarWeek
 * objects for a span of weeks, filtered by project and resource lists. It gives each project's
 * WeekSubSection and WeekValueSection within a week, and sums per resource, per project and per
 * week. It also spreads a plan value over a period and counts the weeks or days that have capacity
 * or availability. Section lookups use int project mapping and resource ids, while the period and
 * sum methods take Long ids and Calendar bounds.
 */
package net.renvalia.jira.planning.controller;

import java.util.Calendar;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import net.renvalia.jira.planning.model.CalendarWeek;
import net.renvalia.jira.planning.model.ResourcePlaningProject;
import net.renvalia.jira.planning.model.ResourcePlaningResource;
import net.renvalia.jira.planning.model.WeekSubSection;
import net.renvalia.jira.planning.model.WeekValueSection;

/**
 * Assignments per calendar week, as the assignment board shows them.
 */
public interface ICalendarWeekPlanValueController
{
  Collection<String> getAllUser();

  Collection<CalendarWeek> getCalendarWeeksforPeriod(Calendar[] period);

  Collection<CalendarWeek> getCalendarWeeksforProjectListInPeriod(Calendar[] period, Collection<ResourcePlaningProject> projectList, Collection<ResourcePlaningResource> resourceList);

  CalendarWeek getCalendarWeekValuesforProjects(Locale locale, Calendar week, Collection<ResourcePlaningProject> projectList, Collection<ResourcePlaningResource> resourceList);

  WeekSubSection getWeekSubSection(Locale locale, Calendar week, int projectId, Collection<ResourcePlaningResource> resourceList);

  Map<Integer, Double> getWeekValueSectionMap(Locale locale, int projectId, Calendar week, Collection<ResourcePlaningResource> resourceList);

  /**
   * Overloaded with the next method, differing only in whether the resource id is a Long or an
   * int.
   */
  Double getEffectiveAssignmentLevelForUserAndCalendarWeek(Locale locale, Long resourceId, Calendar week);

  Double getEffectiveAssignmentLevelForUserAndCalendarWeek(Locale locale, int resourceId, Calendar week);

  WeekValueSection getWeekValueSection(Locale locale, int projectMappingId, int resourceId, Calendar week);

  Double getWeekValueSectionSum(Locale locale, int projectMappingId, int resourceId, Calendar week);

  /**
   * Returns an int from resetting the plan values.
   */
  int resetPlanValues();

  Double getRestCapacitySumForUserAndProjectAndPeriod(Locale locale, Long projectId, Long resourceId, Calendar from, Calendar to);

  Double getRestCapacitySumForUserAndCalendarWeek(Locale locale, int projectMappingId, int resourceId, Calendar week);

  /**
   * This method and the next spread a Double plan value over a Calendar range from from to to,
   * either fixed or even, and return nothing.
   */
  void distributeFixedAssignmentInFixedPeriod(Locale locale, Long projectId, Long resourceId, Calendar from, Calendar to, Double planValue);

  void distributeEvenAssignmentValueInFixedPeriod(Locale locale, Long projectId, Long resourceId, Calendar from, Calendar to, Double planValue);

  Double getCapacitySumForUserAndPeriod(Locale locale, Long resourceId, Calendar from, Calendar to);

  Double getResourceSumForCalendarWeek(Locale locale, Long resourceId, Calendar week);

  Double getResourceRestSum(Locale locale, Long resourceId, Calendar week);

  Double getProjectSumForCalendarWeek(Locale locale, Long projectId, Calendar week);

  Double getPlanValue(Locale locale, Long projectId, Long resourceId, Calendar week);

  /**
   * The four count methods return an int for a resource between two Calendar bounds: weeks with
   * capacity, weeks with availability, days with capacity and days with availability.
   */
  int getCalendarWeeksWithCapacity(Locale locale, Long resourceId, Calendar from, Calendar to);

  int getCalendarWeeksWithAvailability(Locale locale, Long resourceId, Calendar from, Calendar to);

  int getDaysWithCapacity(Locale locale, Long resourceId, Calendar from, Calendar to);

  int getDaysWithAvailability(Locale locale, Long resourceId, Calendar from, Calendar to);
}
