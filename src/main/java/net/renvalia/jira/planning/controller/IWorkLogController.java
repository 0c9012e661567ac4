/*
 * Declares queries for the time logged in one week, given as a year and a week-of-year number, for
 * a resource, a project mapping, or both together.
 */
package net.renvalia.jira.planning.controller;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.Locale;

@Transactional
public interface IWorkLogController {

	Double getLoggedTimeForResourceInWeek(Locale locale, int resourceId, int year, int weekOfYear);

	Double getLoggedTimeForProjectInWeek(Locale locale, int projectMappingId, int year, int weekOfYear);

	Double getLoggedTimeForResourceAndProjectInWeek(Locale locale, int projectMappingId, int resourceId,
			int year, int weekOfYear);

}
