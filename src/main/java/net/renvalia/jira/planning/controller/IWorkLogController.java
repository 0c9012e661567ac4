package net.renvalia.jira.planning.controller;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.Locale;

/**
 * Active Objects runs each call of these methods inside a transaction.
 */
@Transactional
public abstract interface IWorkLogController {

	public abstract Double getLoggedTimeForResourceInWeek(Locale locale, int resourceId, int year, int weekOfYear);

	public abstract Double getLoggedTimeForProjectInWeek(Locale locale, int projectId, int year, int weekOfYear);

	public abstract Double getLoggedTimeForResourceAndProjectInWeek(Locale locale, int projectMappingId, int resourceId,
			int year, int weekOfYear);

}
