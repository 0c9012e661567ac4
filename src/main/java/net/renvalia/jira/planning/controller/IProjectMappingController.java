package net.renvalia.jira.planning.controller;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.project.Project;

import java.util.Collection;

import net.renvalia.jira.planning.model.ao.ProjectMapping;
import net.renvalia.jira.planning.model.ao.Resource;

/**
 * Projekt-Zuodrnungs-Delegator.
 */
@Transactional
public interface IProjectMappingController
{
  /**
   * Fuegt einen neuen Projektdatensatz zum Cms hinzu
   *
   * @param projectId Jira-Projekt-ID
   */
  public ProjectMapping add(Long projectId);

  /**
   * cleans the complete customer table. For debugging only.
   */
  int resetAllProjectMappings();

  /**
   * gets a project entry from the cms database with the id:
   *
   * @param projectMappingId
   * @return Project
   */
  public ProjectMapping getProjectMappingById(int projectMappingId);

  /**
   * gets a project entry from the cms database with the id:
   *
   * @param projectId Jira-Projekt-ID
   * @return Project
   */
  public ProjectMapping getProjectMappingByProjectId(Long projectId);

  /**
   * Lädt alle Projekte für eine Ressource. Es werden nur die Zuweisungen in dem ProjectList-Object gefüllt, Projekt-Daten müssen sepperat angefordert werden!
   *
   * @param user
   * @return
   */
  public ProjectMapping[] getProjectMappingsPlanedForResource(Resource user);

  /**
   * Holt eine komplette Iterator-Liste von Projekt-Daten.
   *
   * @return
   */
  public Collection<ProjectMapping> getProjectMappings();

  /**
   * Ermittelt die numerische Anzahl von Einträgen für das übergebene Projekt
   *
   * @param project Projekt
   * @return Anzahl
   */
  public int getPlanCountForProject(ProjectMapping project);

  /**
   * Wertet projects entsprechend auf plannable aus
   *
   * @param projects Project
   * @return ProjectMapping[]
   */
  ProjectMapping[] getAssignableProjects(Collection<Project> projects);
}
