/*
 * Builds capacity figures per calendar week for planning resources and forwards capacity editing
 * to the capacity controller. getCalendarWeeksInPeriod resolves the logged-in user's locale and
 * builds one CalendarWeek per period entry. Each week holds a WeekSubSection per resource whose
 * single-entry map carries that resource's capacity sum for the week. Int resource ids and Long
 * mapped ids are both accepted; where the capacity controller needs the int id, the resource
 * controller translates the mapped one. Write operations take the author from the logged-in user's
 * key, and checking a capacity sum against planned absence goes to the absence controller.
 */
package net.renvalia.jira.planning.controller.impl;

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

import net.renvalia.jira.planning.controller.IAbsenceController;
import net.renvalia.jira.planning.controller.ICalendarWeekCapacityValueController;
import net.renvalia.jira.planning.controller.ICapacityController;
import net.renvalia.jira.planning.controller.IResourceController;
import net.renvalia.jira.planning.model.CalendarWeek;
import net.renvalia.jira.planning.model.Config;
import net.renvalia.jira.planning.model.ResourcePlaningResource;
import net.renvalia.jira.planning.model.WeekSubSection;
import net.renvalia.jira.planning.model.WeekValueSection;
import net.renvalia.jira.planning.service.IConfigResourceService;
import net.renvalia.jira.planning.util.CalendarUtil;
import net.renvalia.jira.planning.util.ResourcePlaningUtil;

public class CalendarWeekCapacityValueController implements ICalendarWeekCapacityValueController {

	/*
	 * Reference to Services
	 */
	private final ICapacityController capacityController;
	private final IAbsenceController absenceController;
	private final IResourceController resourceController;
	private final LocaleManager defaultLocaleManager;
	private final JiraAuthenticationContext authContext;
	private final IConfigResourceService configResourceService;

	public CalendarWeekCapacityValueController(JiraAuthenticationContext authContext,
			LocaleManager defaultLocaleManager, ICapacityController capacityController,
			IResourceController resourceController, IConfigResourceService configResourceService,
			IAbsenceController absenceController) {
		this.authContext = Preconditions.checkNotNull(authContext);
		this.defaultLocaleManager = Preconditions.checkNotNull(defaultLocaleManager);
		this.capacityController = Preconditions.checkNotNull(capacityController);
		this.resourceController = Preconditions.checkNotNull(resourceController);
		this.configResourceService = Preconditions.checkNotNull(configResourceService);
		this.absenceController = Preconditions.checkNotNull(absenceController);
	}

	@Override
	public Collection<CalendarWeek> getCalendarWeeksInPeriod(Calendar[] period,
			Collection<ResourcePlaningResource> resourceList) {
		// The locale is resolved once from the logged-in user and reused for all weeks. The output
		// order follows the period array.
		Locale locale = defaultLocaleManager.getLocaleFor(authContext.getLoggedInUser());
		Collection<CalendarWeek> weeks = new ArrayList<CalendarWeek>();
		for (int i = 0; i < period.length; i++) {
			weeks.add(getCalendarWeekValuesforResources(locale, period[i], resourceList));
		}
		return weeks;
	}

	@Override
	public CalendarWeek getCalendarWeekValuesforResources(Locale locale, Calendar week,
			Collection<ResourcePlaningResource> resourceList) {
		// Sections are keyed by the resource's int id, so a repeated id in the list keeps only its
		// last section.
		Map<Integer, WeekSubSection> resourcesMap = new HashMap<Integer, WeekSubSection>();
		WeekSubSection currentSubSection;
		Iterator<ResourcePlaningResource> iterator = resourceList.iterator();
		ResourcePlaningResource resource;
		while (iterator.hasNext()) {
			resource = iterator.next();
			currentSubSection = this.getWeekSubSection(locale, week, resource.getId());
			resourcesMap.put(resource.getId(), currentSubSection);
		}

		Config config = configResourceService.getCapacityConfigValues();
		return new CalendarWeek(locale, week, resourcesMap, null, config);
	}

	@Override
	public WeekSubSection getWeekSubSection(Locale locale, Calendar week, int resourceId) {

		// Only the value map is filled here. Unlike CalendarWeekAbsenceValueController, no rest
		// sum is set.
		return new WeekSubSection(resourceId, getWeekValueSectionMap(locale, resourceId, week));
	}

	@Override
	public WeekSubSection getWeekSubSection(Locale locale, Calendar week, Long resourceId) {
		// The mapped id is converted to the int id. The lookup result is dereferenced unchecked,
		// so the mapped id must exist.
		int id = resourceController.getResourceByMappedResourceId(resourceId).getID();
		return new WeekSubSection(id, getWeekValueSectionMap(locale, id, week));
	}

	@Override
	public Double getWeekSubSectionSum(Locale locale, Calendar week, int resourceId) {
		// The sum covers the start day through the end day of the week, as CalendarUtil computes
		// them for the locale.
		return this.getCapacitySumForUserAndPeriod(locale, resourceId,
				CalendarUtil.getStartDayCalendarForWeek(locale, week),
				CalendarUtil.getEndDayCalendarForWeek(locale, week));
	}

	@Override
	public Double getWeekSubSectionSum(Locale locale, Calendar week, Long resourceId) {

		// Passes the mapped Long id straight to the capacity controller without translating it.
		return this.getCapacitySumForUserAndPeriod(locale, resourceId,
				CalendarUtil.getStartDayCalendarForWeek(locale, week),
				CalendarUtil.getEndDayCalendarForWeek(locale, week));
	}

	@Override
	public Map<Integer, Double> getWeekValueSectionMap(Locale locale, int resourceId, Calendar week) {

		// One entry only. For example, resource 4 with a 40.0 capacity week gives {4=40.0}.
		Map<Integer, Double> returnMap = new HashMap<Integer, Double>();

		Double section = this.getWeekValueSectionSum(locale, resourceId, week);
		returnMap.put(resourceId, section);

		return returnMap;
	}

	/**
	 * Unlike getWeekValueSectionSum, this keeps the per-day values, rekeyed by ResourcePlaningUtil
	 * before they are wrapped.
	 */
	@Override
	public WeekValueSection getWeekValueSection(Locale locale, int resourceId, Calendar week) {

		// get values for the requested week
		Map<Date, Double> capacityWeekValueMap = capacityController.getCompleteValueMapForUserAndCalendarWeek(locale,
				resourceId, week);

		// convert the date keyed map to an integer keyed map
		Map<Integer, Double> capacityMap = ResourcePlaningUtil.convertDateToIntegerKeyMap(capacityWeekValueMap);

		// create WeekValueSection
		return new WeekValueSection(capacityMap);
	}

	@Override
	public Double getWeekValueSectionSum(Locale locale, int resourceId, Calendar week) {
		// get the value sum for the requested week
		return capacityController.getCompleteValueSumForUserAndCalendarWeek(locale, resourceId, week);
	}

	@Override
	public Map<Integer, Double> convertCapacityMapToDoubleValues(Locale locale,
			Map<Date, Double> capacityValueMap,
			Calendar week) {
		// Walks seven consecutive days from the week start CalendarUtil gives for the locale. Keys
		// are Calendar.DAY_OF_WEEK values, so a Monday start yields keys 2 to 7 and then 1 for
		// Sunday: always seven distinct entries.
		Calendar currentWeek = CalendarUtil.getStartDayCalendarForWeek(locale, week);
		Map<Integer, Double> weekValueMap = new HashMap<Integer, Double>();
		for (int i = 0; i < 7; i++) {

			int key = currentWeek.get(Calendar.DAY_OF_WEEK);
			// check if a value is set for the date
			if (capacityValueMap.containsKey(currentWeek.getTime())) {
				// Date equality is exact to the millisecond. A stored key with any other time on
				// the same day does not match, and that day reads 0.
				weekValueMap.put(key, capacityValueMap.get(currentWeek.getTime()));
			} else {
				weekValueMap.put(key, new Double(0));
			}
			// Calendar.add carries into the larger fields, so the walk crosses month and year
			// boundaries correctly.
			currentWeek.add(Calendar.DAY_OF_WEEK, 1);
		}
		return weekValueMap;
	}

	@Override
	public Double getCapacitySumForUserAndPeriod(Locale locale, int resourceId, Calendar from, Calendar to) {
		return capacityController.getCapacitySumForUserAndPeriod(locale, resourceId, from.getTime(), to.getTime());
	}

	@Override
	public Double getCapacitySumForUserAndPeriod(Locale locale, Long resourceId,
			Calendar from, Calendar to) {
		return capacityController.getCapacitySumForUserAndPeriod(locale, resourceId, from.getTime(), to.getTime());
	}

	@Override
	public int resetCapacityValues() {
		// Returns the count reported by the capacity controller's reset of all capacity values.
		return capacityController.resetAllCapacityValues();
	}

	@Override
	public Double[] getDefaultWeeklyCapacity() {
		return capacityController.getDefaultWeeklyCapacity();
	}

	@Override
	public void addCapacitiesForPeriod(Locale locale, Long resourceId, Calendar from, Calendar to,
			Double[] capacityValues) {
		// Needs a logged-in user for the author key. The mapped Long id and the capacity values
		// are passed to the capacity controller untranslated.
		String author = authContext.getLoggedInUser().getKey();
		capacityController.addCapacitiesForPeriod(author, locale, resourceId, from.getTime(), to.getTime(),
				capacityValues);
	}

	@Override
	public void distributeCapacityForWeek(Locale locale, Long resourceId, Calendar week, Double capacityValue) {
		String author = authContext.getLoggedInUser().getKey();
		// Translated to the int id before distribution; a mapped id with no resource fails on this
		// dereference.
		int id = resourceController.getResourceByMappedResourceId(resourceId).getID();
		capacityController.distributeCapacityForWeek(author, locale, id, week, capacityValue);
	}

	public boolean validateCapacitySumOnPlannedAbsence(Locale locale, Long selectedResource, Date from, Date to,
			Double sum) {
		return absenceController.validateCapacitySumOnPlannedAbsence(locale, selectedResource, from, to, sum);
	}

}
