package net.renvalia.jira.planning.controller;

import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;

import net.renvalia.jira.planning.model.FilterView;
import net.renvalia.jira.planning.model.ResourcePlaningResource;
import net.renvalia.jira.planning.model.ao.Resource;

/**
 * Resources are addressed by Long ids and by int ids. getResourcesMappingId turns a Long id into
 * an int id, and getResourceById takes the int form. The two are not interchangeable, so pass the
 * form each parameter type asks for.
 */
public abstract interface IResourcePlaningResourceController {

	public abstract ArrayList<ResourcePlaningResource> getResourcesForProjectMappingId(int projectId);

	public abstract ArrayList<ResourcePlaningResource> getAssignableResourcesForProjectMappingId(Long projectId);

	public abstract int getResourcesMappingId(Long resourceId);

	public abstract ResourcePlaningResource getResourcesByMappedId(Long resourceId);

	public abstract ArrayList<ResourcePlaningResource> getResourceList();

	public abstract ArrayList<ResourcePlaningResource> getPlanResourceList();

	public abstract ArrayList<ResourcePlaningResource> getResourceListForResourceFilterId(int filterId);

	public abstract ArrayList<ResourcePlaningResource> getResourceListForProjectFilterId(int filterId, boolean selected);

	public abstract ResourcePlaningResource createResourceById(Long resourceId);
	
	public abstract ResourcePlaningResource getResourceById(int resourceId);

	public abstract FilterView[] getFavoriteFiltersForUserKey(int userKey);

	/**
	 * These overloads build views from stored Resource records or from platform users, singly or
	 * as lists.
	 */
	public abstract ArrayList<ResourcePlaningResource> buildResourcePlaningResourceList(Resource[] resources);

	public abstract ResourcePlaningResource buildResourcePlaningResource(Resource resource);

	public abstract ArrayList<ResourcePlaningResource> buildResourcePlaningResourceList(
			Collection<ApplicationUser> collection);

	public abstract ResourcePlaningResource buildResourcePlaningResource(ApplicationUser user);

	public abstract ResourcePlaningResource getResourcePlaningResourceByJiraId(Long resourceId);

}
