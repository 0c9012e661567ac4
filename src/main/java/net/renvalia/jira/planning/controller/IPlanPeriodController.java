package net.renvalia.jira.planning.controller;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * PlanPeriodController.
 */
@Transactional
public interface IPlanPeriodController
{  /**
   * Gibt eine Map zurück wo für jeden Tag ein planValue eingetragen ist, auch
   * wenn für den Tag kein Planwert war
   *
   * @param locale
   * @param resourceId
   * @param start      Anfang des Zeitraums
   * @param end        Ende des Zeitraums
   * @return Map mit <Date, Double>
   */
  public Map<Date, Double> getCompleteValueMapForUserAndPeriod(Locale locale, int resourceId, Calendar start, Calendar end);

  /**
   * Gibt eine Map zurück wo für jeden Tag ein planValue eingetragen ist, auch
   * wenn für den Tag kein Planwert war
   *
   * @param locale
   * @param projectMappingId
   * @param start      Anfang des Zeitraums
   * @param end        Ende des Zeitraums
   * @return Map mit <Date, Double>
   */
  public Map<Date, Double> getCompleteValueMapForProjectAndPeriod(Locale locale, int projectMappingId, Calendar start, Calendar end);

  /**
   * Gibt eine Map zurück wo für jeden Tag ein planValue eingetragen ist, auch
   * wenn für den Tag kein Planwert war, oder verschiedene Werte für die Projekte pro Tag
   *
   * @param locale
   * @param projectMappingId
   * @param resourceId
   * @param start      Anfang des Zeitraums
   * @param end        Ende des Zeitraums
   * @return Map mit <Date, Double>
   */  public Map<Date, Double> getCompleteValueMapForResourceAndProjectAndPeriod(Locale locale, int projectMappingId, int resourceId, Calendar start, Calendar end);


  /**
   * Berechnet die in einer Woche geplante Mannzeit
   *
   * @param locale
   * @param resourceId
   * @param week
   * @return Double geplante Zeit in dieser WOche
   */
  public Double getPlannedSumForUserAndCalendarWeek(Locale locale, int resourceId, Calendar week);

  /**
   * Gibt den Planwert für  einen Tag nicht Woche zurück, wenn anderweitig mehrere Aufrufe
   * verwendet werden sollen.
   *
   * @param resourceId User
   * @param year       Jahr
   * @param day        Tag
   * @return Planwert für den Tag
   */
  public Double getPlanValueForResourceAndDayOfYear(int resourceId, int year, int day);


  /**
   * Gibt den Planwert für  einen Tag für ein bestimmtes Projekt zurück
   *
   * @param projectMappingId Projekt
   * @param resourceId       User
   * @param year             Jahr
   * @param day              Tag
   * @return Planwert für den Tag
   */
  public Double getPlanValueForResourceAndProjectAndDayOfYear(int projectMappingId, int resourceId, int year, int day);


  /**
   * Gibt den Planwert eines Gantt Gantt zurück, der Planwert gibt die Höhe der
   * prozentuellen Assignierung an, die relativ zur Woche betrachtet wird, in der
   * die Task liegt. Z.B.: ein Wert von 50 bedeutet, dass 50% der Zeit für das Projekt
   * in dieser Woche benötigt werden. Die Nutzung der Projektplanung geht davon aus,
   * dass in unterschiedlichen Wochen die Assignierung gleich gedacht wird, lediglich
   * birgt die Tatsache geplanter Abwesenheiten im Verlaufe der Woche die Möglichkeit
   * Missverständnisse zu erzeugen, da beispielsweise bei 50% Planwert in einer Woche
   * in einem Gantt ein 8-tägiges Projekt angelegt wird, aber nicht über die Woche
   * verteilt wird, sondern innerhalb von 4 Tagen.
   *
   * @param projectMappingId
   * @param resourceId       User
   * @param startDate        GanttTask.getStartDate()
   * @param endDate          GanttTask.getEndDate()
   * @return Planwert 10-> 10%
   */
  public Map<Date, Double> getPlanValuesForUserAndProjectAndPeriod(int projectMappingId, int resourceId, Calendar startDate, Calendar endDate);

  /**
   * Berechnet die im übergebenen Zeitraum geplante Mannzeit
   *
   * @param locale
   * @param resourceId
   * @param startOfCalWeek
   * @param endOfCalWeek
   * @return geplante Zeit in dieser WOche
   */
  public Double getPlannedSumForUserAndPeriod(Locale locale, int resourceId, Calendar startOfCalWeek, Calendar endOfCalWeek);


  /**
   * Liefert die Planbare Aufwand in diesem Zeitraum für die übergebene Resource zurück. Angabe relativ zu einem Tag!!!
   *
   * @param locale
   * @param projectMappingId
   * @param resourceId
   * @param startOfCalWeek
   * @param endOfCalWeek
   * @return
   */
  public Double getPlannedSumForUserAndProjectAndPeriod(Locale locale, int projectMappingId, int resourceId, Calendar startOfCalWeek, Calendar endOfCalWeek);


  /**
   * Liefert geplanten Aufwand eines Projektes in einem Zeitintervall für alle Ressourcen
   *
   * @param locale
   * @param projectMappingId
   * @param startDate
   * @param endDate
   * @return
   */
  public Double getPlannedSumForProjectAndPeriod(Locale locale, int projectMappingId, Calendar startDate, Calendar endDate);


  /**
   * Returns the Planned-Document-Dates for an Document-Version for the calendar week.
   * It this calendar week have no Document-Version-Planned Assignments, the method will return an empty WeekPlan-List.
   *
   * @param resourceId   ist die UserId.
   * @param startOfWeek  ist der GregorianCalendar der die erste Kalenderwoche kennzeichent.
   * @param endOfWeek    ist der GregorianCalendar der die letzte Kalenderwoche kennzeichent.
   * @return
   */
  Calendar[] getWeeksWithAvailability(Locale locale, Long resourceId, Calendar startOfWeek, Calendar endOfWeek);

  /**
   * Returns the Planned-Document-Dates for an Document-Version for the calendar week.
   * It this calendar week have no Document-Version-Planned Assignments, the method will return an empty WeekPlan-List.
   *
   * @param locale
   * @param resourceId
   * @param startOfWeek  ist der GregorianCalendar der die erste Kalenderwoche kennzeichent.
   * @param endOfWeek    ist der GregorianCalendar der die letzte Kalenderwoche kennzeichent.
   * @return
   */
  Calendar[] getDaysWithAvailibility(Locale locale, Long resourceId, Calendar startOfWeek, Calendar endOfWeek);

  /**
   * Gleichmäßige Verteilung der Resourcen über alle noch zu planenden Tage. Es werden die zu planende Gesamtzeit sowie die noch vorhandenen Kapazitäten berücksichtigt.
   *
   * @param author
   * @param locale
   * @param projectId  Jira-Projekt-ID
   * @param resourceId Jira-User-ID
   * @param startDate
   * @param endDate
   * @param dayCount
   */
  public void distributeEvenAssignmentValueInFixedPeriod(String author, Locale locale, Long projectId, Long resourceId, Date startDate, Date endDate, Double dayCount);

  /**
   * Gleichmäßige Verteilung aller verfügbaren Resourcen über die freie Kapazität des spezifizierten Zeitraumes. Im Gegensatz zu {@link #distributeEvenAssignmentValueInFixedPeriod(String,java.util.Locale,Long,Long,java.util.Date,java.util.Date,Double)} wird im hier die geplante Zeit für das Projekt auf dem übergebenen Zeitraum gleichmäßig verteilt.
   *
   * @param author
   * @param locale
   * @param projectId  Jira-Projekt-ID
   * @param resourceId Jira-User-ID
   * @param startDate
   * @param endDate
   * @param newDayCount
   */
  public void distributeAssignmentEqualOnAvailableDays(String author, Locale locale, Long projectId, Long resourceId, Date startDate, Date endDate, Double newDayCount);
}
