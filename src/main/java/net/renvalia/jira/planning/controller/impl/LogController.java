/*
 * Reads the capacity, absence and assignment change-log tables through ActiveObjects. One group of
 * methods streams every row of a table and collects the distinct authors, resources or project
 * mappings that appear in it, for use as selection lists. The other group fetches log rows
 * filtered by author, resource, project mapping and a start time, joining the set conditions with
 * AND; only the author and the date are bound parameters. No state is kept between calls, and the
 * locale manager and authentication context serve only to build the date cutoff.
 */
package net.renvalia.jira.planning.controller.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.renvalia.jira.planning.controller.ILogController;
import net.renvalia.jira.planning.controller.IProjectMappingController;
import net.renvalia.jira.planning.controller.IResourceController;
import net.renvalia.jira.planning.model.LabelValueModel;
import net.renvalia.jira.planning.model.ao.AbsenceChangeLog;
import net.renvalia.jira.planning.model.ao.AssignmentChangeLog;
import net.renvalia.jira.planning.model.ao.CapacityChangeLog;
import net.renvalia.jira.planning.service.IConfigResourceService;

/**
 * Description. Provides queries on the change log tables
 * 
 */
public class LogController implements ILogController {

	private final ActiveObjects ao;
	private IConfigResourceService configResourceService;
	private IResourceController resourceController;
	private IProjectMappingController projectMappingController;

	/**
	 * Unlike the fields above, these two are not null-checked; they are dereferenced only when a
	 * change-log query gets a positive fromMillis.
	 */
	private final LocaleManager defaultLocaleManager;
	private final JiraAuthenticationContext authContext;

	public LogController(final ActiveObjects ao, IConfigResourceService configResourceService,
			IResourceController resourceController, IProjectMappingController projectMappingController,
			final LocaleManager defaultLocaleManager, JiraAuthenticationContext authContext) {
		this.ao = Preconditions.checkNotNull(ao);
		this.configResourceService = Preconditions.checkNotNull(configResourceService);
		this.resourceController = Preconditions.checkNotNull(resourceController);
		this.projectMappingController = Preconditions.checkNotNull(projectMappingController);
		this.defaultLocaleManager = defaultLocaleManager;
		this.authContext = authContext;
	}

	@Override
	public Collection<String> getCapacityAuthorList() {
		final Collection<String> returnList = new ArrayList<String>();

		// Streams every capacity log row and keeps each distinct author once, in the order first
		// read; contains on the list is a linear scan per row. A null author is kept once as null.
		ao.stream(CapacityChangeLog.class, new EntityStreamCallback<CapacityChangeLog, Integer>() {
			@Override
			public void onRowRead(CapacityChangeLog capacityChangeLog) {
				if (!returnList.contains(capacityChangeLog.getAuthor())) {
					returnList.add(capacityChangeLog.getAuthor());
				}
			}
		});

		return returnList;
	}

	@Override
	public Collection<String> getAbsenceAuthorList() {
		final Collection<String> returnList = new ArrayList<String>();

		// Same distinct-author collection as getCapacityAuthorList, over absence log rows.
		ao.stream(AbsenceChangeLog.class, new EntityStreamCallback<AbsenceChangeLog, Integer>() {
			@Override
			public void onRowRead(AbsenceChangeLog absenceChangeLog) {
				if (!returnList.contains(absenceChangeLog.getAuthor())) {
					returnList.add(absenceChangeLog.getAuthor());
				}
			}
		});

		return returnList;
	}

	@Override
	public Collection<String> getAssignmentAuthorList() {
		final Collection<String> returnList = new ArrayList<String>();

		// Same distinct-author collection as getCapacityAuthorList, over assignment log rows.
		ao.stream(AssignmentChangeLog.class, new EntityStreamCallback<AssignmentChangeLog, Integer>() {
			@Override
			public void onRowRead(AssignmentChangeLog assignmentChangeLog) {
				if (!returnList.contains(assignmentChangeLog.getAuthor())) {
					returnList.add(assignmentChangeLog.getAuthor());
				}
			}
		});

		return returnList;
	}

	@Override
	public Collection<LabelValueModel> getCapacityResourceList() {
		final Collection<LabelValueModel> returnList = new ArrayList<LabelValueModel>();
		final Map<Integer, Integer> uniqueMap = new HashMap<Integer, Integer>();
		// Only the ID and RESOURCE_ID columns are loaded, which is all the callback needs to reach
		// the related Resource.
		final Query query = Query.select("ID,RESOURCE_ID");

		ao.stream(CapacityChangeLog.class, query, new EntityStreamCallback<CapacityChangeLog, Integer>() {
			@Override
			public void onRowRead(CapacityChangeLog capacityChangeLog) {
				// Rows without a resource are skipped. uniqueMap records the resource IDs already
				// emitted, so each resource appears once, paired as its getResourceId text with
				// its numeric ID as a string; for example, ID 12 gives the value "12".
				if (capacityChangeLog.getResource() != null && !uniqueMap.containsKey(capacityChangeLog.getResource().getID())) {
					returnList.add(new LabelValueModel(capacityChangeLog.getResource().getResourceId(), capacityChangeLog.getResource().getID() + ""));
					uniqueMap.put(capacityChangeLog.getResource().getID(), capacityChangeLog.getResource().getID());
				}
			}
		});

		return returnList;
	}

	@Override
	public Collection<LabelValueModel> getAbsenceResourceList() {
		final Collection<LabelValueModel> returnList = new ArrayList<LabelValueModel>();
		final Map<Integer, Integer> uniqueMap = new HashMap<Integer, Integer>();
		final Query query = Query.select("ID,RESOURCE_ID");

		// Same per-resource list as getCapacityResourceList, built from absence log rows.
		ao.stream(AbsenceChangeLog.class, query, new EntityStreamCallback<AbsenceChangeLog, Integer>() {
			@Override
			public void onRowRead(AbsenceChangeLog absenceChangeLog) {
				if (absenceChangeLog.getResource() != null && !uniqueMap.containsKey(absenceChangeLog.getResource().getID())) {
					returnList.add(new LabelValueModel(absenceChangeLog.getResource().getResourceId(), absenceChangeLog.getResource().getID() + ""));
					uniqueMap.put(absenceChangeLog.getResource().getID(), absenceChangeLog.getResource().getID());
				}
			}
		});

		return returnList;
	}

	@Override
	public Collection<LabelValueModel> getAssignmentResourceList() {
		final Collection<LabelValueModel> returnList = new ArrayList<LabelValueModel>();
		final Map<Integer, Integer> uniqueMap = new HashMap<Integer, Integer>();
		final Query query = Query.select("ID,RESOURCE_ID");

		// Same per-resource list as getCapacityResourceList, built from assignment log rows.
		ao.stream(AssignmentChangeLog.class, query, new EntityStreamCallback<AssignmentChangeLog, Integer>() {
			@Override
			public void onRowRead(AssignmentChangeLog assignmentChangeLog) {
				if (assignmentChangeLog.getResource() != null && !uniqueMap.containsKey(assignmentChangeLog.getResource().getID())) {
					returnList.add(new LabelValueModel(assignmentChangeLog.getResource().getResourceId(), assignmentChangeLog.getResource().getID()
							+ ""));
					uniqueMap.put(assignmentChangeLog.getResource().getID(), assignmentChangeLog.getResource().getID());
				}
			}
		});

		return returnList;
	}

	@Override
	public Collection<LabelValueModel> getAssignmentProjectList() {
		final Collection<LabelValueModel> returnList = new ArrayList<LabelValueModel>();
		final Map<Integer, Integer> uniqueMap = new HashMap<Integer, Integer>();
		// Loads only ID and PROJECT_MAPPING_ID, deduplicates by project mapping ID and pairs each
		// mapping's getProjectId with that ID as text.
		final Query query = Query.select("ID,PROJECT_MAPPING_ID");

		ao.stream(AssignmentChangeLog.class, query, new EntityStreamCallback<AssignmentChangeLog, Integer>() {
			@Override
			public void onRowRead(AssignmentChangeLog assignmentChangeLog) {
				if (assignmentChangeLog.getProjectMapping() != null && !uniqueMap.containsKey(assignmentChangeLog.getProjectMapping().getID())) {
					returnList.add(new LabelValueModel(assignmentChangeLog.getProjectMapping().getProjectId(), assignmentChangeLog.getProjectMapping()
							.getID() + ""));
					uniqueMap.put(assignmentChangeLog.getProjectMapping().getID(), assignmentChangeLog.getProjectMapping().getID());
				}
			}
		});

		return returnList;
	}

	@Override
	public Collection<CapacityChangeLog> getCapacityChangeLogs(String author, int resourceId, Long fromMillis) {
		Query query = Query.select();

		// The unfiltered shortcut applies when no filter is positive and author is "-1". A null
		// author or null fromMillis throws here.
		if (author.equalsIgnoreCase("-1") && resourceId <= 0 && fromMillis <= 0) {
			// With no condition, the query selects every capacity log row.
			CapacityChangeLog[] capacitys = ao.find(CapacityChangeLog.class, query);
			return Arrays.asList(capacitys);
		}

		// first stays true until a condition has been appended, so " AND " goes only between
		// conditions and never before the first.
		boolean first = true;

		final String and = " AND ";
		final StringBuffer where = new StringBuffer();
		// Starts empty so that, when author is "-1", the date can still be appended at index 0.
		Object[] params = new Object[0];

		// Any author other than "-1" becomes a bound equality condition.
		if (!author.equalsIgnoreCase("-1")) {
			where.append("AUTHOR = ?");
			// params holds the values of the set conditions that are bound, AUTHOR first, then
			// CHANGE_DATE.
			params = new Object[] { author };
			first = false;
		}

		// The resource id is written into the clause as a quoted literal instead of being bound,
		// so it adds nothing to params, and the placeholders stay matched to AUTHOR and
		// CHANGE_DATE.
		if (resourceId > 0) {
			if (!first) {
				where.append(and);
			}
			where.append("RESOURCE_ID = '" + resourceId + "'");
			first = false;
		}

		if (fromMillis > 0) {
			// The calendar uses the logged-in user's locale. The cutoff is bound as that instant.
			final Calendar from = Calendar.getInstance(defaultLocaleManager.getLocaleFor(authContext.getLoggedInUser()));
			from.setTimeInMillis(fromMillis);

			if (!first) {
				where.append(and);
			}
			where.append("CHANGE_DATE >= ?");
			// The array grows by one so that the date lands after the author when both are set.
			// Example: author "a", resourceId 3 and fromMillis 1000 give "AUTHOR = ? AND
			// RESOURCE_ID = '3' AND CHANGE_DATE >= ?" with params [a, the Date at 1000 ms].
			params = Arrays.copyOf(params, params.length + 1);
			params[params.length - 1] = from.getTime();
			first = false;
		}

		// At least one condition is present here, because the shortcut above returned when none
		// was set.
		query.where(where.toString(), params);

		CapacityChangeLog[] capacitys = ao.find(CapacityChangeLog.class, query);
		// Arrays.asList wraps the found array in a fixed-size list, so callers cannot add or
		// remove entries.
		return Arrays.asList(capacitys);
	}

	@Override
	public Collection<AbsenceChangeLog> getAbsenceChangeLogs(String author, int resourceId, Long fromMillis) {
		Query query = Query.select();

		// Same rules as getCapacityChangeLogs: "-1" means any author, and values up to 0 mean no
		// filter.
		if (author.equalsIgnoreCase("-1") && resourceId <= 0 && fromMillis <= 0) {
			AbsenceChangeLog[] absences = ao.find(AbsenceChangeLog.class, query);
			return Arrays.asList(absences);
		}

		boolean first = true;

		final String and = " AND ";
		final StringBuffer where = new StringBuffer();
		Object[] params = new Object[0];

		// The clause is built in the same order and with the same binding as in
		// getCapacityChangeLogs.
		if (!author.equalsIgnoreCase("-1")) {
			where.append("AUTHOR = ?");
			params = new Object[] { author };
			first = false;
		}
		if (resourceId > 0) {
			if (!first) {
				where.append(and);
			}
			where.append("RESOURCE_ID = '" + resourceId + "'");
			first = false;
		}

		if (fromMillis > 0) {
			final Calendar from = Calendar.getInstance(defaultLocaleManager.getLocaleFor(authContext.getLoggedInUser()));
			from.setTimeInMillis(fromMillis);

			if (!first) {
				where.append(and);
			}
			where.append("CHANGE_DATE >= ?");
			params = Arrays.copyOf(params, params.length + 1);
			params[params.length - 1] = from.getTime();
			first = false;
		}

		query.where(where.toString(), params);

		AbsenceChangeLog[] absences = ao.find(AbsenceChangeLog.class, query);
		return Arrays.asList(absences);

	}

	@Override
	public Collection<AssignmentChangeLog> getAssignmentChangeLogs(String author, int projectMappingId, int resourceId, Long fromMillis) {
		Query query = Query.select();

		// Here the project filter must also be up to 0 for the unfiltered shortcut to apply.
		if (author.equalsIgnoreCase("-1") && projectMappingId <= 0 && resourceId <= 0 && fromMillis <= 0) {
			AssignmentChangeLog[] assignments = ao.find(AssignmentChangeLog.class, query);
			return Arrays.asList(assignments);
		}

		boolean first = true;

		final String and = " AND ";
		final StringBuffer where = new StringBuffer();
		Object[] params = new Object[0];

		if (!author.equalsIgnoreCase("-1")) {
			where.append("AUTHOR = ?");
			params = new Object[] { author };
			first = false;
		}

		// The project mapping condition comes after the author and before the resource. Like the
		// resource id it is inlined as a quoted literal, so params still hold only the author and
		// the date.
		if (projectMappingId > 0) {
			if (!first) {
				where.append(and);
			}
			where.append("PROJECT_MAPPING_ID = '" + projectMappingId + "'");
			first = false;
		}

		if (resourceId > 0) {
			if (!first) {
				where.append(and);
			}
			where.append("RESOURCE_ID = '" + resourceId + "'");
			first = false;
		}

		if (fromMillis > 0) {
			final Calendar from = Calendar.getInstance(defaultLocaleManager.getLocaleFor(authContext.getLoggedInUser()));
			from.setTimeInMillis(fromMillis);

			if (!first) {
				where.append(and);
			}
			where.append("CHANGE_DATE >= ?");
			// Example: author "-1", projectMappingId 4, resourceId 0 and fromMillis 5000 give
			// "PROJECT_MAPPING_ID = '4' AND CHANGE_DATE >= ?" with params holding just the date.
			params = Arrays.copyOf(params, params.length + 1);
			params[params.length - 1] = from.getTime();
			first = false;
		}

		query.where(where.toString(), params);

		AssignmentChangeLog[] assignments = ao.find(AssignmentChangeLog.class, query);
		return Arrays.asList(assignments);
	}

}
