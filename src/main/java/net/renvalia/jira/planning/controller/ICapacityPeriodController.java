package net.renvalia.jira.planning.controller;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import net.renvalia.jira.planning.model.ao.CapacityValue;

/**
 * Kapazitäts-Period-Controller.
 */
@Transactional
public interface ICapacityPeriodController
{
  /**
   * Nur für den internen Gebrauch.
   *
   * @param resourceId ist die Ressource Id.
   * @param date       ist das Datum unter dem die Kapazität gesucht wird.
   *
   * @return Kapazität für ein Datum
   */
  CapacityValue getCapacityByResourceAndDate(int resourceId, Date date);

  /**
   * Gibt das Default-Capacity-Array zurück.
   *
   * @return Default-Capacity-Array
   */
  Double[] getDefaultWeeklyCapacity();

  /**
   * Returns one entry per date for the resource in the given period. Both bounds are
   * java.util.Date, unlike the Calendar bounds taken by getWeeksWithCapacity and
   * getDaysWithCapacity.
   */
  Map<Date, Double> getValueMapForUserAndPeriod(Locale locale, int resourceId, Date startDate, Date endDate);

  /**
   * removes all capacitys
   *
   * @return number of capacitys deleted.
   */
  int resetAllCapacityValues();


  /**
   * Sum counterpart to getValueMapForUserAndPeriod. It takes the same locale, resource id and
   * period bounds.
   */
  Double getCapacitySumForUserAndPeriod(Locale locale, int resourceId, Date startDate, Date endDate);

  /**
   * The year and week pair is resolved against the locale. java.util.Calendar week numbering
   * depends on the locale's first day of week and minimal days in the first week, so the same pair
   * can mark different dates under different locales.
   */
  Double getDefaultCapacitySumForCalendarWeek(Locale locale, int year, int week);

  /**
   * Berechnet die gesammte verfügbare Kapazität für die übergebenen Zeitpunkte
   *
   * @param locale
   * @param startDate - Start of Period
   * @param endDate   - End of Period
   * @return Double-Value
   */
  Double getDefaultCapacitySumForPeriod(Locale locale, Date startDate, Date endDate);

  /**
   * Gibt eine Liste der vorhandenen Kapazitäten des Administrators zurück
   *
   * @param startDate - Start of Period
   * @param endDate   - End of Period
   * @return Map Datum -> Kapazität
   */
  Map<Date, Double> getDefaultCapacityMapForPeriod(Locale locale, Date startDate, Date endDate);

  /**
   * Holt eine Liste der Tage, die eine konfigurierte Kapazität besitzen. Es werden nur übergebene Tage zurückgegeben, nicht Wochen.
   *
   * @param resourceId User
   * @param startDate Periodenanfang
   * @param endDate   Periodenende
   * @return Calendar[]
   */
  Calendar[] getDaysWithDefaultCapacity(Locale locale, int resourceId, Date startDate, Date endDate);

  /**
   * Takes the same parameters as getValueMapForUserAndPeriod.
   */
  Map<Date, Double> getCompleteCapacityMapForUserAndPeriod(Locale locale, int resourceId, Date startDate, Date endDate);

  /**
   * Returns the weeks in the period as Calendar instances. getDaysWithCapacity below is the
   * per-day counterpart.
   */
  Calendar[] getWeeksWithCapacity(Locale locale, int resourceId, Calendar startOfPeriod, Calendar endOfPeriod);

  /**
   * Per-day counterpart of getWeeksWithCapacity, with the same Calendar bounds.
   */
  Calendar[] getDaysWithCapacity(Locale locale, int resourceId, Calendar startOfPeriod, Calendar endOfPeriod);
}
