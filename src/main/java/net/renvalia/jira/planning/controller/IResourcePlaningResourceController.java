/*
 * Declares the resource operations of the planning controllers. They list resources overall, for
 * planning, per project mapping, or per resource or project filter id, and translate between Long
 * resource ids and int mapping ids. They also create and fetch single resources, read favourite
 * filters, and turn stored Resource records or Jira ApplicationUser objects into
 * ResourcePlaningResource models.
 */
package net.renvalia.jira.planning.controller;

import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;

import net.renvalia.jira.planning.model.FilterView;
import net.renvalia.jira.planning.model.ResourcePlaningResource;
import net.renvalia.jira.planning.model.ao.Resource;

public interface IResourcePlaningResourceController {

	ArrayList<ResourcePlaningResource> getResourcesForProjectMappingId(int projectMappingId);

	/**
	 * Unlike getResourcesForProjectMappingId, this variant takes a Long id rather than an int
	 * mapping id.
	 */
	ArrayList<ResourcePlaningResource> getAssignableResourcesForProjectMappingId(Long projectId);

	int getResourcesMappingId(Long resourceId);

	ResourcePlaningResource getResourcesByMappedId(Long resourceId);

	ArrayList<ResourcePlaningResource> getResourceList();

	ArrayList<ResourcePlaningResource> getPlanResourceList();

	ArrayList<ResourcePlaningResource> getResourceListForResourceFilterId(int filterId);

	ArrayList<ResourcePlaningResource> getResourceListForProjectFilterId(int filterId, boolean onlyFilterContent);

	ResourcePlaningResource createResourceById(Long resourceId);
	
	ResourcePlaningResource getResourceById(int resourceId);

	FilterView[] getFavoriteFiltersForUserKey(int resourceId);

	/**
	 * The build methods pair an array or collection version returning an ArrayList with a
	 * single-object version for each of the two source types.
	 */
	ArrayList<ResourcePlaningResource> buildResourcePlaningResourceList(Resource[] resources);

	ResourcePlaningResource buildResourcePlaningResource(Resource resource);

	ArrayList<ResourcePlaningResource> buildResourcePlaningResourceList(
			Collection<ApplicationUser> collection);

	ResourcePlaningResource buildResourcePlaningResource(ApplicationUser user);

	ResourcePlaningResource getResourcePlaningResourceByJiraId(Long resourceId);

}
