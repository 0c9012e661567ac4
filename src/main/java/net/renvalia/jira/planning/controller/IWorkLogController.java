package net.renvalia.jira.planning.controller;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.Locale;

/**
 * Active Objects runs each call of these methods inside a transaction.
 */
@Transactional
public abstract interface IWorkLogController {

	public abstract Double getLoggedTimeForResourceInWeek(Locale locale, int resourceId, int week, int year);

	public abstract Double getLoggedTimeForProjectInWeek(Locale locale, int projectId, int week, int year);

	public abstract Double getLoggedTimeForResourceAndProjectInWeek(Locale locale, int resourceId, int projectId,
			int week, int year);

}
