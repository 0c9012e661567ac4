/*
 * Declares the project operations of the planning controllers. They cover listing planned and
 * available projects and translating between Long project ids and int mapping ids. They also cover
 * creating a mapping, filtering by a filter id, and turning stored ProjectMapping records or Jira
 * Project objects into ResourcePlaningProject models, one at a time or in bulk.
 */
package net.renvalia.jira.planning.controller;

import com.atlassian.jira.project.Project;

import java.util.ArrayList;
import java.util.Collection;

import net.renvalia.jira.planning.model.ResourcePlaningProject;
import net.renvalia.jira.planning.model.ao.ProjectMapping;

public interface IResourcePlaningProjectController {

	Collection<ResourcePlaningProject> getPlannedProjectList();

	ResourcePlaningProject getAssignedProjectForMappingId(Integer projectMappingId);

	int getProjectMappingId(Long projectId);

	ResourcePlaningProject getProjectMappingByJiraId(Long projectId);

	ResourcePlaningProject createProjectMappingById(Long id);

	ArrayList<ResourcePlaningProject> getProjectListForFilterId(int filterId, boolean onlyFilterContent);

	/**
	 * The build overloads come in pairs for each source type: a single-object version returns one
	 * model, and an array or collection version returns an ArrayList.
	 */
	ResourcePlaningProject buildResourcePlaningProject(ProjectMapping mapping);

	ArrayList<ResourcePlaningProject> buildResourcePlaningProject(ProjectMapping[] mappings);

	ResourcePlaningProject buildResourcePlaningProject(Project project);

	ArrayList<ResourcePlaningProject> buildResourcePlaningProject(Collection<Project> projects);

	ArrayList<ResourcePlaningProject> getAvailableProjectList();

}
