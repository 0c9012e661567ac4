package net.renvalia.jira.planning.controller;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Absence values of a resource over a period.
 */
public interface IAbsencePeriodController
{
  Map<Date, Double> getCompleteValueMapForUserAndPeriod(Locale locale, int resourceId, Date from, Date to);

  Map<Date, Double> getCompleteRestValueMapForUserAndPeriod(Locale locale, int resourceId, Date from, Date to);
}
