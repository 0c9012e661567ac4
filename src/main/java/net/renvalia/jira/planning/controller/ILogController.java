/*
 * Declares the read side of three change logs: capacity, absence and assignment. For each log it
 * gives the list of authors and the resources, or for assignments also the projects, as
 * LabelValueModel pairs. It also gives the log entries themselves, narrowed by author, resource
 * id, a project mapping id for assignments, and a Long fromMillis bound.
 */
package net.renvalia.jira.planning.controller;

import java.util.Collection;

import net.renvalia.jira.planning.model.LabelValueModel;
import net.renvalia.jira.planning.model.ao.AbsenceChangeLog;
import net.renvalia.jira.planning.model.ao.AssignmentChangeLog;
import net.renvalia.jira.planning.model.ao.CapacityChangeLog;

/**
 * The change logs of capacity, absence and assignments.
 */
public interface ILogController
{
  Collection<String> getCapacityAuthorList();

  Collection<String> getAbsenceAuthorList();

  Collection<String> getAssignmentAuthorList();

  Collection<LabelValueModel> getCapacityResourceList();

  Collection<LabelValueModel> getAbsenceResourceList();

  Collection<LabelValueModel> getAssignmentResourceList();

  Collection<LabelValueModel> getAssignmentProjectList();

  Collection<CapacityChangeLog> getCapacityChangeLogs(String author, int resourceId, Long fromMillis);

  Collection<AbsenceChangeLog> getAbsenceChangeLogs(String author, int resourceId, Long fromMillis);

  Collection<AssignmentChangeLog> getAssignmentChangeLogs(String author, int projectMappingId, int resourceId, Long fromMillis);
}
