/*
 * Builds ResourcePlaningResource view objects from stored Resource records and Jira users, and
 * narrows them by saved filters. A stored resource is resolved through UserManager to an active
 * Jira user and gets one ResourcePlaningProject entry per project mapping. A resource built
 * straight from an ApplicationUser carries id -1 and no projects.
 * getResourceListForProjectFilterId follows the same filter steps as the project controller with
 * the roles swapped: resources are derived from projects, then their project lists are pruned.
 * Candidate users for the full list come from four fixed Jira group names.
 */
package net.renvalia.jira.planning.controller.impl;

import com.atlassian.jira.bc.user.search.AssigneeService;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import net.renvalia.jira.planning.controller.IFilterController;
import net.renvalia.jira.planning.controller.IProjectMappingController;
import net.renvalia.jira.planning.controller.IResourceController;
import net.renvalia.jira.planning.controller.IResourcePlaningResourceController;
import net.renvalia.jira.planning.model.FilterView;
import net.renvalia.jira.planning.model.ResourcePlaningProject;
import net.renvalia.jira.planning.model.ResourcePlaningResource;
import net.renvalia.jira.planning.model.ao.Filter;
import net.renvalia.jira.planning.model.ao.ProjectMapping;
import net.renvalia.jira.planning.model.ao.Resource;
import net.renvalia.jira.planning.util.ResourcePlaningUtil;

import org.apache.commons.beanutils.BeanComparator;

public class ResourcePlaningResourceController implements IResourcePlaningResourceController
{

	// Services
	private AssigneeService defaultAssigneeService;
	private IResourceController resourceController;
	private IProjectMappingController projectMappingController;
	private ProjectManager projectManager;
	private UserManager userManager;
	private IFilterController filterController;
	private final UserUtil userUtil;

	/**
	 * Each dependency goes through checkNotNull, so construction fails at once when one is
	 * missing.
	 */
	public ResourcePlaningResourceController(AssigneeService defaultAssigneeService,
			IResourceController resourceController, IProjectMappingController projectMappingController,
			ProjectManager projectManager, UserManager userManager, IFilterController filterController,
			UserUtil userUtil)
	{
		this.defaultAssigneeService = Preconditions.checkNotNull(defaultAssigneeService);
		this.resourceController = Preconditions.checkNotNull(resourceController);
		this.projectMappingController = Preconditions.checkNotNull(projectMappingController);
		this.projectManager = Preconditions.checkNotNull(projectManager);
		this.userManager = Preconditions.checkNotNull(userManager);
		this.filterController = Preconditions.checkNotNull(filterController);
		this.userUtil = Preconditions.checkNotNull(userUtil);

	}

	/**
	 * Builds the mapping's stored resources, dropping any whose Jira user is missing or inactive,
	 * and returns them sorted.
	 */
	@Override
	public ArrayList<ResourcePlaningResource> getResourcesForProjectMappingId(int projectMappingId)
	{
		ProjectMapping mapping = this.projectMappingController.getProjectMappingById(projectMappingId);
		return buildResourcePlaningResourceList(mapping.getResources());
	}

	/**
	 * Users found here are converted from ApplicationUser, so each carries id -1 and an empty
	 * project list, and inactive users are skipped.
	 */
	@Override
	public ArrayList<ResourcePlaningResource> getAssignableResourcesForProjectMappingId(Long projectId)
	{
		Project project = this.projectManager.getProjectObj(projectId);

		Collection<ApplicationUser> userList = this.defaultAssigneeService.findAssignableUsers(null, project);

		return buildResourcePlaningResourceList(userList);
	}

	@Override
	public ArrayList<ResourcePlaningResource> getPlanResourceList()
	{
		return buildResourcePlaningResourceList(this.resourceController.getPlannedResourceList());
	}

	/**
	 * Returns null when no stored resource exists, and also when its Jira user is missing or
	 * inactive.
	 */
	@Override
	public ResourcePlaningResource getResourceById(int id)
	{
		Resource resource = this.resourceController.getResourceById(id);
		if (resource == null)
		{
			return null;
		}
		return buildResourcePlaningResource(resource);
	}

	/**
	 * Gets or creates the stored resource for a Jira user id, so repeated calls reuse one record.
	 */
	@Override
	public ResourcePlaningResource createResourceById(Long id)
	{
		Resource resource = this.resourceController.getResourceByMappedResourceId(id);

		if (resource == null)
		{
			resource = this.resourceController.add(id);
		}
		return buildResourcePlaningResource(resource);
	}

	/**
	 * An unknown resource gives an empty array, but a resource whose favorite filter array is null
	 * gives null, so callers must handle both cases. Each filter's stored id strings are parsed
	 * into Long arrays, and i keeps the output slot in step with the loop.
	 */
	@Override
	public FilterView[] getFavoriteFiltersForUserKey(int resourceId)
	{
		Resource resource = this.resourceController.getResourceById(resourceId);
		if (resource == null)
		{
			return new FilterView[0];
		}
		Filter[] filters = resource.getFavoriteFilters();

		if (filters == null)
		{
			return null;
		}

		FilterView[] retval = new FilterView[filters.length];

		int i = 0;
		for (Filter filter : filters)
		{
			Long[] resourceFilterIds = ResourcePlaningUtil.convertStringToLongArray(filter.getResourceFilter());
			Long[] projectFilterIds = ResourcePlaningUtil.convertStringToLongArray(filter.getProjectFilter());

			FilterView filterView = new FilterView(filter.getID(), filter.getResourceId(), filter.getFilterName(),
					filter.isFilterResourceOption(), filter.isFilterProjectOption(), resourceFilterIds,
					projectFilterIds);
			retval[i] = filterView;
			i++;
		}
		return retval;
	}

	/**
	 * Only the resource side of the filter is used here. An unknown filter, or ids that resolve to
	 * no active user, give an empty or shorter list, which is sorted by RESOURCE_SORT_FIELD.
	 */
	@Override
	public ArrayList<ResourcePlaningResource> getResourceListForResourceFilterId(int filterId)
	{
		// Load the filter data
		ArrayList<ResourcePlaningResource> retval = new ArrayList<>();
		Filter filter = this.filterController.getFilterById(filterId);

		if (filter != null)
		{
			Map<Integer, Integer> resourceIds = ResourcePlaningUtil.convertStringToFilter(filter.getResourceFilter());

			for (Integer id : resourceIds.values())
			{

				ResourcePlaningResource currentResource = getResourceById(id);

				if (currentResource != null)
				{
					retval.add(currentResource);
				}
			}
		}
		// sort the filter list by name
		Comparator<ResourcePlaningResource> comp = new BeanComparator(ResourcePlaningResource.RESOURCE_SORT_FIELD);
		Collections.sort(retval, comp);
		return retval;
	}

	/**
	 * With onlyFilterContent true, a resource is kept even when all of its projects are pruned
	 * away. With it false, a resource needs at least one remaining project. This list is not
	 * sorted, so its order follows the key set iteration of resourceIds.
	 */
	@Override
	public ArrayList<ResourcePlaningResource> getResourceListForProjectFilterId(int filterId, boolean onlyFilterContent)
	{
		// Load the filter data
		ArrayList<ResourcePlaningResource> retval = new ArrayList<>();
		Filter filter = this.filterController.getFilterById(filterId);

		if (filter != null)
		{
			Map<Integer, Integer> resourceIds = ResourcePlaningUtil.convertStringToFilter(filter.getResourceFilter());
			Map<Integer, Integer> projectIds = ResourcePlaningUtil.convertStringToFilter(filter.getProjectFilter());

			// When onlyFilterContent is true, an empty resource side is not filled in, so the loop
			// below has nothing to visit.
			if (!onlyFilterContent && resourceIds.size() == 0)
			{
				// The user has selected a project filter setting and leaffed the resource side blank.
				// For each project in the list get the referenced resources and add them to the resource
				// filter to display
				resourceIds = extractReferencedResourceIds(projectIds);
			}

			Iterator<Integer> iterator = resourceIds.keySet().iterator();

			while (iterator.hasNext())
			{
				Integer id = iterator.next();

				ResourcePlaningResource currentResource = getResourceById(id);

				if (currentResource == null)
				{
					continue;
				}
				// Pruning changes currentResource's own project list, which the size check below
				// then reads.
				if (currentResource.getProjects().size() > 0)
				{
					filterProjectsFromResource(currentResource, projectIds);

				}

				if (onlyFilterContent)
				{
					retval.add(currentResource);
				}
				else if (currentResource.getProjects().size() != 0)
				{
					retval.add(currentResource);
				}
			}
		}
		return retval;
	}

	/**
	 * Gathers the stored resource ids of every selected project mapping. The containsKey check
	 * collapses a resource shared by several projects into one entry, and an empty projectIds map
	 * gives an empty map.
	 */
	private Map<Integer, Integer> extractReferencedResourceIds(Map<Integer, Integer> projectIds)
	{
		Map<Integer, Integer> retval = new HashMap<>();
		for (Integer projectMappingId : projectIds.keySet())
		{
			ProjectMapping projectMapping = this.projectMappingController.getProjectMappingById(projectMappingId);

			if (projectMapping.getResources().length == 0)
			{
				continue;
			}

			Resource[] resources = projectMapping.getResources();

			for (Resource resource : resources)
			{
				if (!retval.containsKey(resource.getID()))
				{
					retval.put(resource.getID(), resource.getID());
				}
			}
		}
		return retval;
	}

	/**
	 * Projects are removed in place through the iterator. An empty projectIds map means no
	 * filtering, and every project is kept.
	 */
	private void filterProjectsFromResource(ResourcePlaningResource resource, Map<Integer, Integer> projectIds)
	{
		Iterator<ResourcePlaningProject> iterator = resource.getProjects().iterator();

		while (iterator.hasNext())
		{
			ResourcePlaningProject project = iterator.next();
			if (projectIds.size() != 0)
			{
				if (!projectIds.containsKey(project.getProjectId()))
				{
					iterator.remove();
				}
			}
		}
	}

	@Override
	public ArrayList<ResourcePlaningResource> getResourceList()
	{
		return buildResourcePlaningResourceList(getRawUserList());
	}

	/**
	 * Only members of these four group names are candidates, so a user outside all of them never
	 * appears in getResourceList.
	 */
	private Collection<ApplicationUser> getRawUserList()
	{

		Collection<String> groups = new ArrayList<>();
		groups.add("jira-users");
		groups.add("jira-developers");
		groups.add("jira-administrators");
		groups.add("jira-software-users");

		return this.userUtil.getAllUsersInGroupNames(groups);
	}

	/**
	 * Keys users by Jira user id, so a user returned twice ends up as a single entry.
	 */
	private HashMap<Long, ApplicationUser> getApplicationUserMap()
	{
		Collection<ApplicationUser> userList = getRawUserList();

		HashMap<Long, ApplicationUser> userMap = new HashMap<>();

		for (ApplicationUser applicationUser : userList)
		{
			userMap.put(applicationUser.getId(), applicationUser);
		}
		return userMap;
	}

	@Override
	public int getResourcesMappingId(Long resourceId)
	{
		Resource resource = this.resourceController.getResourceByMappedResourceId(resourceId);
		if (resource == null)
		{
			// a first-time user gets a resource, as createResourceById makes one
			resource = this.resourceController.add(resourceId);
		}
		// This check also covers add returning null, which is the only way to reach the final
		// return.
		if (resource != null)
		{
			return resource.getID();
		}
		// Returns 0 for an unknown user, not the -1 that the project controller uses for a
		// missing mapping.
		return 0;
	}

	/**
	 * Returns null when the Jira user has no stored resource, or when that user is missing or
	 * inactive.
	 */
	@Override
	public ResourcePlaningResource getResourcesByMappedId(Long resourceId)
	{
		Resource resource = this.resourceController.getResourceByMappedResourceId(resourceId);
		return buildResourcePlaningResource(resource);
	}

	/**
	 * The stored name is turned into a user key through the resource controller, and the user is
	 * then looked up by that key. A missing or inactive user yields null. Each project mapping
	 * becomes a project entry with an empty resource list.
	 */
	@Override
	public ResourcePlaningResource buildResourcePlaningResource(Resource resource)
	{
		if (resource == null)
		{
			return null;
		}

		ApplicationUser appUser = this.userManager
				.getUserByKey(this.resourceController.getResourceKeyByName(resource.getResourceId()));
		if (appUser != null && appUser.isActive())
		{
			ResourcePlaningResource rpResource = new ResourcePlaningResource(resource.getID(), appUser.getId(),
					appUser.getKey(), appUser.getName(), appUser.getDisplayName(), new ArrayList<ResourcePlaningProject>());

			for (ProjectMapping mapping : resource.getProjectMappings())
			{
				Project project = this.projectManager.getProjectObj(mapping.getMappedProjectId());
				Collection<ResourcePlaningResource> resourceList = new ArrayList<>();
				if (project == null)
				{
					// When the Jira project no longer exists, the mapping's own project id fills
					// both the key and the name, so the entry is still listed.
					rpResource.getProjects().add(new ResourcePlaningProject(mapping.getID(), mapping.getMappedProjectId(),
							mapping.getProjectId(), mapping.getProjectId(), resourceList));
				}
				else
				{
					rpResource.getProjects().add(new ResourcePlaningProject(mapping.getID(), mapping.getMappedProjectId(),
							project.getKey(), project.getName(), resourceList));
				}
			}
			return rpResource;
		}

		return null;
	}

	/**
	 * A null id or an id with no Jira user gives null. Otherwise the stored resource lookup
	 * decides, and it may still return null.
	 */
	@Override
	public ResourcePlaningResource getResourcePlaningResourceByJiraId(Long resourceId)
	{
		if (resourceId == null)
		{
			return null;
		}

		Optional<ApplicationUser> appUser =  this.userManager.getUserById(resourceId);
		if (!appUser.isPresent())
		{
			return null;
		}
		return getResourcesByMappedId(resourceId);
	}

	/**
	 * Nulls from the single-resource build, meaning no stored record or a missing or inactive
	 * user, are dropped before sorting by RESOURCE_SORT_FIELD.
	 */
	@Override
	public ArrayList<ResourcePlaningResource> buildResourcePlaningResourceList(Resource[] resources)
	{

		ArrayList<ResourcePlaningResource> retval = new ArrayList<>();

		for (Resource resource : resources)
		{
			ResourcePlaningResource user = buildResourcePlaningResource(resource);
			if (user != null)
			{
				retval.add(user);
			}
		}
		// sort the list by name
		Comparator<ResourcePlaningResource> comp = new BeanComparator(ResourcePlaningResource.RESOURCE_SORT_FIELD);
		Collections.sort(retval, comp);
		return retval;
	}

	/**
	 * isActive is called on each element before the single-user builder's null check, so the
	 * collection must not contain nulls. Each non-null user gives a non-null entry.
	 */
	@Override
	public ArrayList<ResourcePlaningResource> buildResourcePlaningResourceList(Collection<ApplicationUser> userList)
	{

		ArrayList<ResourcePlaningResource> retval = new ArrayList<>();

		for (ApplicationUser user : userList)
		{
			if (user.isActive())
			{
				retval.add(buildResourcePlaningResource(user));
			}
		}
		// sort the list by name
		Comparator<ResourcePlaningResource> comp = new BeanComparator(ResourcePlaningResource.RESOURCE_SORT_FIELD);
		Collections.sort(retval, comp);
		return retval;
	}

	/**
	 * The -1 id and the empty project list mark a user that has no stored resource record
	 * attached.
	 */
	@Override
	public ResourcePlaningResource buildResourcePlaningResource(ApplicationUser user)
	{
		if (user == null)
		{
			return null;
		}
		return new ResourcePlaningResource(-1, user.getId(), user.getKey(), user.getName(),
				user.getDisplayName(), new ArrayList<ResourcePlaningProject>());
	}

}
