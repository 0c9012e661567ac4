package net.renvalia.jira.planning.controller;

import com.atlassian.jira.project.Project;

import java.util.ArrayList;
import java.util.Collection;

import net.renvalia.jira.planning.model.ResourcePlaningProject;
import net.renvalia.jira.planning.model.ao.ProjectMapping;

/**
 * Projects are addressed by Long ids and by the int mapping ids that getProjectMappingId returns
 * for them. The buildResourcePlaningProject overloads wrap either stored ProjectMapping records or
 * platform Project objects, singly or as lists.
 */
public abstract interface IResourcePlaningProjectController {

	public abstract Collection<ResourcePlaningProject> getPlannedProjectList();

	public abstract ResourcePlaningProject getAssignedProjectForMappingId(Integer projectId);

	public abstract int getProjectMappingId(Long projectId);

	public abstract ResourcePlaningProject getProjectMappingByJiraId(Long projectId);

	public abstract ResourcePlaningProject createProjectMappingById(Long id);

	public abstract ArrayList<ResourcePlaningProject> getProjectListForFilterId(int filterId, boolean selected);

	public abstract ResourcePlaningProject buildResourcePlaningProject(ProjectMapping mapping);

	public abstract ArrayList<ResourcePlaningProject> buildResourcePlaningProject(ProjectMapping[] mappings);

	public abstract ResourcePlaningProject buildResourcePlaningProject(Project project);

	public abstract ArrayList<ResourcePlaningProject> buildResourcePlaningProject(Collection<Project> projects);

	public abstract ArrayList<ResourcePlaningProject> getAvailableProjectList();

}
