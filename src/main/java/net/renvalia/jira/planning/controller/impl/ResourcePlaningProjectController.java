/*
 * Turns stored project mappings and Jira projects into ResourcePlaningProject view objects and
 * narrows them by saved filters. A mapping-based build looks up the Jira project through
 * ProjectManager and fills its resources through the resource controller. A build from a Jira
 * project alone carries mapping id -1 and an empty resource list. getProjectListForFilterId loads
 * a filter, parses its project and resource id strings into maps, may derive project ids from the
 * resources, and then prunes each project's resources. Every method that returns a list sorts it
 * by the bean property named in PROJECT_SORT_FIELD.
 */
package net.renvalia.jira.planning.controller.impl;

import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.bc.projectroles.ProjectRoleService;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.renvalia.jira.planning.controller.IFilterController;
import net.renvalia.jira.planning.controller.IProjectMappingController;
import net.renvalia.jira.planning.controller.IResourcePlaningProjectController;
import net.renvalia.jira.planning.controller.IResourcePlaningResourceController;
import net.renvalia.jira.planning.model.ResourcePlaningProject;
import net.renvalia.jira.planning.model.ResourcePlaningResource;
import net.renvalia.jira.planning.model.ao.Filter;
import net.renvalia.jira.planning.model.ao.ProjectMapping;
import net.renvalia.jira.planning.util.ResourcePlaningUtil;

import org.apache.commons.beanutils.BeanComparator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourcePlaningProjectController implements IResourcePlaningProjectController
{

	private static Logger log = LoggerFactory.getLogger(ResourcePlaningProjectController.class);

	// Services
	private ProjectManager projectManager;
	private ProjectService projectService;
	private ProjectRoleService roleService;
	private ProjectRoleManager roleManager;
	private IProjectMappingController projectMappingController;
	private IResourcePlaningResourceController resourcePlanningResourceController;
	private JiraAuthenticationContext authContext;
	private IFilterController filterController;

	/**
	 * Each dependency goes through checkNotNull, so a missing one fails construction with a
	 * NullPointerException instead of failing on first use.
	 */
	public ResourcePlaningProjectController(ProjectManager projectManager, ProjectService projectService,
			ProjectRoleService roleService, ProjectRoleManager roleManager,
			IResourcePlaningResourceController resourceController, JiraAuthenticationContext authContext,
			IProjectMappingController projectMappingController, IFilterController filterController)
	{
		this.projectService = Preconditions.checkNotNull(projectService);
		this.projectManager = Preconditions.checkNotNull(projectManager);
		this.roleService = Preconditions.checkNotNull(roleService);
		this.roleManager = Preconditions.checkNotNull(roleManager);
		this.resourcePlanningResourceController = Preconditions.checkNotNull(resourceController);
		this.authContext = Preconditions.checkNotNull(authContext);
		this.projectMappingController = Preconditions.checkNotNull(projectMappingController);
		this.filterController = Preconditions.checkNotNull(filterController);

	}

	/**
	 * The mappings are copied into an array so that the array overload can be reused. Mappings
	 * whose Jira project no longer exists are dropped there, and the result comes back sorted.
	 */
	@Override
	public Collection<ResourcePlaningProject> getPlannedProjectList()
	{
		// get project mappings
		Collection<ProjectMapping> mappings = this.projectMappingController.getProjectMappings();

		// build the iPlan Project List....
		return buildResourcePlaningProject(mappings.toArray(new ProjectMapping[mappings.size()]));
	}

	/**
	 * An unknown filter id gives an empty list. A project is returned only if it has resources and
	 * at least one of them survives the resource filter. For example, with project ids {3,5} and
	 * resource ids {7}: project 3 holding resources 7 and 8 keeps only 7, while project 5 holding
	 * only 8 is left out entirely.
	 */
	@Override
	public ArrayList<ResourcePlaningProject> getProjectListForFilterId(int filterId, boolean onlyFilterContent)
	{
		// Load the filter data
		ArrayList<ResourcePlaningProject> retval = new ArrayList<>();
		Filter filter = this.filterController.getFilterById(filterId);

		if (filter != null)
		{
			// Below, the values of these maps serve as mapping ids in the loop, and their keys are
			// used for the membership checks.
			Map<Integer, Integer> projectIds = ResourcePlaningUtil.convertStringToFilter(filter.getProjectFilter());
			Map<Integer, Integer> resourceIds = ResourcePlaningUtil.convertStringToFilter(filter.getResourceFilter());

			// When onlyFilterContent is true, an empty project side stays empty, so the result is
			// empty as well.
			if (!onlyFilterContent && projectIds.size() == 0)
			{
				// The user has selected a resource filter setting and leaffed the project side blank.
				// For each resource in the list get the referenced projects and add them to the project
				// filter to display
				projectIds = extractReferencedProjectIds(resourceIds);
			}

			for (Integer id : projectIds.values())
			{

				ResourcePlaningProject currentProject = getAssignedProjectForMappingId(id);

				// A mapped project with no resources never appears here, even when the filter
				// names it.
				if (currentProject != null && currentProject.getResources().size() > 0)
				{
					filterResourcesFromProject(currentProject, resourceIds);
					if (currentProject.getResources().size() != 0)
					{
						retval.add(currentProject);
					}
				}
			}
		}
		// sort the list by project key
		Comparator<ResourcePlaningProject> comp = new BeanComparator(ResourcePlaningProject.PROJECT_SORT_FIELD);
		Collections.sort(retval, comp);
		return retval;
	}

	/**
	 * An empty resource filter returns an empty map without loading anything, so nothing is
	 * displayed. Otherwise the whole planned list is built, which means one Jira lookup per
	 * mapping. The project id of each project holding a selected resource is collected, and
	 * because key and value are equal, duplicates collapse.
	 */
	private Map<Integer, Integer> extractReferencedProjectIds(Map<Integer, Integer> resourceIds)
	{
		Map<Integer, Integer> retval = new HashMap<>();
		if (resourceIds.size() == 0)
		{
			return retval;
		}
		// This one isn't very efficient, but the db schema need to be change to really consider this well

		Collection<ResourcePlaningProject> fullProjectList = this.getPlannedProjectList();

		for (ResourcePlaningProject resourcePlaningProject : fullProjectList)
		{
			Collection<ResourcePlaningResource> resources = resourcePlaningProject.getResources();
			for (ResourcePlaningResource resourcePlaningResource : resources)
			{
				if (resourceIds.containsKey(resourcePlaningResource.getId()))
				{
					retval.put(resourcePlaningProject.getProjectId(), resourcePlaningProject.getProjectId());
				}
			}

		}
		return retval;
	}

	/**
	 * Resources are removed in place through the iterator, so the caller's project object is
	 * changed. An empty resourceIds map means no filtering, and every resource is kept.
	 */
	private void filterResourcesFromProject(ResourcePlaningProject project, Map<Integer, Integer> resourceIds)
	{
		if (project == null)
		{
			return;
		}

		Iterator<ResourcePlaningResource> iterator = project.getResources().iterator();

		while (iterator.hasNext())
		{
			ResourcePlaningResource resource = iterator.next();
			if (resourceIds.size() != 0)
			{
				if (!resourceIds.containsKey(resource.getId()))
				{
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Returns null for a null mapping or for a mapping whose Jira project is gone, and the list
	 * builders skip those nulls.
	 */
	@Override
	public ResourcePlaningProject buildResourcePlaningProject(ProjectMapping mapping)
	{
		if (mapping == null)
		{
			return null;
		}

		Project project = this.projectManager.getProjectObj(mapping.getMappedProjectId());

		ResourcePlaningProject retval = null;

		if (project != null)
		{
			ArrayList<ResourcePlaningResource> resourceList = this.resourcePlanningResourceController
					.buildResourcePlaningResourceList(mapping.getResources());

			// The argument order is mapping id, Jira project id, key, name. Its resources come
			// from the mapping's stored Resource records.
			retval = new ResourcePlaningProject(mapping.getID(), mapping.getMappedProjectId(), project.getKey(),
					project.getName(), resourceList);
		}

		return retval;
	}

	/**
	 * Null results from the single-mapping build are dropped before sorting. The array itself must
	 * not be null.
	 */
	@Override
	public ArrayList<ResourcePlaningProject> buildResourcePlaningProject(ProjectMapping[] mappings)
	{

		ArrayList<ResourcePlaningProject> retval = new ArrayList<>();

		for (ProjectMapping projectMapping : mappings)
		{
			ResourcePlaningProject currentProject = buildResourcePlaningProject(projectMapping);
			if (currentProject != null)
			{
				retval.add(currentProject);
			}
		}

		// sort the list by project key
		Comparator<ResourcePlaningProject> comp = new BeanComparator(ResourcePlaningProject.PROJECT_SORT_FIELD);
		Collections.sort(retval, comp);

		return retval;
	}

	/**
	 * A mapping id of -1 marks a Jira project that has no stored mapping, the same value
	 * getProjectMappingId returns when no mapping is found.
	 */
	@Override
	public ResourcePlaningProject buildResourcePlaningProject(Project project)
	{

		ResourcePlaningProject retval = null;
		if (project != null)
		{
			Collection<ResourcePlaningResource> resourceList = new ArrayList<>();
			retval = new ResourcePlaningProject(-1, project.getId(), project.getKey(), project.getName(), resourceList);
		}
		return retval;
	}

	@Override
	public ArrayList<ResourcePlaningProject> buildResourcePlaningProject(Collection<Project> projectList)
	{

		ArrayList<ResourcePlaningProject> retval = new ArrayList<>();

		for (Project project : projectList)
		{
			ResourcePlaningProject currentProject = buildResourcePlaningProject(project);
			if (currentProject != null)
			{
				retval.add(currentProject);
			}
		}

		// sort the list by project key
		Comparator<ResourcePlaningProject> comp = new BeanComparator(ResourcePlaningProject.PROJECT_SORT_FIELD);
		Collections.sort(retval, comp);

		return retval;
	}

	/**
	 * Lists every project that ProjectService returns for the logged-in user, whether mapped or
	 * not. Each entry carries mapping id -1 and no resources.
	 */
	@Override
	public ArrayList<ResourcePlaningProject> getAvailableProjectList()
	{
		Collection<Project> projectList = this.projectService.getAllProjects(this.authContext.getLoggedInUser()).get();
		ArrayList<ResourcePlaningProject> retval = new ArrayList<>(buildResourcePlaningProject(projectList));

		// sort the list by project key
		Comparator<ResourcePlaningProject> comp = new BeanComparator(ResourcePlaningProject.PROJECT_SORT_FIELD);
		Collections.sort(retval, comp);

		return retval;
	}

	/**
	 * Returns null when no mapping exists for the id or when its Jira project is gone.
	 */
	@Override
	public ResourcePlaningProject getAssignedProjectForMappingId(Integer projectMappingId)
	{
		ProjectMapping mapping = this.projectMappingController.getProjectMappingById(projectMappingId);
		return buildResourcePlaningProject(mapping);
	}

	/**
	 * Translates a Jira project id into the stored mapping id, or -1 when the project is not
	 * mapped.
	 */
	@Override
	public int getProjectMappingId(Long id)
	{
		ProjectMapping mapping = this.projectMappingController.getProjectMappingByProjectId(id);
		if (mapping == null)
		{
			return -1;
		}
		return mapping.getID();
	}

	@Override
	public ResourcePlaningProject getProjectMappingByJiraId(Long id)
	{
		ProjectMapping mapping = this.projectMappingController.getProjectMappingByProjectId(id);
		return buildResourcePlaningProject(mapping);
	}

	/**
	 * Gets or creates the mapping. A repeated call for the same Jira project id finds the existing
	 * mapping instead of adding a second one.
	 */
	@Override
	public ResourcePlaningProject createProjectMappingById(Long id)
	{
		ProjectMapping mapping = this.projectMappingController.getProjectMappingByProjectId(id);

		if (mapping == null)
		{
			mapping = this.projectMappingController.add(id);
		}
		return buildResourcePlaningProject(mapping);
	}
}
