/*
 * Stores, looks up, edits and deletes saved Filter rows through ActiveObjects, and answers whether
 * capacity, absence or plan rows exist for a resource or project. Each filter row carries a name,
 * a project-or-resource flag, a resource key, a mapped resource id and two comma-separated id
 * lists. The id lists are changed either wholesale by change or one id at a time by
 * addProjectIdToFilter and addResourceIdToFilter, both of which go through addValueToFilterString.
 * The getDefault methods combine resourceController, getFilterByName and add into a get-or-create
 * of a per-user temporary filter.
 */
package net.renvalia.jira.planning.controller.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Preconditions;

import java.util.Map;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.renvalia.jira.planning.controller.IFilterController;
import net.renvalia.jira.planning.controller.IResourceController;
import net.renvalia.jira.planning.model.ao.AbsenceValue;
import net.renvalia.jira.planning.model.ao.CapacityValue;
import net.renvalia.jira.planning.model.ao.Filter;
import net.renvalia.jira.planning.model.ao.PlanValue;
import net.renvalia.jira.planning.model.ao.Resource;
import net.renvalia.jira.planning.util.ResourcePlaningUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description. Provides all needed crud operations for table filter
 * 
 */
public class FilterController implements IFilterController {

	private static Logger log = LoggerFactory.getLogger(FilterController.class);

	private final ActiveObjects ao;
	/**
	 * Used only to look up the Resource whose key names a user's temporary filters.
	 */
	private IResourceController resourceController;

	public FilterController(final ActiveObjects ao, IResourceController resourceController) {
		this.ao = Preconditions.checkNotNull(ao);
		this.resourceController = Preconditions.checkNotNull(resourceController);
	}

	@Override
	public Filter add(int mappedResourceId, String resourceId, String filterName,
			Boolean isProjectFilter, String resourceFilter, String projectFilter) {
		// A null name stops before any row is created, and the caller gets null instead of a
		// Filter; the other arguments, even null ones, are passed through to the row.
		if (filterName == null) {
			log.error("no filtername provided");
			return null;
		}

		// Resource key, name and project flag are given at create time; the mapped resource id and
		// both id lists are set afterwards and written by the single save below.
		final Filter filter = ao.create(Filter.class, new DBParam("RESOURCE_ID", resourceId),
				new DBParam("FILTER_NAME", filterName), new DBParam("CONTAINS_PROJECT", isProjectFilter));
		filter.setMappedResourceId(mappedResourceId);
		filter.setProjectFilter(projectFilter);
		filter.setResourceFilter(resourceFilter);
		filter.save();

		return filter;
	}

	@Override
	public Filter change(int filterId, String resourceFilter, String projectFilter) {

		// Empty or null lists are stored as a lone comma, so that addValueToFilterString later
		// appends straight after it: "," plus 5 gives ",5".
		if (projectFilter == null || projectFilter.length() == 0) {
			projectFilter = ",";
		}

		if (resourceFilter == null || resourceFilter.length() == 0) {
			resourceFilter = ",";
		}

		final Filter filter = ao.get(Filter.class, filterId);
		filter.setProjectFilter(projectFilter);
		filter.setResourceFilter(resourceFilter);
		filter.save();

		return filter;
	}

	@Override
	public Filter getFilterById(int id) {
		return ao.get(Filter.class, id);
	}

	@Override
	public Filter[] getResourceFilterByResourceId(int mappedResourceId) {
		// Selects only the resource-type filters (project flag false) of this mapped resource; the
		// companion method below selects the project-type ones. A null result from find becomes an
		// empty array, so callers can iterate without a check.
		Query query = Query.select().where("MAPPED_RESOURCE_ID = '" + mappedResourceId + "' AND CONTAINS_PROJECT = 'false'");
		Filter[] foundFilters = ao.find(Filter.class, query);

		if (foundFilters == null) {
			return new Filter[0];
		}

		return foundFilters;
	}

	@Override
	public Filter[] getResourceAndProjectFilterByResourceId(int mappedResourceId) {
		Query query = Query.select()
				.where("MAPPED_RESOURCE_ID = '" + mappedResourceId + "' AND CONTAINS_PROJECT = 'true'");
		Filter[] foundFilters = ao.find(Filter.class, query);

		if (foundFilters == null) {
			return new Filter[0];
		}

		return foundFilters;
	}

	@Override
	public void removeFilterById(int id) {
		Query query = Query.select().where("ID = '" + id + "'");
		Filter[] filter = ao.find(Filter.class, query);

		// The resource key is read from the found row before it is deleted; delete is still called
		// when nothing matched.
		if (filter.length > 0) {
			log.info("deleted filter with id: " + id + " of user " + filter[0].getResourceId());
		}

		ao.delete(filter);
	}

	@Override
	public int resetFiltersForResourceId(int mappedResourceId) {
		// Deletes every filter of the mapped resource, of both types, and returns how many there
		// were before deletion.
		Query query = Query.select().where("MAPPED_RESOURCE_ID = '" + mappedResourceId + "'");
		Filter[] filter = ao.find(Filter.class, query);
		int retval = filter.length;
		ao.delete(filter);

		log.error("deleted " + retval + " filter for mappedResourceId: " + mappedResourceId);
		return retval;
	}

	@Override
	public int resetAllFilters() {
		// Fetches every Filter row with no condition, so the filters of all users are removed.
		Filter[] filter = ao.find(Filter.class);
		int retval = filter.length;
		ao.delete(filter);

		log.error("deleted " + retval + " filter");
		return retval;
	}

	@Override
	public int resetFiltersForUser(int mappedResourceId) {
		// Same query and count as resetFiltersForResourceId; only the log message differs.
		Query query = Query.select().where("MAPPED_RESOURCE_ID = '" + mappedResourceId + "'");
		Filter[] filter = ao.find(Filter.class, query);
		int retval = filter.length;
		ao.delete(filter);

		log.error("deleted " + retval + " filter");
		return retval;
	}

	@Override
	public Filter getFilterByName(String filterName, Boolean isProjectFilter) {
		// The name is bound as a parameter while the flag is inlined as text, and String.valueOf
		// turns a null name into the text "null". Names are matched across all resources, and the
		// first row is returned when several match.
		Query query = Query.select()
				.where("FILTER_NAME = ? AND CONTAINS_PROJECT = " + isProjectFilter, String.valueOf(filterName));
		Filter[] foundFilters = ao.find(Filter.class, query);

		return foundFilters.length > 0 ? foundFilters[0] : null;
	}

	@Override
	public boolean checkFilterName(int resourceId, String filterName, Boolean isProjectFilter) {
		// Returns true when the name is still free: a count of 0 means no filter of the same type
		// has that name for this mapped resource id.
		Query query = Query.select().where("FILTER_NAME = ? AND MAPPED_RESOURCE_ID = "
				+ resourceId + " AND CONTAINS_PROJECT = " + isProjectFilter, String.valueOf(filterName));
		return ao.count(Filter.class, query) <= 0;

	}

	@Override
	public boolean hasCapacity(int mappedResourceId) {
		// Counts CapacityValue rows whose RESOURCE_ID equals the mapped id; any positive count
		// gives true.
		Query query = Query.select().where("RESOURCE_ID = '" + mappedResourceId + "'");
		int count = ao.count(CapacityValue.class, query);
		if (count > 0) {
			return true;
		}
		return false;
	}

	@Override
	public boolean hasAbsence(int mappedResourceId) {
		Query query = Query.select().where("RESOURCE_ID = '" + mappedResourceId + "'");
		int count = ao.count(AbsenceValue.class, query);
		if (count > 0) {
			return true;
		}
		return false;
	}

	@Override
	public boolean hasAssignement(int mappedResourceId, int mappedProjectId) {
		// Only plan rows with positive capacity count as an assignment of this resource to this
		// project. The one-argument overload below counts any plan row of the project, whatever
		// its capacity.
		Query query = Query.select()
				.where("PROJECT_MAPPING_ID = '" + mappedProjectId + "' AND RESOURCE_ID = '" + mappedResourceId
						+ "' AND CAPACITY > 0");
		int count = ao.count(PlanValue.class, query);
		if (count > 0) {
			return true;
		}
		return false;
	}

	@Override
	public boolean hasAssignement(int mappedProjectId) {
		Query query = Query.select().where("PROJECT_MAPPING_ID = '" + mappedProjectId + "'");
		int count = ao.count(PlanValue.class, query);
		if (count > 0) {
			return true;
		}
		return false;
	}

	@Override
	public void addProjectIdToFilter(int filterId, Integer projectToAdd) {
		// Reads the stored list, adds the id if it is absent and saves; repeating the call with
		// the same id leaves the list text unchanged.
		Filter filter = getFilterById(filterId);
		String projectList = addValueToFilterString(filter.getProjectFilter(), projectToAdd);
		filter.setProjectFilter(projectList);
		filter.save();
	}

	@Override
	public void addResourceIdToFilter(int filterId, Integer resourceToAdd) {
		Filter filter = getFilterById(filterId);
		String resourceList = addValueToFilterString(filter.getResourceFilter(), resourceToAdd);
		filter.setResourceFilter(resourceList);
		filter.save();
	}

	private String addValueToFilterString(String filterString, Integer idToAdd) {
		// The list is parsed into a map keyed by id only to test membership; an id already present
		// returns the string untouched.
		Map<Integer, Integer> ids = ResourcePlaningUtil.convertStringToFilter(filterString);
		if (ids.containsKey(idToAdd)) {
			return filterString;
		}
		// A comma is added only when the string does not already end in one: "" plus 7 gives ",7",
		// "," plus 7 gives ",7", and ",5" plus 7 gives ",5,7".
		if (!filterString.endsWith(",")) {
			filterString += "," + idToAdd;
		} else {
			filterString += idToAdd;
		}
		return filterString;
	}

	@Override
	public int getDefaultAssignmentFilterIdForUser(int mappedResourceId) {
		// Get-or-create: the temporary project filter name is derived from the resource key and
		// looked up among project-type filters. On first use the filter is created with empty id
		// lists, so later calls return the same ID.
		Resource resource = resourceController.getResourceById(mappedResourceId);
		String filterName = ResourcePlaningUtil.getTempProjectFilterName(resource.getResourceKey());
		Filter filter = getFilterByName(filterName, Boolean.TRUE);
		if (filter == null) {
			filter = add(mappedResourceId, resource.getResourceKey(), filterName, Boolean.TRUE, "", "");
		}
		return filter.getID();
	}

	@Override
	public int getDefaultResourceFilterIdForUser(int mappedResourceId) {
		Resource resource = resourceController.getResourceById(mappedResourceId);
		// Same get-or-create as above, for the resource-type temporary filter.
		String filterName = ResourcePlaningUtil.getTempResourceFilterName(resource.getResourceKey());
		Filter filter = getFilterByName(filterName, Boolean.FALSE);
		if (filter == null) {
			filter = add(mappedResourceId, resource.getResourceKey(), filterName, Boolean.FALSE, "", "");
		}
		return filter.getID();
	}

	@Override
	public void changeFilterName(int filterId, String name) {
		// No uniqueness test is made here; checkFilterName performs that test separately.
		final Filter filter = ao.get(Filter.class, filterId);
		filter.setFilterName(name);
		filter.save();
	}

}
