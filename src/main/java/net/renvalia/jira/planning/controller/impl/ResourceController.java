/*
 * Manages Resource rows, which tie a Jira user to this planning data, plus the link rows from a
 * resource to favourite filters and to project mappings. Lookups accept a row id, a Jira user id
 * (MAPPED_RESOURCE_ID), or a user name or key, which getUserKey turns into the user key stored in
 * RESOURCE_ID. The project link methods check for an existing ProjectToResource row before
 * creating one, while filter favourites are created without such a check. The list queries return
 * distinct resources that appear through project links, capacity rows or absence rows.
 */
package net.renvalia.jira.planning.controller.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.google.common.base.Preconditions;

import java.util.Optional;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.renvalia.jira.planning.controller.IResourceController;
import net.renvalia.jira.planning.model.ao.AbsenceValue;
import net.renvalia.jira.planning.model.ao.CapacityValue;
import net.renvalia.jira.planning.model.ao.Filter;
import net.renvalia.jira.planning.model.ao.ProjectMapping;
import net.renvalia.jira.planning.model.ao.ProjectToResource;
import net.renvalia.jira.planning.model.ao.Resource;
import net.renvalia.jira.planning.model.ao.ResourceToFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceController implements IResourceController {
	
	private static Logger log = LoggerFactory.getLogger(ResourceController.class);
	
	private final ActiveObjects ao;

	private UserManager userManager;

		
	public ResourceController(ActiveObjects ao, UserManager userManager ) {
		this.ao = Preconditions.checkNotNull(ao);
		this.userManager = Preconditions.checkNotNull(userManager);
	}
	
	/**
	 * resourceId is a Jira user id; null, or an id with no user, yields null and creates no row.
	 * Otherwise the new row stores the user key in RESOURCE_ID and as the resource key, and the
	 * user id as the mapped id, and the final save writes the setters' values.
	 */
	public Resource add(Long resourceId) {
		if ( resourceId == null ) {
			log.error("no user provided, skipping creation of CapacityValue object");
			return null;
		}

		final Optional<ApplicationUser> optional = userManager.getUserById(resourceId);
		if (!optional.isPresent()) return null;
		final ApplicationUser appUser = optional.get();
		if ( appUser == null ) return null;
		
		final String userKey = appUser.getKey();
		Resource resource = ao.create(Resource.class, new DBParam("RESOURCE_ID", userKey));
		resource.setMappedResourceId(resourceId);
		resource.setResourceKey(userKey);
		resource.save();
		return resource;
	}

	/**
	 * No existing link is checked, so adding the same filter twice makes two rows;
	 * removeFilterFromFavorites deletes all of them.
	 */
	public void addFilterToFavorites(Filter filter, Resource resource) {
		final ResourceToFilter resourceToFilter = ao.create(ResourceToFilter.class);
		resourceToFilter.setFilter(filter);
		resourceToFilter.setResource(resource);
		resourceToFilter.save();
	}

	public void removeFilterFromFavorites(Filter filter, Resource resource) {
		// Matches on the row ids of both entities and deletes every matching link; when none is
		// found, nothing is deleted.
		Query query = Query.select().where("RESOURCE_ID = '"+resource.getID()+"' AND FILTER_ID = '"+filter.getID()+"'");
		ResourceToFilter[] resourceToFilters = ao.find(ResourceToFilter.class, query);
		ao.delete(resourceToFilters);
	}

	/**
	 * Loads both entities by row id, then creates a link only when none exists for the pair, so
	 * repeated calls leave a single link.
	 */
	public void associateProjectMappingToResource(int projectMappingId, int resourceId) {
		final Resource resource = getResourceById(resourceId);
		final ProjectMapping projectMapping = getProjectMappingById(projectMappingId);
		ProjectToResource[] projectToResources= ao.find(ProjectToResource.class,Query.select()
				 .where("RESOURCE_ID = '"+resourceId+"' AND PROJECT_MAPPING_ID = '"+ projectMappingId +"'") );
		if ( (projectToResources == null) || (projectToResources.length <= 0) )
		{
			final ProjectToResource projectToResource = ao.create(ProjectToResource.class);
			projectToResource.setProjectMapping(projectMapping);
			projectToResource.setResource(resource);
			projectToResource.save();
		}
	}
	/**
	 * Creates the same one-per-pair link as the int overload, with the ids taken from the entities
	 * passed in.
	 */
	public void associateProjectMappingToResource(ProjectMapping projectMapping, Resource resource) {

		ProjectToResource[] projectToResources= ao.find(ProjectToResource.class,Query.select()
				 .where("RESOURCE_ID = '"+resource.getID()+"' AND PROJECT_MAPPING_ID = '"+ projectMapping.getID() +"'") );
		if ( (projectToResources == null) || (projectToResources.length <= 0) )
		{
			final ProjectToResource projectToResource = ao.create(ProjectToResource.class);
			projectToResource.setProjectMapping( projectMapping);
			projectToResource.setResource(resource);
			projectToResource.save();
		}
	}
	
	/**
	 * Deletes every link for the pair, so duplicates are removed too; with no link it does
	 * nothing.
	 */
	public void removeProjectAssociation(int projectMappingId, int resourceId) {
		ProjectToResource[] projectToResources= ao.find(ProjectToResource.class,Query.select()
				 .where("RESOURCE_ID = '"+resourceId+"' AND PROJECT_MAPPING_ID = '"+ projectMappingId +"'") );
		if ( (projectToResources != null) && (projectToResources.length > 0) )
		{
			ao.delete(projectToResources);
		}
	}

	public Resource getResourceById(final int id) {
		return ao.get(Resource.class, id);
	}
	
	public ProjectMapping getProjectMappingById(final int id) {
		return ao.get(ProjectMapping.class, id);
	}

	/**
	 * Accepts a user name or key. The resolved key is matched against RESOURCE_ID, and the first
	 * matching resource is returned, or null.
	 */
	public Resource getResourceByResourceId(String resourceId) {
		final String userKey = getUserKey(resourceId);
		Query query = Query.select().where("RESOURCE_ID = ?", userKey);
		Resource[] foundResources = ao.find(Resource.class, query);
		if ((foundResources != null) && (foundResources.length> 0)) {
			return foundResources[0] ;
		}
		return null;
	}
	
	public Resource getResourceByMappedResourceId(Long id) {
		// MAPPED_RESOURCE_ID holds the Jira user id that add stores.
		Query query = Query.select().where("MAPPED_RESOURCE_ID = '"+id+"'");
		Resource[] foundResources = ao.find(Resource.class, query);
		if ((foundResources != null) && (foundResources.length> 0)) {
			return foundResources[0] ;
		}
		return null;
	}

	// Resolves a user name or user key to the user key
	private String getUserKey(String resourceId) {
		// The name is tried first, so a string that is one user's name and another user's key
		// resolves to the first user; a string unknown as both gives null.
		ApplicationUser appUser = userManager.getUserByName(resourceId);
		if ( appUser == null )
		{
			appUser = userManager.getUserByKey(resourceId);
		}
		if (appUser == null) return null;
		return appUser.getKey();
	}
	
	public Resource[] getResources() {
		return ao.find(Resource.class);
	}

	/**
	 * Deletes all resources and returns how many there were, zero on an empty table.
	 */
	public int resetAllResources() {
		Resource[] resources = ao.find(Resource.class);
		int retval = resources.length;
		ao.delete(resources);
		log.error("deleted " + retval + " resources");
		return retval;
	}
	
	public String getResourceKeyByName( String resourceId ) {
		return getUserKey(resourceId);
	}

	/**
	 * Returns the resource's row id, or 0 when the name or key matches no resource.
	 */
	public int getResourceIdByName(String resourceId) {
		final String userKey = getUserKey(resourceId);
		Resource resource = getResourceByResourceId(userKey);
		if (resource == null) return 0;
		return resource.getID();
	}

	/**
	 * Returns distinct resources linked through ProjectToResource to a mapping whose
	 * MAPPED_PROJECT_ID is not 0.
	 */
	public Resource[] getPlannedResourceList() {
		Query query = Query.select()
				 .where("PM.MAPPED_PROJECT_ID <> 0").distinct()
				 .from( ProjectToResource.class ).alias(ProjectToResource.class, "PR")
				 .from( ProjectMapping.class ).alias(ProjectMapping.class, "PM")
				 .from( Resource.class ).alias(Resource.class, "R")
				 .join(ProjectToResource.class, "R.ID = PR.RESOURCE_ID")
				 .join(ProjectMapping.class, "PR.PROJECT_MAPPING_ID = PM.ID");
		return ao.find(Resource.class, query);
	}


	/**
	 * Returns distinct resources with at least one CapacityValue row pointing at them.
	 */
	public Resource[] getCapacityResourceList() {
		Query query = Query.select()
				 .where("CV.RESOURCE_ID <> 0").distinct()
				 .from( CapacityValue.class ).alias(CapacityValue.class, "CV")
				 .from( Resource.class ).alias(Resource.class, "R")
				 .join(CapacityValue.class, "R.ID = CV.RESOURCE_ID");
		return ao.find(Resource.class, query);
	}

	@Override
	public Resource[] getAbsenceResourceList() {
		// Works as the capacity list does, but is based on AbsenceValue rows.
		Query query = Query.select()
				 .where("AV.RESOURCE_ID <> 0").distinct()
				 .from( AbsenceValue.class ).alias(AbsenceValue.class, "AV")
				 .from( Resource.class ).alias(Resource.class, "R")
				 .join(AbsenceValue.class, "R.ID = AV.RESOURCE_ID");
		return ao.find(Resource.class, query);
	}
}
