/*
 * Builds absence figures per calendar week for a set of planning resources and forwards absence
 * editing to the absence controller. getCalendarWeeksInPeriod resolves the logged-in user's locale
 * once and builds one CalendarWeek per period entry. Each week holds one WeekSubSection per
 * resource: its value map carries that resource's absence sum for the week, and its rest sum
 * carries the resource's capacity sum. Ids arrive either as int resource ids or as Long mapped
 * resource ids, and the resource controller translates between them before the absence or capacity
 * controller is called. Write operations take the author from the logged-in user's key.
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
import net.renvalia.jira.planning.controller.ICalendarWeekAbsenceValueController;
import net.renvalia.jira.planning.controller.ICalendarWeekCapacityValueController;
import net.renvalia.jira.planning.controller.ICapacityController;
import net.renvalia.jira.planning.controller.IResourceController;
import net.renvalia.jira.planning.model.CalendarWeek;
import net.renvalia.jira.planning.model.Config;
import net.renvalia.jira.planning.model.ResourcePlaningResource;
import net.renvalia.jira.planning.model.WeekSubSection;
import net.renvalia.jira.planning.model.ao.Resource;
import net.renvalia.jira.planning.service.IConfigResourceService;
import net.renvalia.jira.planning.util.CalendarUtil;

public class CalendarWeekAbsenceValueController implements ICalendarWeekAbsenceValueController {

	/*
	 * Reference to Services
	 */
	private final ICapacityController capacityController;
	private final IAbsenceController absenceController;
	private final IResourceController resourceController;
	private final LocaleManager defaultLocaleManager;
	private final JiraAuthenticationContext authContext;
	private final ICalendarWeekCapacityValueController calendarWeekCapacityService;
	private final IConfigResourceService configResourceService;

	public CalendarWeekAbsenceValueController(LocaleManager defaultLocaleManager,
			JiraAuthenticationContext authContext, ICapacityController capacityController,
			IAbsenceController absenceController, IResourceController resourceController,
			ICalendarWeekCapacityValueController calendarWeekCapacityValueController,
			IConfigResourceService configResourceService) {
		// checkNotNull throws NullPointerException at construction if any collaborator is missing,
		// so the methods below can use the final fields without null checks.
		this.authContext = Preconditions.checkNotNull(authContext);
		this.defaultLocaleManager = Preconditions.checkNotNull(defaultLocaleManager);
		this.capacityController = Preconditions.checkNotNull(capacityController);
		this.absenceController = Preconditions.checkNotNull(absenceController);
		this.resourceController = Preconditions.checkNotNull(resourceController);
		this.calendarWeekCapacityService = Preconditions.checkNotNull(calendarWeekCapacityValueController);
		this.configResourceService = Preconditions.checkNotNull(configResourceService);
	}

	@Override
	public Collection<CalendarWeek> getCalendarWeeksInPeriod(Calendar[] period,
			Collection<ResourcePlaningResource> resourceList) {
		// The locale comes from the logged-in user, so this needs an authenticated user. The same
		// locale is reused for every week, and the result keeps the order of the period array.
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
		// Sections are keyed by each resource's int id. A repeated id in the list replaces the
		// earlier section, and an empty list gives a week with an empty map.
		Map<Integer, WeekSubSection> resourcesMap = new HashMap<Integer, WeekSubSection>();
		WeekSubSection currentSubSection;
		Iterator<ResourcePlaningResource> iterator = resourceList.iterator();
		ResourcePlaningResource resource;
		while (iterator.hasNext()) {
			resource = iterator.next();
			currentSubSection = this.getWeekSubSection(locale, week, resource.getId());
			resourcesMap.put(resource.getId(), currentSubSection);
		}

		// The capacity configuration is fetched once per week and handed to CalendarWeek together
		// with the per-resource sections.
		Config config = configResourceService.getCapacityConfigValues();
		return new CalendarWeek(locale, week, resourcesMap, null, config);
	}

	@Override
	public WeekSubSection getWeekSubSection(Locale locale, Calendar week, int resourceId) {

		// The value map holds one entry, the absence sum for the week. The rest sum is filled with
		// the capacity sum over the same start and end days, so one section carries both figures.
		WeekSubSection resourceSubSection = new WeekSubSection(resourceId,
				getWeekValueSectionMap(locale, resourceId, week));
		resourceSubSection.setRestSum(this.getCapacitySumForUserAndPeriod(locale, resourceId,
				CalendarUtil.getStartDayCalendarForWeek(locale, week), CalendarUtil.getEndDayCalendarForWeek(locale, week)));
		return resourceSubSection;
	}

	@Override
	public WeekSubSection getWeekSubSection(Locale locale, Calendar week, Long resourceId) {
		// Translates the mapped id to the internal int id. The lookup result is dereferenced
		// without a check, so the mapped id must resolve to a resource.
		Resource resource = resourceController.getResourceByMappedResourceId(resourceId);
		return this.getWeekSubSection(locale, week, resource.getID());
	}

	@Override
	public Double getWeekSubSectionSum(Locale locale, Calendar week, int resourceId) {
		// Returns the capacity total for the week. The absence total for the same week comes from
		// getWeekValueSectionMap.
		return this.getCapacitySumForUserAndPeriod(locale, resourceId,
				CalendarUtil.getStartDayCalendarForWeek(locale, week), CalendarUtil.getEndDayCalendarForWeek(locale, week));
	}

	@Override
	public Map<Integer, Double> getWeekValueSectionMap(Locale locale, int resourceId, Calendar week) {

		// Example: resource 7 with 16.0 absence in the week yields the single-entry map {7=16.0}.
		Map<Integer, Double> returnMap = new HashMap<Integer, Double>();

		Double section = this.getWeekValueSectionSum(locale, resourceId, week);
		returnMap.put(resourceId, section);

		return returnMap;
	}

	private Double getWeekValueSectionSum(Locale locale, int resourceId, Calendar week) {
		// get start and end dates of the week
		Calendar start = CalendarUtil.getStartDayCalendarForWeek(locale, week);
		Calendar end = CalendarUtil.getEndDayCalendarForWeek(locale, week);

		return absenceController.getCompleteValueSumForUserAndPeriod(locale, resourceId, start.getTime(), end.getTime());
	}

	@Override
	public int resetAbsenceValues() {
		return absenceController.resetAllAbsenceValues();
	}

	@Override
	public Map<Date, Double> getRestCapacityMapForUserAndPeriod(Locale locale, int resourceId, Calendar from,
			Calendar to) {
		return absenceController.getRestCapacityMapForUserAndPeriod(locale, resourceId, from.getTime(), to.getTime());
	}

	@Override
	public Map<Date, Double> getRestCapacityMapForUserAndCalendarWeek(Locale locale, int resourceId, Calendar week) {
		return absenceController.getRestCapacityMapForUserAndCalendarWeek(locale, resourceId, week);
	}

	@Override
	public Double getRestCapacitySumForUserAndPeriod(Locale locale, Long resourceId, Calendar from, Calendar to) {
		// The Long is unboxed for this comparison, so a null id throws. A zero id and an unknown
		// mapped id both give 0 instead of a lookup error.
		if (resourceId == 0) {
			return new Double(0);
		}

		Resource resource = resourceController.getResourceByMappedResourceId(resourceId);
		if (resource == null) {
			return new Double(0);
		}
		// The absence controller works on the internal int id, so the mapped id is resolved first.
		int id = resource.getID();

		return absenceController.getRestCapacitySumForUserAndPeriod(locale, id, from.getTime(),
				to.getTime());
	}

	@Override
	public Boolean validateAbsenceSumOnAvailableDays(Locale locale, Long resourceId, Date from, Date to,
			Double absenceValue) {
		return absenceController.validateAbsenceSumOnAvailableDays(locale, resourceId, from, to, absenceValue);
	}

	@Override
	public void distributeAbsenceEqualOnAvailableDays(Locale locale, Long resourceId, Calendar from, Calendar to,
			Double absenceValue) {
		// Needs a logged-in user for the author key. Unlike distributeAbsenceOnWeek, the mapped
		// Long id goes to the absence controller untranslated.
		String author = authContext.getLoggedInUser().getKey();
		absenceController.distributeAbsenceEqualOnAvailableDays(author, locale, resourceId, from.getTime(), to.getTime(),
				absenceValue);
	}

	
	/**
	 * @param locale userlocale
	 * @param resourceId id of mapped resource
	 * @param week calendar the week to update
	 * @param absenceValue the value which will be distributed over the week
	  */
	@Override
	public void distributeAbsenceOnWeek(Locale locale, Long resourceId, Calendar week, Double absenceValue) {
		String author = authContext.getLoggedInUser().getKey();
		// The mapped id is converted to the int id without a null check, so it must belong to an
		// existing resource.
		int id = resourceController.getResourceByMappedResourceId(resourceId).getID();
		absenceController.distributeAbsenceForWeek(author, locale, id, week, absenceValue);
	}
	
	
	@Override
	public Double getCapacitySumForUserAndPeriod(Locale locale, Long resourceId, Calendar from, Calendar to) {
		// The Long mapped id and the Date bounds of both calendars are passed straight to the
		// capacity controller.
		return capacityController.getCapacitySumForUserAndPeriod(locale, resourceId, from.getTime(), to.getTime());
	}

	@Override
	public Double getCapacitySumForUserAndPeriod(Locale locale, int resourceId, Calendar from, Calendar to) {
		// Maps the internal id to the mapped id and sums through the Long overload. For example,
		// int id 3 with mapped id 12 is summed as 12, and a missing resource gives 0.
		Resource resource = resourceController.getResourceById(resourceId);
		if (resource == null) {
			return new Double(0);
		}
		return getCapacitySumForUserAndPeriod(locale, resource.getMappedResourceId(), from, to);
	}
}
