/*
 * Builds the weekly planning view for resources and projects by combining stored plan values with
 * capacity and absence figures. It also answers single figures such as planned, rest and capacity
 * hours and a percentage assignment level. Most methods turn a week into its first and last day
 * with CalendarUtil and hand the day-level work to the plan, capacity, absence, resource and
 * project mapping controllers; two methods stream PlanValue rows from ActiveObjects directly. Most
 * methods taking Long ids first resolve a mapped id to the stored entity id and return zero when
 * nothing matches, while int overloads expect the entity id already.
 * getCalendarWeeksforProjectListInPeriod fills two per-thread caches of capacity and absence maps
 * for every resource over the whole period, lets the capacity and absence lookups read from them
 * while the weeks are built, and clears them in a finally block.
 */
package net.renvalia.jira.planning.controller.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.renvalia.jira.planning.controller.IAbsencePeriodController;
import net.renvalia.jira.planning.controller.ICalendarWeekCapacityValueController;
import net.renvalia.jira.planning.controller.ICalendarWeekPlanValueController;
import net.renvalia.jira.planning.controller.ICapacityPeriodController;
import net.renvalia.jira.planning.controller.IPlanPeriodController;
import net.renvalia.jira.planning.controller.IProjectMappingController;
import net.renvalia.jira.planning.controller.IResourceController;
import net.renvalia.jira.planning.model.CalendarWeek;
import net.renvalia.jira.planning.model.Config;
import net.renvalia.jira.planning.model.ResourcePlaningProject;
import net.renvalia.jira.planning.model.ResourcePlaningResource;
import net.renvalia.jira.planning.model.WeekSubSection;
import net.renvalia.jira.planning.model.WeekValueSection;
import net.renvalia.jira.planning.model.ao.PlanValue;
import net.renvalia.jira.planning.model.ao.ProjectMapping;
import net.renvalia.jira.planning.model.ao.Resource;
import net.renvalia.jira.planning.service.IConfigResourceService;
import net.renvalia.jira.planning.util.CalendarUtil;

/**
 * Apart from the lazily loaded config, the instance keeps no request state of its own; the caches
 * live in static ThreadLocals, so every instance used on one thread shares them.
 */
public class CachingPlanValueController implements ICalendarWeekPlanValueController {

	private final ICapacityPeriodController capacityPeriodController;
	private final IAbsencePeriodController absencePeriodController;
	private final IPlanPeriodController planPeriodController;
	private final IResourceController resourceController;
	private final IProjectMappingController projectMappingController;
	private final ICalendarWeekCapacityValueController calendarWeekCapacityValueController;
	private final LocaleManager defaultLocaleManager;
	private final JiraAuthenticationContext authContext;
	private final IConfigResourceService configResourceService;
	/**
	 * Filled on the first call to getConfig and kept for the life of the instance; the week
	 * builders below read the configuration afresh each time instead.
	 */
	private Config config;
	/**
	 * Per-thread cache from resource id to that resource's day-by-day capacity map, shared by all
	 * instances because it is static. An empty map means no cache is active, and getUserCapacity
	 * then queries the capacity controller.
	 */
	private static final ThreadLocal<Map<Integer,Map<Date, Double>>> CAPACITY_USER_LOCAL = new ThreadLocal<Map<Integer,Map<Date,Double>>>();
	/**
	 * Same per-thread arrangement for absence maps, read by getUserAbsence; initializeMaps fills
	 * it together with the capacity cache and cleanup empties both.
	 */
	private static final ThreadLocal<Map<Integer,Map<Date, Double>>> ABSENCE_USER_LOCAL = new ThreadLocal<Map<Integer,Map<Date,Double>>>();

	@Override
	public Collection<String> getAllUser() {

		return new ArrayList<String>();
	}

	/**
	 * Every dependency is required: Preconditions.checkNotNull throws NullPointerException on a
	 * null argument, so a missing collaborator fails at construction rather than on first use.
	 */
	public CachingPlanValueController(
            ActiveObjects ao,
            JiraAuthenticationContext authContext,
            LocaleManager defaultLocaleManager,
            ICapacityPeriodController capacityPeriodController,
            IAbsencePeriodController absencePeriodController,
            IPlanPeriodController planPeriodController,
            ICalendarWeekCapacityValueController calendarWeekCapacityValueController,
            IResourceController resourceController,
            IProjectMappingController projectMappingController,
            IConfigResourceService configResourceService) {
		this.ao = Preconditions.checkNotNull(ao);
		this.authContext = Preconditions.checkNotNull(authContext);
		this.defaultLocaleManager = Preconditions.checkNotNull(defaultLocaleManager);
		this.capacityPeriodController = Preconditions.checkNotNull(capacityPeriodController);
		this.absencePeriodController = Preconditions.checkNotNull(absencePeriodController);
		this.planPeriodController = Preconditions.checkNotNull(planPeriodController);
		this.resourceController = Preconditions.checkNotNull(resourceController);
		this.projectMappingController = Preconditions.checkNotNull(projectMappingController);
		this.calendarWeekCapacityValueController = Preconditions.checkNotNull(calendarWeekCapacityValueController);
		this.configResourceService = Preconditions.checkNotNull(configResourceService);
	}

	/**
	 * Builds one CalendarWeek per entry of period, in the same order, holding the week and the
	 * capacity configuration but no plan values; an empty array gives an empty list.
	 */
	@Override
	public Collection<CalendarWeek> getCalendarWeeksforPeriod(Calendar[] period) {

		Locale locale = defaultLocaleManager.getLocaleFor(authContext.getLoggedInUser());
		Collection<CalendarWeek> weeks = new ArrayList<CalendarWeek>();
		for (int i = 0; i < period.length; i++) {
			weeks.add(getCalendarWeek(locale, period[i]));
		}
		return weeks;
	}

	/**
	 * Reads the capacity configuration afresh on every call; the week's locale comes from the
	 * logged-in user's locale setting.
	 */
	private CalendarWeek getCalendarWeek(Locale locale, Calendar week) {

		Config config = configResourceService.getCapacityConfigValues();
		return new CalendarWeek(defaultLocaleManager.getLocaleFor(authContext.getLoggedInUser()),
				week, config);
	}

	/**
	 * Precondition: period holds at least one week, since period[0] is read unguarded. The cached
	 * range runs from the first entry to the last day of the last entry's week, so the cached maps
	 * only cover every built week when the entries are in ascending order.
	 */
	@Override
	public Collection<CalendarWeek> getCalendarWeeksforProjectListInPeriod(Calendar[] period,
			Collection<ResourcePlaningProject> projectList, Collection<ResourcePlaningResource> resourceList) {

		Locale locale = defaultLocaleManager.getLocaleFor(authContext.getLoggedInUser());
		Calendar from = period[0];
		Calendar to = CalendarUtil.getEndDayCalendarForWeek(locale, period[period.length - 1]);
		Collection<CalendarWeek> weeks = new ArrayList<CalendarWeek>();
		try {
			// Loads capacity and absence for every resource once for the whole range, so the
			// per-week sums below read from memory instead of asking the controllers again for
			// each week and resource.
			initializeMaps(locale, projectList, resourceList, from, to);
			for (int i = 0; i < period.length; i++) {
				weeks.add(getCalendarWeekValuesforProjects(locale, period[i], projectList, resourceList));
			}
		} finally {
			// Clears the caches after all weeks are built, or when building fails, so later calls
			// on this thread query the controllers again.
			cleanup();
		}
		return weeks;
	}

	/**
	 * Empties both caches of the current thread; the ThreadLocals stay set to the now empty maps,
	 * which getUserCapacity and getUserAbsence read as no cache active.
	 */
	public void cleanup() {

		getCapacityUserMap().clear();
		getAbsenceUserMap().clear();
	}

	/**
	 * Fills the per-thread caches with one capacity map and one absence map per resource, each
	 * spanning from to to. A resource id repeated in resources overwrites its earlier entry with a
	 * map for the same range. The cached capacity map comes from
	 * getCompleteCapacityMapForUserAndPeriod, whereas the uncached path in getUserCapacity calls
	 * getValueMapForUserAndPeriod.
	 */
	public void initializeMaps(Locale locale, Collection<ResourcePlaningProject> projectList,
			Collection<ResourcePlaningResource> resources, Calendar from, Calendar to) {

		for (ResourcePlaningResource resourcePlaningResource : resources) {
			Map<Date, Double> capacityMap = capacityPeriodController.getCompleteCapacityMapForUserAndPeriod(locale,
					resourcePlaningResource.getId(), from.getTime(), to.getTime());
			Map<Date, Double> absenceMap = absencePeriodController.getCompleteValueMapForUserAndPeriod(locale,
					resourcePlaningResource.getId(), from.getTime(), to.getTime());
			getCapacityUserMap().put(resourcePlaningResource.getId(), capacityMap);
			getAbsenceUserMap().put(resourcePlaningResource.getId(), absenceMap);
		}
	}

	/**
	 * Performs the same loading as initializeMaps into the same per-thread caches; after either
	 * one, the caches stay filled until cleanup runs.
	 */
	public void initializeMapsInternal(Locale locale, Collection<ResourcePlaningProject> projectList,
			Collection<ResourcePlaningResource> resources, Calendar from, Calendar to) {

		for (ResourcePlaningResource resourcePlaningResource : resources) {
			Map<Date, Double> capacityMap = capacityPeriodController.getCompleteCapacityMapForUserAndPeriod(locale,
					resourcePlaningResource.getId(), from.getTime(), to.getTime());
			Map<Date, Double> absenceMap = absencePeriodController.getCompleteValueMapForUserAndPeriod(locale,
					resourcePlaningResource.getId(), from.getTime(), to.getTime());
			getCapacityUserMap().put(resourcePlaningResource.getId(), capacityMap);
			getAbsenceUserMap().put(resourcePlaningResource.getId(), absenceMap);
		}
	}

	/**
	 * Builds one week in two views. projectMap keeps, per project, each resource's planned hours
	 * on that project plus the project total, and resourcesMap regroups the same numbers per
	 * resource across projects. Each project id is used as a project mapping id by the calls
	 * below.
	 */
	@Override
	public CalendarWeek getCalendarWeekValuesforProjects(Locale locale, Calendar week,
			Collection<ResourcePlaningProject> projectList, Collection<ResourcePlaningResource> resourceList) {

		Map<Integer, WeekSubSection> projectMap = new HashMap<Integer, WeekSubSection>();
		Map<Integer, WeekSubSection> resourcesMap = new HashMap<Integer, WeekSubSection>();
		// cal is the week's first day for the locale; it is passed down as the week argument, and
		// the callees derive the start and end days from it again.
		Calendar cal = CalendarUtil.getStartDayCalendarForWeek(locale, week);

		for (Iterator<ResourcePlaningProject> iterator = projectList.iterator(); iterator.hasNext();) {
			ResourcePlaningProject project = iterator.next();
			WeekSubSection currentSubSection = getWeekSubSection(locale, cal, project.getProjectId(), resourceList);
			projectMap.put(project.getProjectId(), currentSubSection);
			Map<Integer, Double> projectWeekValues = currentSubSection.getSectionValues();
			// Feeds this project's per-resource sums into the resource view; a resource met for
			// the first time here also gets its overall, rest and assignment figures computed for
			// the week.
			this.addWeekValuesToResourceMap(locale, project.getProjectId(), projectWeekValues, resourcesMap, cal);
		}

		Config config = configResourceService.getCapacityConfigValues();
		return new CalendarWeek(defaultLocaleManager.getLocaleFor(authContext.getLoggedInUser()),
				week, resourcesMap, projectMap, config);
	}

	/**
	 * Combines the per-resource sums for one project with the project's total planned hours in the
	 * week. The total comes from the int overload of getProjectSumForCalendarWeek, which is 0.0
	 * when no mapping has that id, and it covers all resources, so it may differ from the sum of
	 * the listed ones.
	 */
	@Override
	public WeekSubSection getWeekSubSection(Locale locale, Calendar week, int projectId,
			Collection<ResourcePlaningResource> resourceList) {

		WeekSubSection projectSubSection = new WeekSubSection(projectId, getWeekValueSectionMap(locale, projectId,
				week, resourceList));
		projectSubSection.setOverallSum(getProjectSumForCalendarWeek(locale, projectId, week));
		return projectSubSection;
	}

	/**
	 * Maps each listed resource id to its planned hours on the project in the week. Resources with
	 * no plan rows map to 0.0, and a repeated resource id simply recomputes the same number.
	 */
	@Override
	public Map<Integer, Double> getWeekValueSectionMap(Locale locale, int projectId, Calendar week,
			Collection<ResourcePlaningResource> resourceList) {

		Map<Integer, Double> returnMap = new HashMap<Integer, Double>();
		Iterator<ResourcePlaningResource> iterator = resourceList.iterator();
		while (iterator.hasNext()) {
			ResourcePlaningResource resourcePlaningResource = iterator.next();
			Double section = getWeekValueSectionSum(locale, projectId, resourcePlaningResource.getId(), week);
			returnMap.put(resourcePlaningResource.getId(), section);
		}
		return returnMap;
	}

	/**
	 * Sums the capacity column of all PlanValue rows for this resource and project mapping whose
	 * date lies between the week's first and last day, both inclusive. The two int ids are written
	 * into the where clause while the dates are bound as parameters. With no matching rows the
	 * result is 0.0; rows of 2.5 and 4.0 give 6.5.
	 */
	@Override
	public Double getWeekValueSectionSum(Locale locale, int projectMappingId, int resourceId, Calendar week) {

		// The anonymous callback cannot assign a local variable, so rows are collected into this
		// final list and summed after streaming ends.
		final ArrayList<Double> retvalList = new ArrayList<Double>();
		Calendar from = CalendarUtil.getStartDayCalendarForWeek(locale, week);
		Calendar to = CalendarUtil.getEndDayCalendarForWeek(locale, week);
		ao.stream(PlanValue.class,
				Query.select("ID,CAPACITY_DATE,CAPACITY").where("RESOURCE_ID = '" + resourceId
						+ "' AND PROJECT_MAPPING_ID = '" + projectMappingId
						+ "' AND CAPACITY_DATE >= ? AND CAPACITY_DATE <= ?", from.getTime(), to.getTime()), new EntityStreamCallback<PlanValue, Integer>() {

					@Override
					public void onRowRead(PlanValue plan) {
						retvalList.add(plan.getCapacity());
					}

				});
		Double retval = 0.0d;
		for (Iterator<Double> iterator = retvalList.iterator(); iterator.hasNext();) {
			retval = retval + iterator.next();
		}
		return retval;
	}

	/**
	 * Returns the project's planned hours for the resource per day of the week, keyed by
	 * Calendar.DAY_OF_WEEK. For example, one row of 4.0 on the week's Tuesday gives
	 * Calendar.TUESDAY mapped to 4.0 and 0.0 for every other day. If two rows share a date, the
	 * one streamed later wins.
	 */
	@Override
	public WeekValueSection getWeekValueSection(Locale locale, int projectMappingId, int resourceId, Calendar week) {

		Calendar from = CalendarUtil.getStartDayCalendarForWeek(locale, week);
		Calendar to = CalendarUtil.getEndDayCalendarForWeek(locale, week);

		final Map<Date, Double> projectPlanValueMap = new HashMap<>();
		// One Calendar is reused for every row; Calendar.getTime returns a new Date on each call,
		// so stored keys do not change as cal moves on.
		Calendar cal = Calendar.getInstance(locale);
		ao.stream(PlanValue.class,
				Query.select("ID,CAPACITY_DATE,CAPACITY").where("RESOURCE_ID = '" + resourceId
						+ "' AND PROJECT_MAPPING_ID = '" + projectMappingId
						+ "' AND CAPACITY_DATE >= ? AND CAPACITY_DATE <= ?", from.getTime(), to.getTime()), new EntityStreamCallback<PlanValue, Integer>() {

					@Override
					public void onRowRead(PlanValue plan) {
						cal.setTime(plan.getCapacityDate());
						projectPlanValueMap.put(cal.getTime(), plan.getCapacity());
					}

				});
		Map<Integer, Double> planMap = convertPlanMapToDoubleValues(locale, week, projectPlanValueMap);
		return new WeekValueSection(planMap);
	}

	/**
	 * Walks each day from the first to the last day of the week inclusive and looks it up in
	 * planValueMap by Date equality, so a value is found only when its stored date equals that
	 * day's Date to the millisecond. Days without an entry get 0.0, so the result has one key per
	 * day walked.
	 */
	private Map<Integer, Double> convertPlanMapToDoubleValues(Locale locale, Calendar week,
			Map<Date, Double> planValueMap) {

		Map<Integer, Double> weekValueMap = new HashMap<>();
		Calendar from = CalendarUtil.getStartDayCalendarForWeek(locale, week);
		Calendar to = CalendarUtil.getEndDayCalendarForWeek(locale, week);
		// Cloned so the loop can advance the day without moving from.
		Calendar currentDay = (Calendar) from.clone();

		while (!currentDay.after(to)) {
			if (planValueMap.containsKey(currentDay.getTime())) {
				weekValueMap.put(currentDay.get(Calendar.DAY_OF_WEEK), planValueMap.get(currentDay.getTime()));
			} else {
				weekValueMap.put(currentDay.get(Calendar.DAY_OF_WEEK), 0.0d);
			}
			currentDay.add(Calendar.DAY_OF_YEAR, 1);
		}
		return weekValueMap;
	}

	/**
	 * Adds the hours already planned on this project to the resource's rest capacity over the
	 * period; for example, a rest of 10.0 and 6.0 planned here give 16.0. Both ids are mapped ids,
	 * and an unknown project or resource gives 0.0 before any sum is computed.
	 */
	@Override
	public Double getRestCapacitySumForUserAndProjectAndPeriod(Locale locale, Long projectId, Long resourceId,
			Calendar from, Calendar to) {

		ProjectMapping mapping = projectMappingController.getProjectMappingByProjectId(projectId);
		if (mapping == null) {
			return 0.0d;
		}
		Resource resource = resourceController.getResourceByMappedResourceId(resourceId);
		if (resource == null) {
			return 0.0d;
		}
		Double sumOnSelectedProject = planPeriodController.getPlannedSumForUserAndProjectAndPeriod(locale,
				mapping.getID(), resource.getID(), from, to);

		Double restSum = getRestCapacitySumForUserAndPeriod(locale, resource.getID(), from, to);
		return restSum + sumOnSelectedProject;
	}

	/**
	 * Same sum for one calendar week, but with ids that are already entity ids, so there are no
	 * lookups and no zero result for unknown ids.
	 */
	@Override
	public Double getRestCapacitySumForUserAndCalendarWeek(Locale locale, int projectMappingId, int resourceId,
			Calendar week) {

		Calendar from = CalendarUtil.getStartDayCalendarForWeek(locale, week);
		Calendar to = CalendarUtil.getEndDayCalendarForWeek(locale, week);
		Double sumOnSelectedProject = getPlannedSumForUserAndProjectAndCalendarWeek(locale, projectMappingId,
				resourceId, week);

		Double rest = getRestCapacitySumForUserAndPeriod(locale, resourceId, from, to);
		return rest + sumOnSelectedProject;
	}

	private Double getPlannedSumForUserAndProjectAndCalendarWeek(Locale locale, int projectMappingId, int resourceId,
			Calendar week) {

		Calendar from = CalendarUtil.getStartDayCalendarForWeek(locale, week);
		Calendar to = CalendarUtil.getEndDayCalendarForWeek(locale, week);
		return planPeriodController.getPlannedSumForUserAndProjectAndPeriod(locale, projectMappingId, resourceId, from,
				to);
	}

	private Double getPlannedSumForUserAndCalendarWeek(Locale locale, int resourceId, Calendar week) {

		return planPeriodController.getPlannedSumForUserAndCalendarWeek(locale, resourceId, week);
	}

	/**
	 * The plan values are recorded with the logged-in user's key as author, so a logged-in user is
	 * required here; the distribution itself is done by the plan period controller.
	 */
	@Override
	public void distributeFixedAssignmentInFixedPeriod(Locale locale, Long projectId, Long resourceId, Calendar from,
			Calendar to, Double planValue) {

		String author = this.authContext.getLoggedInUser().getKey();
		planPeriodController.distributeAssignmentEqualOnAvailableDays(author, locale, projectId, resourceId,
				from.getTime(), to.getTime(), planValue);
	}

	/**
	 * Same author handling as the fixed distribution above; only the plan period controller method
	 * differs.
	 */
	@Override
	public void distributeEvenAssignmentValueInFixedPeriod(Locale locale, Long projectId, Long resourceId, Calendar from,
			Calendar to, Double planValue) {

		String author = this.authContext.getLoggedInUser().getKey();
		planPeriodController.distributeEvenAssignmentValueInFixedPeriod(author, locale, projectId, resourceId,
				from.getTime(), to.getTime(), planValue);
	}

	/**
	 * Sums per-day capacity over from to to inclusive, counting missing and negative days as 0.0;
	 * days of 8.0, -1.0 and no entry add up to 8.0. It goes through getUserCapacity, so on a
	 * thread whose cache is filled it reads the cached map.
	 */
	@Override
	public Double getCapacitySumForUserAndPeriod(Locale locale, Long resourceId, Calendar from, Calendar to) {

		Double retval = 0.0d;
		Resource resource = resourceController.getResourceByMappedResourceId(resourceId);
		if (resource == null) {
			return retval;
		}
		Calendar currentDay = (Calendar) from.clone();
		Map<Date, Double> capacityMap = getUserCapacity(locale, resource.getID(), from.getTime(), to.getTime());
		while (!currentDay.after(to)) {
			Double capa = capacityMap.get(currentDay.getTime());
			if (capa == null) {
				capa = 0.0d;
			}
			if (capa < 0d) {
				capa = 0.0d;
			}
			retval = retval + capa;
			currentDay.add(Calendar.DAY_OF_YEAR, 1);
		}
		return retval;
	}

	/**
	 * Takes a mapped resource id and gives 0.0 when it resolves to nothing; the int overload below
	 * expects the entity id.
	 */
	@Override
	public Double getResourceSumForCalendarWeek(Locale locale, Long resourceId, Calendar week) {

		Resource resource = resourceController.getResourceByMappedResourceId(resourceId);
		if (resource == null) {
			return 0.0d;
		}
		return getPlannedSumForUserAndCalendarWeek(locale, resource.getID(), week);
	}

	/**
	 * Planned hours of the resource over the week across all projects.
	 */
	public Double getResourceSumForCalendarWeek(Locale locale, int resourceId, Calendar week) {

		return getPlannedSumForUserAndCalendarWeek(locale, resourceId, week);
	}

	/**
	 * Rest capacity over the week for a mapped resource id; an unknown resource gives 0.0.
	 */
	@Override
	public Double getResourceRestSum(Locale locale, Long resourceId, Calendar week) {

		Resource resource = resourceController.getResourceByMappedResourceId(resourceId);
		if (resource == null) {
			return 0.0d;
		}
		Calendar from = CalendarUtil.getStartDayCalendarForWeek(locale, week);
		Calendar to = CalendarUtil.getEndDayCalendarForWeek(locale, week);
		return getRestCapacitySumForUserAndPeriod(locale, resource.getID(), from, to);
	}

	/**
	 * Int overload taking the entity id directly, used by addWeekValuesToResourceMap.
	 */
	public Double getResourceRestSum(Locale locale, int resourceId, Calendar week) {

		Calendar from = CalendarUtil.getStartDayCalendarForWeek(locale, week);
		Calendar to = CalendarUtil.getEndDayCalendarForWeek(locale, week);
		return getRestCapacitySumForUserAndPeriod(locale, resourceId, from, to);
	}

	/**
	 * Total planned hours of all resources on the project in the week, found by the project id's
	 * mapping; no mapping gives 0.0.
	 */
	@Override
	public Double getProjectSumForCalendarWeek(Locale locale, Long projectId, Calendar week) {

		ProjectMapping mapping = projectMappingController.getProjectMappingByProjectId(projectId);
		if (mapping == null) {
			return 0.0d;
		}
		Calendar from = CalendarUtil.getStartDayCalendarForWeek(locale, week);
		Calendar to = CalendarUtil.getEndDayCalendarForWeek(locale, week);
		return planPeriodController.getPlannedSumForProjectAndPeriod(locale, mapping.getID(), from, to);
	}

	/**
	 * Unlike the Long overload, this looks the mapping up by its own id and passes that same id
	 * on; a missing mapping still gives 0.0.
	 */
	public Double getProjectSumForCalendarWeek(Locale locale, int projectMappingId, Calendar week) {

		ProjectMapping mapping = projectMappingController.getProjectMappingById(projectMappingId);
		if (mapping == null) {
			return 0.0d;
		}
		Calendar from = CalendarUtil.getStartDayCalendarForWeek(locale, week);
		Calendar to = CalendarUtil.getEndDayCalendarForWeek(locale, week);
		return planPeriodController.getPlannedSumForProjectAndPeriod(locale, mapping.getID(), from, to);
	}

	/**
	 * Planned hours of one resource on one project for the week, after translating both mapped
	 * ids; either unknown id gives 0.0.
	 */
	@Override
	public Double getPlanValue(Locale locale, Long projectId, Long resourceId, Calendar week) {

		ProjectMapping mapping = projectMappingController.getProjectMappingByProjectId(projectId);
		if (mapping == null) {
			return 0.0d;
		}
		Resource resource = resourceController.getResourceByMappedResourceId(resourceId);
		if (resource == null) {
			return 0.0d;
		}
		Calendar from = CalendarUtil.getStartDayCalendarForWeek(locale, week);
		Calendar to = CalendarUtil.getEndDayCalendarForWeek(locale, week);
		return planPeriodController.getPlannedSumForUserAndProjectAndPeriod(locale, mapping.getID(), resource.getID(),
				from, to);
	}

	/**
	 * Counts the weeks the capacity controller returns for the resolved resource within the
	 * period.
	 */
	@Override
	public int getCalendarWeeksWithCapacity(Locale locale, Long resourceId, Calendar from, Calendar to) {

		Resource resource = resourceController.getResourceByMappedResourceId(resourceId);
		if (resource == null) {
			return 0;
		}
		return capacityPeriodController.getWeeksWithCapacity(locale, resource.getID(), from, to).length;
	}

	/**
	 * Passes the given id to the plan controller as it is, without resolving it through the
	 * resource controller as the capacity counterpart does.
	 */
	@Override
	public int getCalendarWeeksWithAvailability(Locale locale, Long resourceId, Calendar from, Calendar to) {

		return planPeriodController.getWeeksWithAvailability(locale, resourceId, from, to).length;
	}

	/**
	 * Counts the days the capacity controller returns for the resolved resource; an unknown
	 * resource gives 0.
	 */
	@Override
	public int getDaysWithCapacity(Locale locale, Long resourceId, Calendar from, Calendar to) {

		Resource resource = resourceController.getResourceByMappedResourceId(resourceId);
		if (resource == null) {
			return 0;
		}
		return capacityPeriodController.getDaysWithCapacity(locale, resource.getID(), from, to).length;
	}

	/**
	 * Like getCalendarWeeksWithAvailability, the id goes to the plan controller unresolved.
	 */
	@Override
	public int getDaysWithAvailability(Locale locale, Long resourceId, Calendar from, Calendar to) {

		return planPeriodController.getDaysWithAvailibility(locale, resourceId, from, to).length;
	}

	/**
	 * Loads the capacity configuration on the first call and returns the same object on every
	 * later call.
	 */
	public Config getConfig() {

		if (this.config == null) {
			this.config = configResourceService.getCapacityConfigValues();
		}
		return this.config;
	}

	@SuppressWarnings("unused")
	private Map<Date, Double> getCompletePlanValueMapForUserAndCalendarWeek(Locale locale, int resourceId,
			Calendar week) {

		Calendar from = CalendarUtil.getStartDayCalendarForWeek(locale, week);
		Calendar to = CalendarUtil.getEndDayCalendarForWeek(locale, week);
		return getCompletePlanValueMapForUserAndCalendarWeek(locale, resourceId, from, to);
	}

	@SuppressWarnings("unused")
	private Map<Date, Double> getCompletePlanValueMapForUserAndProjectAndCalendarWeek(Locale locale,
			int projectMappingId, int resourceId, Calendar week) {

		Calendar from = CalendarUtil.getStartDayCalendarForWeek(locale, week);
		Calendar to = CalendarUtil.getEndDayCalendarForWeek(locale, week);
		return getCompletePlanValueMapForUserAndProjectAndCalendarWeek(locale, projectMappingId, resourceId, from, to);
	}

	private Map<Date, Double> getCompletePlanValueMapForUserAndCalendarWeek(Locale locale, int resourceId, Calendar from,
			Calendar to) {

		return planPeriodController.getCompleteValueMapForUserAndPeriod(locale, resourceId, from, to);
	}

	private Map<Date, Double> getCompletePlanValueMapForUserAndProjectAndCalendarWeek(Locale locale,
			int projectMappingId, int resourceId, Calendar from, Calendar to) {

		return planPeriodController.getCompleteValueMapForResourceAndProjectAndPeriod(locale, projectMappingId,
				resourceId, from, to);
	}

	private Map<Date, Double> getRestCapacityMapForUserAndCalendarWeek(Locale locale, int resourceId,
			Map<Date, Double> planWeekValueMap, int year, int week) {

		Map<Date, Double> retval = new HashMap<Date, Double>();
		Calendar from = CalendarUtil.getFrom(locale, year, week);
		Calendar to = CalendarUtil.getTo(locale, year, week);
		Map<Date, Double> capacityMap = getUserCapacity(locale, resourceId, from.getTime(), to.getTime());
		Map<Date, Double> absenceMap = getUserAbsence(locale, resourceId, from.getTime(), to.getTime());
		Calendar currentDay = (Calendar) from.clone();
		while (!currentDay.after(to)) {
			Double capa = capacityMap.get(currentDay.getTime());
			if (capa == null) {
				capa = 0.0d;
			}
			Double absence = absenceMap.get(currentDay.getTime());
			Double plan = planWeekValueMap.get(currentDay.getTime());

			Double value = capa - absence;
			if (plan == null) {
				plan = 0.0d;
			}
			value = value - plan;
			retval.put(currentDay.getTime(), value);
			currentDay.add(Calendar.DAY_OF_YEAR, 1);
		}
		return retval;
	}

	/**
	 * For each resource in projectWeekValues, either appends this project's value to the
	 * resource's existing subsection or creates the subsection. The overall sum, rest sum and
	 * assignment level are computed only on creation, so each resource costs these lookups once
	 * per week however many projects it appears in. The assignment level is a percentage truncated
	 * by intValue, so 66.7 becomes 66.
	 */
	private void addWeekValuesToResourceMap(Locale locale, Integer projectId,
			Map<Integer, Double> projectWeekValues, Map<Integer, WeekSubSection> resourcesMap, Calendar week) {

		Iterator<Integer> iterator = projectWeekValues.keySet().iterator();
		while (iterator.hasNext()) {
			Integer resourceId = iterator.next();
			Double currentSection = projectWeekValues.get(resourceId);
			if (resourcesMap.containsKey(resourceId)) {
				WeekSubSection resourceSection = resourcesMap.get(resourceId);
				resourceSection.addWeekValueSection(projectId, currentSection);
			} else {
				Map<Integer, Double> newSectionMap = new HashMap<Integer, Double>();
				newSectionMap.put(projectId, currentSection);
				WeekSubSection resourceSubSection = new WeekSubSection(resourceId, newSectionMap);

				resourcesMap.put(resourceId, resourceSubSection);
				resourceSubSection.setOverallSum(getResourceSumForCalendarWeek(locale, resourceId.intValue(), week));
				resourceSubSection.setRestSum(getResourceRestSum(locale, resourceId.intValue(), week));
				resourceSubSection.setEffectiveAssignmentLevel(getEffectiveAssignmentLevelForUserAndCalendarWeek(
						locale, resourceId.intValue(), week).intValue());
			}
		}
	}

	/**
	 * Sums per-day capacity minus absence over the week, clamping each day at 0.0 so a day with
	 * more absence than capacity does not lower the total: 8.0 with 10.0 absent counts 0.0, and
	 * 8.0 with 2.0 absent counts 6.0. The absence map must hold every day of the week, because its
	 * values are unboxed without a null check.
	 */
	private Double getAvailabilitySumForUserAndCalendarWeek(Locale locale, int resourceId, Calendar week) {

		Double retval = 0.0d;
		Calendar from = CalendarUtil.getStartDayCalendarForWeek(locale, week);
		Calendar to = CalendarUtil.getEndDayCalendarForWeek(locale, week);
		Map<Date, Double> capacityMap = getUserCapacity(locale, resourceId, from.getTime(), to.getTime());
		Map<Date, Double> absenceMap = getUserAbsence(locale, resourceId, from.getTime(), to.getTime());
		while (!from.after(to)) {
			Double capa = capacityMap.get(from.getTime());
			if (capa == null) {
				capa = 0.0d;
			}
			Double absence = absenceMap.get(from.getTime());
			Double value = capa - absence;
			if (value < 0d) {
				value = 0.0d;
			}
			retval = retval + value;
			from.add(Calendar.DAY_OF_YEAR, 1);
		}
		return retval;
	}

	/**
	 * Returns the cached capacity map for the resource when this thread's cache is in use,
	 * otherwise asks the capacity controller for the given range. A cached map spans the whole
	 * range it was loaded with rather than just from to to, and callers only look up days inside
	 * their own range. A resource missing from a filled cache falls back to the controller.
	 */
	@SuppressWarnings("unchecked")
	private Map<Date, Double> getUserCapacity(Locale locale, int resourceId, Date from, Date to) {

		Map<Date, Double> capacityMap;
		if (getCapacityUserMap().isEmpty()) {
			capacityMap = capacityPeriodController.getValueMapForUserAndPeriod(locale, resourceId, from, to);
		} else {
			capacityMap = getCapacityUserMap().get(resourceId);
			if (capacityMap == null) {
				capacityMap = capacityPeriodController.getValueMapForUserAndPeriod(locale, resourceId, from, to);
			}
		}
		return capacityMap;
	}

	/**
	 * Absence counterpart of getUserCapacity with the same cache and fallback rules; both the
	 * cached and the fallback path use getCompleteValueMapForUserAndPeriod.
	 */
	@SuppressWarnings("unchecked")
	private Map<Date, Double> getUserAbsence(Locale locale, int resourceId, Date from, Date to) {

		Map<Date, Double> absenceMap;
		if (getAbsenceUserMap().isEmpty()) {
			absenceMap = absencePeriodController.getCompleteValueMapForUserAndPeriod(locale, resourceId, from, to);
		} else {
			absenceMap = getAbsenceUserMap().get(resourceId);
			if (absenceMap == null) {
				absenceMap = absencePeriodController.getCompleteValueMapForUserAndPeriod(locale, resourceId, from, to);
			}
		}
		return absenceMap;
	}

	/**
	 * Sums the week's absence with negative days counted as 0.0; every day of the week must be
	 * present in the map, because a missing one would unbox null.
	 */
	private Double getAbsenceSumForUserAndCalendarWeek(Locale locale, int resourceId, Calendar week) {

		Double retval = 0.0d;
		Calendar from = CalendarUtil.getStartDayCalendarForWeek(locale, week);
		Calendar to = CalendarUtil.getEndDayCalendarForWeek(locale, week);
		Map<Date, Double> absenceMap = getUserAbsence(locale, resourceId, from.getTime(), to.getTime());
		while (!from.after(to)) {
			Double absence = absenceMap.get(from.getTime());
			if (absence < 0d) {
				absence = 0.0d;
			}
			retval = retval + absence;
			from.add(Calendar.DAY_OF_YEAR, 1);
		}
		return retval;
	}

	/**
	 * Sums the week's capacity with missing and negative days counted as 0.0, the same rule as
	 * getCapacitySumForUserAndPeriod.
	 */
	private Double getCapacitySumForUserAndCalendarWeek(Locale locale, int resourceId, Calendar week) {

		Double retval = 0.0d;
		Calendar from = CalendarUtil.getStartDayCalendarForWeek(locale, week);
		Calendar to = CalendarUtil.getEndDayCalendarForWeek(locale, week);
		Map<Date, Double> capacityMap = getUserCapacity(locale, resourceId, from.getTime(), to.getTime());
		while (!from.after(to)) {
			Double capa = capacityMap.get(from.getTime());
			if (capa == null) {
				capa = 0.0d;
			}
			if (capa < 0d) {
				capa = 0.0d;
			}
			retval = retval + capa;
			from.add(Calendar.DAY_OF_YEAR, 1);
		}
		return retval;
	}

	/**
	 * Returns planned hours as a percentage of available hours in the week, where available means
	 * capacity minus absence per day; 20.0 planned against 40.0 available gives 50.0. With nothing
	 * available it switches to (planned + absence) / capacity and takes the default weekly
	 * capacity when none is recorded, so 8.0 planned and 32.0 absent against 40.0 default hours
	 * give 100.0.
	 */
	@Override
	public Double getEffectiveAssignmentLevelForUserAndCalendarWeek(Locale locale, int resourceId, Calendar week) {

		Double assigned = planPeriodController.getPlannedSumForUserAndCalendarWeek(locale, resourceId, week);
		Double availability = getAvailabilitySumForUserAndCalendarWeek(locale, resourceId, week);

		Double retval = 0.0d;
		if (availability != 0) {
			retval = assigned / availability;
		} else {
			// fall back to default working hours if no capacity was set
			Double absence = getAbsenceSumForUserAndCalendarWeek(locale, resourceId, week);
			Double capa = getCapacitySumForUserAndCalendarWeek(locale, resourceId, week);
			if (capa == 0) {
				// Picks the default week from the YEAR and WEEK_OF_YEAR fields of the passed
				// Calendar.
				capa = capacityPeriodController.getDefaultCapacitySumForCalendarWeek(locale, week.get(Calendar.YEAR),
						week.get(Calendar.WEEK_OF_YEAR));
			}
			// With no capacity at all and nothing planned, the ratio is fixed at 1.0, so the
			// method reports 100.0 instead of dividing zero by zero.
			if (capa == 0 && assigned == 0) {
				retval = 1.0d;
			} else {
				retval = (assigned + absence) / capa;
			}
		}
		// Converts the ratio to a percentage: 0.5 becomes 50.0.
		return retval * 100;
	}

	/**
	 * Adds up, day by day over from to to, the absence controller's rest value minus all planned
	 * hours of the resource. Days are not clamped, so overplanned days lower the sum: rest 8.0
	 * with 6.0 planned adds 2.0, and rest 0.0 with 4.0 planned adds -4.0. Both maps must hold
	 * every day of the range, because their values are unboxed without null checks.
	 */
	private Double getRestCapacitySumForUserAndPeriod(Locale locale, int resourceId, Calendar from, Calendar to) {

		Double retval = 0.0d;
		Map<Date, Double> planWeekValueMap = getCompletePlanValueMapForUserAndCalendarWeek(locale, resourceId, from, to);
		Map<Date, Double> restMap = absencePeriodController.getCompleteRestValueMapForUserAndPeriod(locale, resourceId,
				from.getTime(), to.getTime());
		Calendar currentDay = (Calendar) from.clone();
		while (!currentDay.after(to)) {
			Double capa = restMap.get(currentDay.getTime());
			Double plan = planWeekValueMap.get(currentDay.getTime());
			retval = retval + (capa - plan);
			currentDay.add(Calendar.DAY_OF_YEAR, 1);
		}
		return retval;
	}

	@Override
	public int resetPlanValues() {

		return 0;
	}

	/**
	 * Creates this thread's capacity cache on first access and returns the same map afterwards, so
	 * callers can fill or clear it in place.
	 */
	public Map<Integer, Map<Date, Double>> getCapacityUserMap() {

		if (CAPACITY_USER_LOCAL.get() == null) {
			CAPACITY_USER_LOCAL.set(new HashMap<Integer, Map<Date, Double>>());
		}
		return CAPACITY_USER_LOCAL.get();
	}

	/**
	 * Creates this thread's absence cache on first access, the same way as getCapacityUserMap.
	 */
	public Map<Integer, Map<Date, Double>> getAbsenceUserMap() {

		if (ABSENCE_USER_LOCAL.get() == null) {
			ABSENCE_USER_LOCAL.set(new HashMap<Integer, Map<Date, Double>>());
		}
		return ABSENCE_USER_LOCAL.get();
	}

	/**
	 * Used only by the two methods that stream PlanValue rows; every other read goes through the
	 * controllers.
	 */
	private final ActiveObjects ao;

	/**
	 * Resolves the mapped resource id and delegates to the int overload; an unknown resource gives
	 * 0.0 rather than a percentage.
	 */
	@Override
	public Double getEffectiveAssignmentLevelForUserAndCalendarWeek(Locale locale, Long resourceId, Calendar week) {

		Resource resource = resourceController.getResourceByMappedResourceId(resourceId);
		if (resource == null) {
			return 0.0d;
		}
		return getEffectiveAssignmentLevelForUserAndCalendarWeek(locale, resource.getID(), week);
	}
	
}
