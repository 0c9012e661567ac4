/*
 * Builds week-by-week planning views for a chosen set of projects and resources, and answers plan,
 * rest and capacity sum queries. For each week of a period it makes one WeekSubSection per
 * project, mapping each resource to its planned sum for that week. It reads these sums straight
 * from PlanValue rows through ActiveObjects, then regroups the same numbers into one
 * WeekSubSection per resource, keyed by project. Methods taking Long ids first turn the mapped ids
 * into plugin Resource or ProjectMapping entities and answer zero when none is found. Most other
 * work is handed to the plan, capacity and absence controllers, and the logged-in user's locale
 * decides the week boundaries.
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
import net.renvalia.jira.planning.controller.IAbsenceController;
import net.renvalia.jira.planning.controller.ICalendarWeekCapacityValueController;
import net.renvalia.jira.planning.controller.ICalendarWeekPlanValueController;
import net.renvalia.jira.planning.controller.ICapacityController;
import net.renvalia.jira.planning.controller.IPlanController;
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
import net.renvalia.jira.planning.util.ResourcePlaningUtil;

/**
 * Holds only injected collaborators plus one lazily cached Config; no per-request data is kept
 * between calls.
 */
public class CalendarWeekPlanValueController implements
		ICalendarWeekPlanValueController {

    private final ICapacityController capacityController;

    private final IAbsenceController absenceController;

    private final IPlanController planController;

    private final IResourceController resourceController;

    private final IProjectMappingController projectMappingController;

    private final ICalendarWeekCapacityValueController calendarWeekCapacityValueController;

    private final LocaleManager defaultLocaleManager;

    private final JiraAuthenticationContext authContext;

    private final IConfigResourceService configResourceService;

    /**
     * Filled only by getConfig on its first call; the other methods here fetch the config from the
     * service each time instead of reading this field.
     */
    private Config config;

    /**
     * Used directly only by getWeekValueSectionSum, which streams PlanValue rows itself instead of
     * asking the plan controller.
     */
    private final ActiveObjects ao;

    @Override
    public Collection<String> getAllUser() {
        return new ArrayList<String>();
    }

    /**
     * A null argument makes Preconditions.checkNotNull throw NullPointerException here, so the
     * methods below never null-check their collaborators; config is left null until getConfig
     * runs.
     */
    public CalendarWeekPlanValueController(ActiveObjects ao, JiraAuthenticationContext authContext,
            LocaleManager defaultLocaleManager, ICapacityController capacityController,
            IAbsenceController absenceController, IPlanController planController,
            ICalendarWeekCapacityValueController calendarWeekCapacityValueController,
            IResourceController resourceController, IProjectMappingController projectMappingController,
            IConfigResourceService configResourceService) {
        this.ao = Preconditions.checkNotNull(ao);
        this.authContext = Preconditions.checkNotNull(authContext);
        this.defaultLocaleManager = Preconditions.checkNotNull(defaultLocaleManager);
        this.capacityController = Preconditions.checkNotNull(capacityController);
        this.absenceController = Preconditions.checkNotNull(absenceController);
        this.planController = Preconditions.checkNotNull(planController);
        this.resourceController = Preconditions.checkNotNull(resourceController);
        this.projectMappingController = Preconditions.checkNotNull(projectMappingController);
        this.calendarWeekCapacityValueController = Preconditions.checkNotNull(calendarWeekCapacityValueController);
        this.configResourceService = Preconditions.checkNotNull(configResourceService);
    }

    @Override
    public Collection<CalendarWeek> getCalendarWeeksforPeriod(Calendar[] period) {
        // The locale is looked up once and reused for every entry, so all weeks share the same
        // week-start rules.
        Locale locale = this.defaultLocaleManager.getLocaleFor(this.authContext.getLoggedInUser());

        Collection<CalendarWeek> weeks = new ArrayList<CalendarWeek>();

        // One CalendarWeek per array entry in array order; an empty array gives an empty
        // collection.
        for (int i = 0; i < period.length; i++) {
            weeks.add(getCalendarWeek(locale, period[i]));
        }
        return weeks;

    }

    /**
     * Builds a week carrying only the capacity config and no plan values; the locale given to
     * CalendarWeek is looked up again from the logged-in user.
     */
    private CalendarWeek getCalendarWeek(Locale locale, Calendar week) {
        Config config = this.configResourceService.getCapacityConfigValues();
        return new CalendarWeek(this.defaultLocaleManager.getLocaleFor(this.authContext
                .getLoggedInUser()), week, config);
    }

    /**
     * Builds the calendar weeks of the given period with the plan values of the given projects and resources.
     * 
     * @param period
     *            weeks of the period
     * @param projectList
     *            projectList
     * @param resourceList
     *            resourceList
     * @return Collection with one CalendarWeek per week of the period.
     */
    @Override
    public Collection<CalendarWeek> getCalendarWeeksforProjectListInPeriod(Calendar[] period,
            Collection<ResourcePlaningProject> projectList, Collection<ResourcePlaningResource> resourceList) {
        // Resolved once so every week in the period is split into days by the same locale.
        Locale locale = this.defaultLocaleManager.getLocaleFor(this.authContext.getLoggedInUser());

        Collection<CalendarWeek> weeks = new ArrayList<CalendarWeek>();
        for (int i = 0; i < period.length; i++) {

            // Each week is computed on its own, and the full resource list is applied to every
            // project.
            weeks.add(getCalendarWeekValuesforProjects(locale, period[i], projectList, resourceList));
        }
        return weeks;

    }

    @Override
    public CalendarWeek getCalendarWeekValuesforProjects(Locale locale, Calendar week,
            Collection<ResourcePlaningProject> projectList, Collection<ResourcePlaningResource> resourceList) {
        // Both maps hold the same sums seen two ways; e.g. projects 1,2 and resources 7,8 give
        // projectMap {1:{7:a,8:b},2:{7:c,8:d}} and resourcesMap {7:{1:a,2:c},8:{1:b,2:d}}.
        Map<Integer, WeekSubSection> projectMap = new HashMap<Integer, WeekSubSection>();
        Map<Integer, WeekSubSection> resourcesMap = new HashMap<Integer, WeekSubSection>();

        // The project side gets the week's first day, while the resource side below receives the
        // caller's original calendar.
        Calendar cal = CalendarUtil.getStartDayCalendarForWeek(locale, week);

        for (Iterator<ResourcePlaningProject> iterator = projectList.iterator(); iterator.hasNext();) {
            ResourcePlaningProject project = iterator.next();
            WeekSubSection currentSubSection = getWeekSubSection(locale, cal, project.getProjectId(), resourceList);
            // A repeated project id replaces its earlier entry in projectMap.
            projectMap.put(project.getProjectId(), currentSubSection);
            Map<Integer, Double> projectWeekValues = currentSubSection.getSectionValues();
            // Runs after the project subsection is built because it reuses that subsection's
            // per-resource sums instead of querying them again.
            addWeekValuesToResourceMap(locale, project.getProjectId(), projectWeekValues, resourcesMap, week);
        }

        // Fetched fresh for each week rather than taken from the cached config field.
        Config config = this.configResourceService.getCapacityConfigValues();

        return new CalendarWeek(locale, week, resourcesMap, projectMap,
                config);
    }

    @Override
    public WeekSubSection getWeekSubSection(Locale locale, Calendar week, int projectId,
            Collection<ResourcePlaningResource> resourceList) {
        // The projectId is used as a project mapping id: it feeds the PROJECT_MAPPING_ID query
        // and, being an int, selects the int overload of getProjectSumForCalendarWeek.
        WeekSubSection projectSubSection = new WeekSubSection(projectId, getWeekValueSectionMap(locale, projectId,
                week, resourceList));

        projectSubSection.setOverallSum(getProjectSumForCalendarWeek(locale, projectId, week));

        return projectSubSection;

    }

    @Override
    public Map<Integer, Double> getWeekValueSectionMap(Locale locale, int projectId, Calendar week,
            Collection<ResourcePlaningResource> resourceList) {

        // Maps plugin resource id to that resource's weekly sum on the project; an empty resource
        // list gives an empty map, and each resource costs one database stream.
        Map<Integer, Double> returnMap = new HashMap<Integer, Double>();

        for (Iterator<ResourcePlaningResource> iterator = resourceList.iterator(); iterator.hasNext();) {
            ResourcePlaningResource resourcePlaningResource = iterator.next();
            Double section = getWeekValueSectionSum(locale, projectId, resourcePlaningResource.getId(), week);
            returnMap.put(resourcePlaningResource.getId(), section);
        }
        return returnMap;

    }

    @Override
    public Double getEffectiveAssignmentLevelForUserAndCalendarWeek(Locale locale, Long resourceId, Calendar week) {
        Resource resource = this.resourceController.getResourceByMappedResourceId(resourceId);
        if (resource == null) {
            return 0.0;
        }
        return getEffectiveAssignmentLevelForUserAndCalendarWeek(locale, resource.getID(), week);
    }

    @Override
    public Double getEffectiveAssignmentLevelForUserAndCalendarWeek(Locale locale, int resourceId, Calendar week) {
        return this.planController.getEffectiveAssignmentLevelForUserAndCalendarWeek(locale, resourceId, week);
    }

    @Override
    public WeekValueSection getWeekValueSection(Locale locale, int projectMappingId, int resourceId, Calendar week) {
        // The per-date plan values are re-keyed by ResourcePlaningUtil before being wrapped.
        Map<Date, Double> planWeekValueMap = this.planController.getCompletePlanValueMapForUserInProjectAndCalendarWeek(
                locale, projectMappingId, resourceId, week);
        Map<Integer, Double> planMap = ResourcePlaningUtil.convertDateToIntegerKeyMap(planWeekValueMap);

        return new WeekValueSection(planMap);
    }

    /**
     * The first project that mentions a resource creates its subsection and computes that
     * resource's weekly totals once; later projects only append their own value.
     */
    private void addWeekValuesToResourceMap(Locale locale, Integer projectId, Map<Integer, Double> projectWeekValues,
            Map<Integer, WeekSubSection> resourcesMap, Calendar week) {
        Iterator<Integer> iterator = projectWeekValues.keySet().iterator();

        while (iterator.hasNext()) {
            Integer resourceId = iterator.next();
            Double currentSection = projectWeekValues.get(resourceId);
            if (resourcesMap.containsKey(resourceId)) {
                WeekSubSection resourceSection = resourcesMap.get(resourceId);
                // Existing subsection: only this project's value is added, and the totals set on
                // creation are left as they are.
                resourceSection.addWeekValueSection(projectId, currentSection);
            } else {
                Map<Integer, Double> newSectionMap = new HashMap<Integer, Double>();
                newSectionMap.put(projectId, currentSection);
                WeekSubSection resourceSubSection = new WeekSubSection(resourceId, newSectionMap);
                resourcesMap.put(resourceId, resourceSubSection);

                // Calling intValue selects the int overloads, so these ids are used as plugin ids
                // with no mapping lookup.
                resourceSubSection
                        .setOverallSum(getResourceSumForCalendarWeek(locale, resourceId.intValue(), week));
                resourceSubSection.setRestSum(getResourceRestSum(locale, resourceId.intValue(), week));
                // The effective level is cut to an int, e.g. 87.9 becomes 87.
                resourceSubSection.setEffectiveAssignmentLevel(getEffectiveAssignmentLevelForUserAndCalendarWeek(
                        locale, resourceId.intValue(), week).intValue());
            }
        }

    }

    @Override
    public Double getWeekValueSectionSum(Locale locale, int projectMappingId, int resourceId, Calendar week) {

        // The anonymous callback can only reach effectively final locals, so rows are collected
        // into this list and summed after streaming ends.
        final ArrayList<Double> retvalList = new ArrayList<Double>();
        Calendar from = CalendarUtil.getStartDayCalendarForWeek(locale, week);
        Calendar to = CalendarUtil.getEndDayCalendarForWeek(locale, week);

        // Only the ID, CAPACITY_DATE and CAPACITY columns are loaded; the two date bounds go in as
        // bound parameters.
        this.ao.stream(PlanValue.class,
                Query.select("ID,CAPACITY_DATE,CAPACITY").where(
                        "RESOURCE_ID = '" + resourceId + "' AND PROJECT_MAPPING_ID = '" + projectMappingId
                                + "' AND CAPACITY_DATE >= ? AND CAPACITY_DATE <= ?", from.getTime(), to.getTime()),
                new EntityStreamCallback<PlanValue, Integer>() {
                    @Override
                    public void onRowRead(PlanValue plan) {
                        retvalList.add(plan.getCapacity());
                    }
                });

        Double retval = 0.0;

        for (Iterator<Double> iterator = retvalList.iterator(); iterator.hasNext();) {
            Double value = iterator.next();
            retval += value;

        }

        return retval;

    }

    @Override
    public int resetPlanValues() {
        // Returns whatever count the plan controller reports for the reset.
        return this.planController.resetAllPlanValues();
    }

    @Override
    public Double getRestCapacitySumForUserAndProjectAndPeriod(Locale locale, Long projectId, Long resourceId,
            Calendar from, Calendar to) {
        // get Resource and Project in the plugin format from the mapped IDs
        ProjectMapping mapping = this.projectMappingController.getProjectMappingByProjectId(projectId);
        if (mapping == null) {
            return 0.0;
        }

        Resource resource = this.resourceController.getResourceByMappedResourceId(resourceId);
        if (resource == null) {
            return 0.0;
        }
        Double sumOnSelectedProject = this.planController.getPlanValueForUserAndProjectAndPeriod(locale,
                mapping.getID(), resource.getID(), from.getTime(), to.getTime());
        Double restSum = this.planController.getRestCapacitySumForUserAndPeriod(locale, resource.getID(),
                from.getTime(), to.getTime());
        return restSum + sumOnSelectedProject;
    }

    @Override
    public Double getRestCapacitySumForUserAndCalendarWeek(Locale locale, int projectMappingId, int resourceId,
            Calendar week) {
        // Same sum as the period version but with plugin ids for one calendar week, so no lookup
        // or zero fallback is done.
        Double sumOnSelectedProject = this.planController.getPlanValueForUserAndProjectAndCalendarWeek(locale,
                projectMappingId, resourceId, week);
        Double restSum = this.planController.getRestCapacitySumForUserAndCalendarWeek(locale, resourceId, week);
        return restSum + sumOnSelectedProject;
    }

    @Override
    public void distributeFixedAssignmentInFixedPeriod(Locale locale, Long projectId, Long resourceId, Calendar from,
            Calendar to, Double planValue) {
        // The logged-in user's key is recorded as author; the Long project and resource ids go on
        // to the plan controller unmapped.
        String author = this.authContext.getLoggedInUser().getKey();
        this.planController.distributeAssignmentEqualOnAvailableDays(author, locale, projectId, resourceId,
                from.getTime(), to.getTime(), planValue);
    }

    @Override
    public void distributeEvenAssignmentValueInFixedPeriod(Locale locale, Long projectId, Long resourceId,
            Calendar from, Calendar to, Double planValue) {
        // Same author handling as the fixed variant; only the plan controller method that spreads
        // the value differs.
        String author = this.authContext.getLoggedInUser().getKey();
        this.planController.distributeEvenAssignmentValueInFixedPeriod(author, locale, projectId, resourceId,
                from.getTime(), to.getTime(), planValue);
    }

    @Override
    public Double getCapacitySumForUserAndPeriod(Locale locale, Long resourceId, Calendar from, Calendar to) {
        // The Long resource id is passed on as is, with no Resource lookup first.
        return this.capacityController.getCapacitySumForUserAndPeriod(locale, resourceId, from.getTime(), to.getTime());
    }

    @Override
    public Double getResourceSumForCalendarWeek(Locale locale, Long resourceId, Calendar week) {
        Resource resource = this.resourceController.getResourceByMappedResourceId(resourceId);
        if (resource == null) {
            return 0.0;
        }
        return this.planController.getPlanValueForResourceAndCalendarWeek(locale, resource.getID(), week);
    }

    /**
     * Plugin-id overload, reached from addWeekValuesToResourceMap without any lookup.
     */
    public Double getResourceSumForCalendarWeek(Locale locale, int resourceId, Calendar week) {
        return this.planController.getPlanValueForResourceAndCalendarWeek(locale, resourceId, week);
    }

    @Override
    public Double getResourceRestSum(Locale locale, Long resourceId, Calendar week) {
        // Returns 0.0 for an unknown mapped id; otherwise it uses the plugin id in the day-by-day
        // rest sum below.
        Resource resource = this.resourceController.getResourceByMappedResourceId(resourceId);
        if (resource == null) {
            return 0.0;
        }
        return getResourceRestSum(locale, resource.getID(), week);
    }

    /**
     * Walks each day of the week and adds rest capacity minus planned value; e.g. five days with
     * rest 8 and plan 6 give 10.
     */
    public Double getResourceRestSum(Locale locale, int resourceId, Calendar week) {
        Calendar from = CalendarUtil.getStartDayCalendarForWeek(locale, week);
        Calendar to = CalendarUtil.getEndDayCalendarForWeek(locale, week);
        Double retval = 0.0;
        // The plan controller receives Calendar bounds while the absence controller receives
        // Dates; both maps are then read with the same Date keys.
        Map<Date, Double> planWeekValueMap = this.planController.getCompleteValueMapForUserAndPeriod(locale, resourceId,
                from, to);
        Map<Date, Double> restMap = this.absenceController.getCompleteRestValueMapForUserAndPeriod(locale, resourceId,
                from.getTime(), to.getTime());

        // sum up the remaining capacity minus the planned value for each day of the week
        Calendar currentDay = (Calendar) from.clone();
        // Using !after(to) makes the last day of the week count too.
        while (!currentDay.after(to)) {
            // Lookups need Date keys equal to the times produced from the week's start calendar,
            // so the maps must use the same time of day.
            Double capa = restMap.get(currentDay.getTime());
            Double plan = planWeekValueMap.get(currentDay.getTime());
            Double restvalue = capa - plan;
            retval += restvalue;
            // Calendar.add carries across month and year ends, so a week spanning New Year is
            // still walked day by day.
            currentDay.add(Calendar.DAY_OF_YEAR, 1);
        }

        return retval;
    }

    @Override
    public Double getProjectSumForCalendarWeek(Locale locale, Long projectId, Calendar week) {
        // Project id is mapped through getProjectMappingByProjectId; no mapping gives 0.0.
        ProjectMapping mapping = this.projectMappingController.getProjectMappingByProjectId(projectId);

        if (mapping == null) {
            return 0.0;
        }

        return this.planController.getPlanValueForProjectAndCalendarWeek(locale, mapping.getID(), week);
    }

    public Double getProjectSumForCalendarWeek(Locale locale, int projectMappingId, Calendar week) {
        // The lookup by mapping id serves as an existence check; its own id is then passed on, and
        // a missing mapping gives 0.0.
        ProjectMapping mapping = this.projectMappingController.getProjectMappingById(projectMappingId);

        if (mapping == null) {
            return 0.0;
        }
        return this.planController.getPlanValueForProjectAndCalendarWeek(locale, mapping.getID(), week);
    }

    @Override
    public Double getPlanValue(Locale locale, Long projectId, Long resourceId, Calendar week) {
        // get Resource and Project in the plugin format from the mapped IDs
        ProjectMapping mapping = this.projectMappingController.getProjectMappingByProjectId(projectId);
        if (mapping == null) {
            return 0.0;
        }
        Resource resource = this.resourceController.getResourceByMappedResourceId(resourceId);
        if (resource == null) {
            return 0.0;
        }
        return this.planController.getPlanValueForUserAndProjectAndCalendarWeek(locale, mapping.getID(),
                resource.getID(), week);
    }

    @Override
    public int getCalendarWeeksWithCapacity(Locale locale, Long resourceId, Calendar from, Calendar to) {
        Resource resource = this.resourceController.getResourceByMappedResourceId(resourceId);
        if (resource == null) {
            return 0;
        }
        // Only the length of the returned week array is used, and the capacity controller receives
        // the plugin resource id.
        return this.capacityController.getWeeksWithCapacity(locale, resource.getID(), from.getTime(), to.getTime()).length;
    }

    @Override
    public int getCalendarWeeksWithAvailability(Locale locale, Long resourceId, Calendar from, Calendar to) {
        // Returns 0 when no Resource matches; otherwise the count is the length of the array the
        // plan controller returns.
        Resource resource = this.resourceController.getResourceByMappedResourceId(resourceId);
        if (resource == null) {
            return 0;
        }
        return this.planController.getWeeksWithAvailability(locale, resourceId, from.getTime(), to.getTime()).length;
    }

    @Override
    public int getDaysWithCapacity(Locale locale, Long resourceId, Calendar from, Calendar to) {
        Resource resource = this.resourceController.getResourceByMappedResourceId(resourceId);
        if (resource == null) {
            return 0;
        }
        // Counts days rather than weeks, again passing the plugin resource id.
        return this.capacityController.getDaysWithCapacity(locale, resource.getID(), from.getTime(), to.getTime()).length;
    }

    @Override
    public int getDaysWithAvailability(Locale locale, Long resourceId, Calendar from, Calendar to) {
        // No Resource lookup or zero fallback here; the Long id goes straight to the plan
        // controller.
        return this.planController.getDaysWithAvailibility(locale, resourceId, from.getTime(), to.getTime()).length;
    }

    public Config getConfig() {
        // The first call fetches the config and keeps it; later calls return that same instance.
        if (this.config == null) {
            this.config = this.configResourceService.getCapacityConfigValues();
        }
        return this.config;
    }
}
