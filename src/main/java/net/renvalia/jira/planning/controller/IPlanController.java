package net.renvalia.jira.planning.controller;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import net.renvalia.jira.planning.model.ao.PlanValue;

/**
 * Plan Controller.
 */
@Transactional
public interface IPlanController
{

  /**
   * Weist die Resource dem Projekt gleichmäßig auf die noch verfügbaren Tage zu.
   *
   * @param author
   * @param locale
   * @param projectId  Jira-Projekt-ID
   * @param resourceId Jira-User-ID
   * @param startDate
   * @param endDate
   * @param workdaysNum
   */
  void distributeAssignmentEqualOnAvailableDays(String author, Locale locale, Long projectId, Long resourceId, Date startDate, Date endDate, Double workdaysNum);

  /**
   * Weist die Resource dem Projekt gleichmäßig auf eine vorgegebene Anzhal Werktage zu.
   *
   * @param author
   * @param locale
   * @param projectId  Jira-Projekt-ID
   * @param resourceId Jira-User-ID
   * @param startDate
   * @param endDate
   * @param workdaysNum
   */
  void distributeEvenAssignmentValueInFixedPeriod(String author, Locale locale, Long projectId, Long resourceId, Date startDate, Date endDate, Double workdaysNum);


  /**
   * Looks up a single plan value by its own id, not by resource, project or date.
   */
  PlanValue getPlanById(int valueId);

  /**
   * Erzeugt einen Planungswert.
   *
   * @param locale
   * @param projectMappingId ist das Projekt
   * @param resourceId       ist die ressourceId.
   * @param date             ist das Datum des Planungswerts.
   * @param sum              ist die Summe der Planungssumme.
   *
   * @return plan value.
   */
  PlanValue add(Locale locale, int projectMappingId, int resourceId, Date date, Double sum);

  /**
   * Counterpart to add. It takes the PlanValue entity itself, so callers first obtain it, for
   * example through getPlanById or getPlanForResourceAndDayOfYear.
   */
  void remove(PlanValue planValue);

  /**
   * removes an incident from a project in a calendar week.
   *
   * @param author
   * @param locale
   * @param projectMappingId
   * @param resourceId
   * @param calendarWeek
   */
  void removeAssignmentsFromDate(String author, Locale locale, int projectMappingId, int resourceId, Date calendarWeek);

  /**
   * Verteilt einen Planwert eines Users für ein Projekt auf den Zeitraum.
   *
   * @param locale
   * @param projectMappingId
   * @param resourceId
   * @param startDate
   * @param endDate
   * @param value
   */
  void spreadPlanValueInPeriod(Locale locale, int projectMappingId, int resourceId, Date startDate, Date endDate, Double value);



  /**
   * Holt den kompletten Planungswert für eine Projekt und Kalenderwoche.
   *
   * @param locale
   * @param projectMappingId ist das Projekt.
   * @param resourceId       ist die Ressource.
   * @param calendarWeek     ist die Kalenderwoche.
   *
   * @return Double-value mit dem Key Date als Tag. Die Where-Clause des AO lässt nur Werte zurück die größer als 0 sind.
   */
  Map<Date, Double> getCompletePlanValueMapForUserInProjectAndCalendarWeek(Locale locale, int projectMappingId, int resourceId, Calendar calendarWeek);

  /**
   * Berechnet den geplanten Wert, im Bezug auf die Arbeitszeit an den einzelnen Tagen für einen User in einer Kalenderwoche.
   * Dabei ist kein Wert für Feiertage oder Samstage/Sonntage enthalten.
   *
   * @param locale
   * @param resourceId
   * @param calendarWeek
   *
   * @return geplante Summe in der Kalenderwoche.
   */
  Double getPlanValueForResourceAndCalendarWeek(Locale locale, int resourceId, Calendar calendarWeek);

  /**
   * Geplante Summe eines Users über alle Projekte im Zeitraum.
   *
   * @param locale
   * @param resourceId
   * @param from
   * @param to
   * @return geplante Summe im Zeitraum.
   */
  Double getPlanValueForUserAndPeriod(Locale locale, int resourceId, Date from, Date to);

  /**
   * Berechnet das effektive Auslastungslevel des Mitarbeiters in der übergebenen Kalenderwoche
   * sum(all Plans)/workingHours -> <br/>
   * Summiert die Plans der Tage auf, Wochenenden und Feiertage werden nicht mit einberechnet.  Es wird auf Montag geschaut was der user gearbeitet hat (historisch).
   * Außerdem mit einem positiven ID Wert. Bei null+0 wird immer mit 1 als DIvisor gearbeitet.
   * Prozentual. Nutzt immer die Worktime des Montags, die Userpreferences.workingHours sind
   * unglücklich.
   *
   * @param locale
   * @param userId
   * @param calendarWeek
   * @return
   */
  Double getEffectiveAssignmentLevelForUserAndCalendarWeek(Locale locale, int userId, Calendar calendarWeek);


  /**
   * Holt alle Pläne für die Projekte in der gegebenen Kalenderwoche für den USer
   *
   * @param locale
   * @param projectMappingId
   * @param resourceId
   * @param date
   *
   * @return
   */
  public Map<Date, PlanValue> getPlanMapForUserAndProjectAndCalendarWeek(Locale locale, int projectMappingId, int resourceId, Calendar date);

  /**
   * Holt den Planungswert für einen Projekt.
   *
   * @param projectMappingId ist der Projekt Master.
   * @param resourceId       ist die Ressource
   *
   * @return Alle Werte des Users auf dem übergebenen Projekt
   */
  PlanValue[] getPlansForUserAndProject(int projectMappingId, int resourceId);


  /**
   * removes all incidents from a user in a project.
   *
   * @param author
   * @param projectMappingId
   * @param resourceId
   */
  void removeAssignmentsForUserAndProject(String author, Locale locale, int projectMappingId, int resourceId);

  /**
   * removes an incidents from a user in a project from a date.
   *
   * @param author
   * @param projectMappingId
   * @param resourceId
   * @param fromDate
   */
  void removeAssignmentsForUserAndProjectFromCalendarWeek(String author, Locale locale, int projectMappingId, int resourceId, Date fromDate);



  /**
   * Addresses a single day by year and day of year, not by Date. It returns the PlanValue entity,
   * while getPlanValueForResourceAndDayOfYear returns a Double and has no project parameter.
   */
  PlanValue getPlanForResourceAndDayOfYear(int projectMappingId, int resourceId, int year, int dayOfYear);


  /**
   * Holt den Planwert einer Ressource für ein Projekt in einer Kalenderwoche.
   *
   * @param projectMappingId
   * @param resourceId
   * @param calendarWeek
   * @return
   */
  Double getPlanValueForUserAndProjectAndCalendarWeek(Locale locale, int projectMappingId, int resourceId, Calendar calendarWeek);

  /**
   * @param projectMappingId
   * @param resourceId
   * @param dateStart
   * @param dateEnd
   * @return
   */
  Double getPlanValueForUserAndProjectAndPeriod(Locale locale, int projectMappingId, int resourceId, Date dateStart, Date dateEnd);

  /**
   * Restkapazität unter Beachtung von Feiertagen etc
   *
   * @param locale
   * @param resourceId
   * @param startOfCalWeek
   * @param endOfCalWeek
   * @return
   */
  Double getRestCapacitySumForUserAndPeriod(Locale locale, int resourceId, Date startOfCalWeek, Date endOfCalWeek);

  /**
   * Restkapazität für die übergebene Kalenderwoche.
   *
   * @param locale
   * @param resourceId
   * @param startOfCalWeek
   * @return
   */
  Double getRestCapacitySumForUserAndCalendarWeek(Locale locale, int resourceId, Calendar startOfCalWeek);

  /**
   * Holt die Restkapazitäten für die verbleibenden Tage der übergebenen Kalenderwoche
   *
   * @param locale
   * @param resourceId
   * @param startOfCalWeek
   * @return DoubleMap with Date->RestCapacity
   */
  Map<Date, Double> getRestCapacityMapForUserAndCalendarWeek(Locale locale, int resourceId, final Calendar startOfCalWeek);


  /**
   * Removes plan values table-wide, like resetAllCapacityValues, whose documented return is the
   * number of rows deleted. No resource, project or period limits the scope.
   */
  int resetAllPlanValues();

  /**
   * Returns users as strings, while most other methods here identify resources by int id. This
   * variant has no period bound.
   */
  Collection<String> getUserIdsWithPlanValues();

  /**
   * Same string result as getUserIdsWithPlanValues, limited to the given period.
   */
  public Collection<String> getAllUserWithPlanValues(Date startOfPeriod, Date endOfPeriod);

  /**
   * Narrows getAllUserWithPlanValues to one project over the same period bounds.
   */
  public Collection<String> getAllUserWithPlanValuesForProject(int projectId, Date startOfPeriod, Date endOfPeriod);


  /**
   * Returns only a count. getPlansForUserAndProject returns the entities themselves for the same
   * resource and project pair.
   */
  public int getPlanCountForResourceAndProject(int resourceId, int projectId);

  /**
   * Week-level value for a whole project, with no resource parameter.
   */
  Double getPlanValueForProjectAndCalendarWeek(Locale locale, int projectId, Calendar startOfCalWeekCal);

  /**
   * Takes Date bounds. The IPlanPeriodController method of the same name takes Calendar bounds.
   */
  Calendar[] getWeeksWithAvailability(Locale locale, Long resourceId, Date startDate, Date endDate);

  /**
   * Date-bounded counterpart of getWeeksWithAvailability that yields days instead of weeks. The
   * name is spelled "Availibility" here, unlike the weeks variant.
   */
  Calendar[] getDaysWithAvailibility(Locale locale, Long resourceId, Date startDate, Date endDate);

  /**
   * The parameter order is resource, year, then day number. It matches
   * IPlanPeriodController.getPlanValueForResourceAndDayOfYear, where the last argument is named
   * dayOfWeek.
   */
  Double getPlanValueForResourceAndDayOfYear(int resourceId, int year, int calendarDay);

  /**
   * Same signature as IPlanPeriodController.getCompleteValueMapForUserAndPeriod. That one is
   * documented to hold an entry for every day of the period, even days without a plan value.
   */
  public Map<Date, Double> getCompleteValueMapForUserAndPeriod(Locale locale, int resourceId, Calendar start, Calendar end);
}
