/*
 * Keeps per-day planned assignment rows (PlanValue) that link a project mapping to a resource,
 * stored through ActiveObjects, and answers daily, weekly and period questions about them. Readers
 * either stream matching rows or look up one day at a time by year and day of year, and week
 * bounds come from CalendarUtil for the given locale. Rest capacity is the absence controller's
 * remaining capacity minus the planned sum of every project. The distribute methods publish an
 * AssignmentChangeEvent, delete the existing assignments in the range, and then hand out whole
 * units of 1.0 across eligible days, falling back from available days to non-absent days to
 * capacity or default-capacity days.
 */
package net.renvalia.jira.planning.controller.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventPublisher;
import com.google.common.base.Preconditions;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import net.java.ao.EntityManager;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.renvalia.jira.planning.controller.IAbsenceController;
import net.renvalia.jira.planning.controller.ICapacityController;
import net.renvalia.jira.planning.controller.IPlanController;
import net.renvalia.jira.planning.controller.IProjectMappingController;
import net.renvalia.jira.planning.controller.IResourceController;
import net.renvalia.jira.planning.event.impl.AssignmentChangeEvent;
import net.renvalia.jira.planning.model.ao.PlanValue;
import net.renvalia.jira.planning.model.ao.ProjectMapping;
import net.renvalia.jira.planning.model.ao.Resource;
import net.renvalia.jira.planning.util.CalendarUtil;
import net.renvalia.jira.planning.util.JdbcProperties;
import net.renvalia.jira.planning.util.ResourcePlaningUtil;

import org.apache.commons.collections.MapUtils;
import org.ofbiz.core.entity.jdbc.SQLProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlanController implements IPlanController {
	
	/**
	 * Shared by all instances; used only by resetAllPlanValues to report how many rows it will
	 * delete.
	 */
	private static Logger log = LoggerFactory.getLogger(PlanController.class);
	
	/**
	 * Every read and write of PlanValue rows goes through this service; the other collaborators
	 * supply absence, capacity, resource and project-mapping data.
	 */
	private final ActiveObjects ao;
	
	private IAbsenceController absenceController;
	
	private ICapacityController capacityController;
	
	private IResourceController resourceController;
	
	private IProjectMappingController projectMappingController;
	
	private EventPublisher eventPublisher;
	
	/**
	 * Each dependency goes through Preconditions.checkNotNull, so a null argument throws
	 * NullPointerException here rather than on first use.
	 */
	public PlanController(ActiveObjects ao,
			IAbsenceController absenceController,
			ICapacityController capacityController,
			IResourceController resourceController,
			IProjectMappingController projectMappingController,
			EventPublisher eventPublisher) {
		super();
		this.ao = Preconditions.checkNotNull(ao);
		this.absenceController = Preconditions.checkNotNull(absenceController);
		this.capacityController = Preconditions.checkNotNull(capacityController);
		this.resourceController = Preconditions.checkNotNull(resourceController);
		this.projectMappingController = Preconditions.checkNotNull(projectMappingController);
		this.eventPublisher = Preconditions.checkNotNull(eventPublisher);
	}
	
	/**
	 * Truncates capacityDate to the start of its day in the locale's calendar: clearing cal and
	 * copying only YEAR and DAY_OF_YEAR drops the time, so 14:30 on day 45 is stored as 00:00 on
	 * day 45. The stored week number, year and day of year come from that same calendar, so week
	 * numbering follows the locale's first day of week.
	 */
	@Override
	public PlanValue add(Locale locale, int projectMappingId, int resourceId, Date capacityDate, Double capacity) {
		Calendar originalDate = Calendar.getInstance(locale);
		originalDate.setTime(capacityDate);
		Calendar cal = Calendar.getInstance(locale);
		cal.clear();
		cal.set(Calendar.YEAR, originalDate.get(Calendar.YEAR));
		cal.set(Calendar.DAY_OF_YEAR, originalDate.get(Calendar.DAY_OF_YEAR));
		// ao.create inserts the row at once; the setters only take effect in the database at the
		// save call below.
		PlanValue myPlan = ao.create(PlanValue.class);
		ProjectMapping mapping = projectMappingController.getProjectMappingById(projectMappingId);
		Resource resource = resourceController.getResourceById(resourceId);
		myPlan.setProjectMapping(mapping);
		myPlan.setResource(resource);
		myPlan.setCapacity(capacity);
		myPlan.setCapacityDate(cal.getTime());
		myPlan.setCalendarWeek(cal.get(Calendar.WEEK_OF_YEAR));
		myPlan.setYear(cal.get(Calendar.YEAR));
		myPlan.setDayOfYear(cal.get(Calendar.DAY_OF_YEAR));
		myPlan.save();
		// Runs after the save, so the resource is linked to the mapping only once the row is
		// persisted.
		resourceController.associateProjectMappingToResource(mapping, resource);
		return myPlan;
	}
	
	@Override
	public void remove(PlanValue planValue){
		ao.delete(planValue);
	}

	/**
	 * Returns one entry per matching row, so a user with several days in the range appears several
	 * times. Rows with an empty USER_ID are excluded, and under SQL comparison rules a NULL
	 * USER_ID also fails the test.
	 */
	@Override
	public Collection<String> getAllUserWithPlanValues(Date from, Date to) {
		final Collection<String> userList = new ArrayList<String>();
		Query query = Query.select("USER_ID").where("USER_ID <> '' AND CAPACITY_DATE >= ? AND CAPACITY_DATE <= ?", from, to);
		ao.stream(PlanValue.class, query, new EntityStreamCallback<PlanValue, Integer>() {
			@Override
			public void onRowRead(PlanValue t) {
				userList.add(t.getUserId());
			}
		});
		return userList;
	}
	
	@Override
	public Collection<String> getAllUserWithPlanValuesForProject(int projectMappingId, Date from, Date to) {
		final Collection<String> userList = new ArrayList<String>();
		Query query = Query.select("USER_ID").where("RESOURCE_ID IS NULL AND PROJECT_MAPPING_ID = '" + projectMappingId + "' AND CAPACITY_DATE >= ? AND CAPACITY_DATE <= ?", from, to);
		query.group("USER_ID");
		ao.stream(PlanValue.class, query, new EntityStreamCallback<PlanValue, Integer>() {
			@Override
			public void onRowRead(PlanValue t) {
				userList.add(t.getUserId());
			}
		});
		return userList;
	}
	
	@Override
	public Map<Date, PlanValue> getPlanMapForUserAndProjectAndCalendarWeek(final Locale locale, int projectMappingId, int resourceId, Calendar week) {
		Map<Date, PlanValue> planMap = new HashMap<Date, PlanValue>();
		Calendar cal = CalendarUtil.getStartDayCalendarForWeek(locale, week);
		for (int i = 1; i < 8; i++) {
			PlanValue value = getPlanForResourceAndDayOfYear(projectMappingId, resourceId, cal.get(Calendar.YEAR), cal.get(Calendar.DAY_OF_YEAR));
			if(value != null){
				planMap.put(cal.getTime(), value);
			}
			cal.add(Calendar.DAY_OF_WEEK, 1);
		}
		return planMap;
	}
	
	/**
	 * Collects every row of the resource in the week, for all projects, with the same inclusive
	 * start and end bounds used by the weekly sums below. Streamed rows carry only ID,
	 * CAPACITY_DATE and CAPACITY.
	 */
	private Collection<PlanValue>  getPlanListForUserAndCalendarWeek(final Locale locale, int resourceId, Calendar week) {
		final Collection<PlanValue> planValueList = new ArrayList<PlanValue>();
		final Calendar start = CalendarUtil.getStartDayCalendarForWeek(locale, week);
		final Calendar end = CalendarUtil.getEndDayCalendarForWeek(locale, week);
		ao.stream(PlanValue.class, Query.select("ID,CAPACITY_DATE,CAPACITY").where("RESOURCE_ID = '" + resourceId + "' AND CAPACITY_DATE >= ? AND CAPACITY_DATE <= ?",start.getTime(), end.getTime()), new EntityStreamCallback<PlanValue, Integer>() {
			@Override
			public void onRowRead(PlanValue t) {
				planValueList.add(t);
			}
		});
		return planValueList;
	}
	
	@Override
	public Collection<String> getUserIdsWithPlanValues() {
		Collection<String> retval = new ArrayList<String>();
		try {
			JdbcProperties properties = ResourcePlaningUtil.jdbcProperties();
			EntityManager entityManager = ResourcePlaningUtil.newEntityManager(properties);
			String tableName = entityManager.getTableNameConverter().getName(PlanValue.class);
			SQLProcessor sqlProcessor = new SQLProcessor("defaultDS");
			try {
				String query = 
						"select USER_ID from " 
								+ tableName + " where USER_ID <> ''";
				
				sqlProcessor.prepareStatement(query);
				sqlProcessor.executeQuery();
				ResultSet rs = sqlProcessor.getResultSet();
				while (rs.next()) {
					retval.add(rs.getString(1));
				} 
			} finally {
				// The finally block closes the processor whether the query succeeds or throws.
				sqlProcessor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retval;
	}
	
	@Override
	public Map<Date, Double> getCompletePlanValueMapForUserInProjectAndCalendarWeek(final Locale locale, int projectMappingId, int resourceId, Calendar week) {
		Map<Date, PlanValue> planMap = getPlanMapForUserAndProjectAndCalendarWeek(locale, projectMappingId, resourceId, week);
		Map<Date, Double> returnMap = new HashMap<Date, Double>();
		Calendar cal = Calendar.getInstance(locale);
		for (Iterator<Entry<Date, PlanValue>> iterator = planMap.entrySet().iterator(); iterator.hasNext();) {
			Entry<Date, PlanValue> entry = iterator.next();
			cal.setTime(entry.getKey());
			returnMap.put(cal.getTime(), entry.getValue().getCapacity());
		}
		return fillNonExistingPlanValues(locale, projectMappingId, resourceId, returnMap, week.getTime());
	}
	
	@Override
	public Double getPlanValueForProjectAndCalendarWeek(final Locale locale,int projectMappingId, Calendar week) {
		final Collection<Double> planValueList = new ArrayList<Double>();
		final Calendar start = CalendarUtil.getStartDayCalendarForWeek(locale, week);
		final Calendar end = CalendarUtil.getEndDayCalendarForWeek(locale, week);
		ao.stream(PlanValue.class, Query.select("ID,CAPACITY_DATE,CAPACITY").where("PROJECT_MAPPING_ID = '" + projectMappingId + "' AND CAPACITY_DATE >= ? AND CAPACITY_DATE <= ?", start.getTime(), end.getTime()), new EntityStreamCallback<PlanValue, Integer>() {
			@Override
			public void onRowRead(PlanValue t) {
				planValueList.add(t.getCapacity());
			}
		});
		
		Double retval = 0.0;
		for (Iterator<Double> iterator = planValueList.iterator(); iterator.hasNext();) {
			Double planValue = iterator.next();
			retval += planValue;
		}
		return retval;
	}
	
	@Override
	public Double getPlanValueForResourceAndCalendarWeek(final Locale locale,int resourceId, Calendar week) {
		final Collection<Double> planValueList = new ArrayList<Double>();
		final Calendar start = CalendarUtil.getStartDayCalendarForWeek(locale, week);
		final Calendar end = CalendarUtil.getEndDayCalendarForWeek(locale, week);
		ao.stream(PlanValue.class, Query.select("ID,CAPACITY_DATE,CAPACITY").where("RESOURCE_ID = '" + resourceId + "' AND CAPACITY_DATE >= ? AND CAPACITY_DATE <= ?",start.getTime(), end.getTime()), new EntityStreamCallback<PlanValue, Integer>() {
			@Override
			public void onRowRead(PlanValue t) {
				planValueList.add(t.getCapacity());
			}
		});
		
		Double retval = 0.0;
		for (Iterator<Double> iterator = planValueList.iterator(); iterator.hasNext();) {
			Double planValue = iterator.next();
			retval += planValue;
		}
		return retval;
	}
	
	@Override
	public Double getPlanValueForUserAndProjectAndCalendarWeek(final Locale locale,
			int projectMappingId, int resourceId, Calendar week) {
		Map<Date, PlanValue> resultMap = getPlanMapForUserAndProjectAndCalendarWeek(locale, projectMappingId, resourceId, week);
		Double retval = 0.0;
		for (Iterator<PlanValue> iterator = resultMap.values().iterator(); iterator.hasNext();) {
			PlanValue value = iterator.next();
			retval += value.getCapacity();
		}
		return retval;
	}
	
	/**
	 * A map that already has seven entries is returned unchanged. Otherwise the method walks the
	 * seven days from the week start and puts 0.0 where the exact Date key is missing; a map with
	 * five days gains two zero entries. It fills the map it is given in place.
	 */
	private Map<Date, Double> fillNonExistingPlanValues(Locale locale, int projectMappingId, int resourceId, Map<Date, Double> planWeek, Date week) {
		if (MapUtils.isNotEmpty(planWeek) && planWeek.size() == 7) {
			return planWeek;
		}
		Calendar cal = CalendarUtil.getStartDayCalendarForWeek(locale, week);
		for (int i = 1; i < 8; i++) {
			Double value = planWeek.get(cal.getTime());
			if (value == null) {
				value = new Double(0);
			}
			planWeek.put(cal.getTime(), value);
			cal.add(Calendar.DAY_OF_WEEK, 1);
		}
		return planWeek;
	}
	
	@Override
	public Double getRestCapacitySumForUserAndCalendarWeek(Locale locale,int resourceId, Calendar week) {
		Double retval = 0d;
		Map<Date, Double> capacityMap = getRestCapacityMapForUserAndCalendarWeek(locale, resourceId, week);
		for (Iterator<Double> iterator = capacityMap.values().iterator(); iterator.hasNext();) {
			Double capacityValue = iterator.next();
			retval += capacityValue;
		}
		return retval;
	}
	
	@Override
	public Double getPlanValueForUserAndProjectAndPeriod(Locale locale, int projectMappingId,
			int resourceId, Date from, Date to) {
		Double retval = 0.0;
		Map<Date, PlanValue> assignmentMap = getPlanMapForUserAndProjectAndPeriod(locale, projectMappingId, resourceId, from, to);
		for (PlanValue assignment : assignmentMap.values()) {
			retval += assignment.getCapacity();
		}
		return retval;
	}
	
	@Override
	public Map<Date, Double> getRestCapacityMapForUserAndCalendarWeek(Locale locale, int resourceId, Calendar week) {
		Map<Date, Double> returnMap = new HashMap<Date, Double>();
		Map<Date, Double> capacityMap = absenceController.getRestCapacityMapForUserAndCalendarWeek(locale, resourceId, week);
		Collection<PlanValue> planList = getPlanListForUserAndCalendarWeek(locale, resourceId, week);
		PlanValue planValue;
		Calendar currentCal = Calendar.getInstance(locale);
		for (Iterator<PlanValue> iterator = planList.iterator(); iterator.hasNext();) {
			planValue = iterator.next();
			currentCal.setTime(planValue.getCapacityDate());
			// Several projects can share a date, so their capacities are added under one key.
			Double currentValue = returnMap.get(currentCal.getTime());
			if(currentValue != null){
				currentValue = currentValue + planValue.getCapacity();
			} else {
				currentValue = planValue.getCapacity();
			}
			returnMap.put(currentCal.getTime(), currentValue);
		}
		Calendar currentDay = CalendarUtil.getStartDayCalendarForWeek(locale, week);
		Calendar toCal = CalendarUtil.getEndDayCalendarForWeek(locale, week);
		// Lookups in both maps use Date equality, so a day only matches entries whose stored time
		// equals the week-start time shifted by whole days.
		while (!currentDay.after(toCal)) {
			Double capacity = capacityMap.get(currentDay.getTime());
			if(capacity == null) {
				capacity = 0.0;
			}
			
			Double plan = returnMap.get(currentDay.getTime());
			if(plan != null) {
				capacity = capacity - plan;
			}
			returnMap.put(currentDay.getTime(), capacity);
			currentDay.add(Calendar.DATE, 1);
		}
		
		return returnMap;
	}
	
	@Override
	public Double getEffectiveAssignmentLevelForUserAndCalendarWeek(
			Locale locale, int resourceId, Calendar week) {
		Double assigned = getPlanValueForResourceAndCalendarWeek(locale, resourceId, week);
		Double availability = absenceController.getAvailabilitySumForUserAndCalendarWeek(locale,
				resourceId, week);
		Double retval = 0.0;
		if(availability != 0.0){
			retval = assigned / availability;
		} else {
			Double absence = absenceController.getAbsenceSumForUserAndCalendarWeek(locale,
					resourceId, week);
			Double capa = capacityController.getCapacitySumForUserAndCalendarWeek(locale,
					resourceId, week);
			if(capa == 0d){
				capa = capacityController.getDefaultCapacitySumForCalendarWeek(locale, week);
			}
			if(capa != 0d || assigned != 0){
				retval = (assigned + absence) / capa;
			} else {
				retval = 1d;
			}
		}
		return (retval * 100);
	}
	
	@Deprecated
	private Map<Date, Double> getRestCapacityMapForUserAndPeriod(Locale locale, int resourceId, Date from, Date to) {
		Calendar fromCal = Calendar.getInstance(locale);
		fromCal.setTime(from);
		Calendar toCal = Calendar.getInstance(locale);
		toCal.setTime(to);
		Map<Date, Double> returnMap = new HashMap<Date, Double>();
		while(!fromCal.after(toCal)){
			int year = fromCal.get(Calendar.YEAR);
			int dayOfYear = fromCal.get(Calendar.DAY_OF_YEAR);
			Double plan = getPlanValueForResourceAndDayOfYear(resourceId, year, dayOfYear);
			Double restCapa = absenceController.getRestCapacityForResourceAndDayOfYear(locale, resourceId,
					year, dayOfYear);
			returnMap.put(fromCal.getTime(), restCapa - plan);
			fromCal.add(Calendar.DAY_OF_YEAR, 1);
		}
		return returnMap;
	}
	
	@Deprecated
	@Override
	public Double getRestCapacitySumForUserAndPeriod(Locale locale, int resourceId, Date from,
			Date to) {
		Calendar fromCal = Calendar.getInstance(locale);
		fromCal.setTime(from);
		Calendar toCal = Calendar.getInstance(locale);
		toCal.setTime(to);
		Double retval = 0.0;
		while(!fromCal.after(toCal)){
			int year = fromCal.get(Calendar.YEAR);
			int dayOfYear = fromCal.get(Calendar.DAY_OF_YEAR);
			Double plan = getPlanValueForResourceAndDayOfYear(resourceId, year, dayOfYear);
			Double restCapa = absenceController.getRestCapacityForResourceAndDayOfYear(locale, resourceId,
					year, dayOfYear);
			retval += (restCapa - plan);
			fromCal.add(Calendar.DAY_OF_YEAR, 1);
		}
		return retval;
	}
	
	/**
	 * Looks up each day of the inclusive range separately and keeps only days that have a
	 * positive-capacity row. Keys are the from Date's time of day shifted by whole days.
	 */
	private Map<Date, PlanValue> getPlanMapForUserAndProjectAndPeriod(Locale locale, int projectMappingId,
			int resourceId, Date from, Date to) {
		Calendar fromCal = Calendar.getInstance(locale);
		fromCal.setTime(from);
		Calendar toCal = Calendar.getInstance(locale);
		toCal.setTime(to);
		Map<Date, PlanValue> returnMap = new HashMap<Date, PlanValue>();
		while(!fromCal.after(toCal)){
			int year = fromCal.get(Calendar.YEAR);
			int dayOfYear = fromCal.get(Calendar.DAY_OF_YEAR);
			PlanValue plan = getPlanForResourceAndDayOfYear(projectMappingId, resourceId, year, dayOfYear);
			if(plan != null){
				returnMap.put(fromCal.getTime(), plan);
			}
			fromCal.add(Calendar.DAY_OF_YEAR, 1);
		}
		return returnMap;
	}

	@Deprecated
	@Override
	public void spreadPlanValueInPeriod(Locale locale, int projectMappingId, int resourceId, Date from,
			Date to, Double planValue) {
		Map<Date, Double> capacityMap = getRestCapacityMapForUserAndPeriod(locale, resourceId, from, to);
		Double restCapacity = getRestCapacitySumForUserAndPeriod(locale, resourceId, from, to);
		if(restCapacity.compareTo(0.0) <= 0){
			restCapacity = absenceController.getRestCapacitySumForUserAndPeriod(locale, resourceId, from, to);
			capacityMap = absenceController.getRestCapacityMapForUserAndPeriod(locale, resourceId, from, to);
		}
		if(restCapacity.compareTo(0.0) <= 0){
			restCapacity = capacityController.getCapacitySumForUserAndPeriod(locale, resourceId, from, to);
			capacityMap = capacityController.getValueMapForUserAndPeriod(locale, resourceId, from, to);
		}
		if(restCapacity.compareTo(0.0) <= 0){
			restCapacity = capacityController.getDefaultCapacitySumForPeriod(locale, from, to);
			capacityMap = capacityController.getDefaultCapacityMapForPeriod(locale, from, to);
		}
		Calendar currentDay = Calendar.getInstance(locale);
		// A TreeMap orders the days by date, so rows are written in chronological order.
		TreeMap<Date, Double> treeMap = new TreeMap<Date, Double>(capacityMap);
		for (Iterator<Entry<Date, Double>> iterator = treeMap.entrySet().iterator(); iterator.hasNext();) {
			Entry<Date, Double> entry = iterator.next();
			Double currentPlanValue = ResourcePlaningUtil.calculateWeightedValue(entry.getValue(), restCapacity, planValue);
			currentDay.setTime(entry.getKey());
			PlanValue plan = getPlanForResourceAndDayOfYear(projectMappingId, resourceId, currentDay.get(Calendar.YEAR), currentDay.get(Calendar.DAY_OF_YEAR));
			if(plan != null){
				// The per-day lookup selects only a few columns, so the row is loaded again by id
				// before it is changed and saved.
				PlanValue writablePlanValue = getPlanById(plan.getID());
				writablePlanValue.setCapacity(currentPlanValue.doubleValue());
				writablePlanValue.save();
			} else {
				add(locale, projectMappingId, resourceId, currentDay.getTime(), currentPlanValue);
			}
		}
	}
	
	@Override
	public void distributeAssignmentEqualOnAvailableDays(String author, Locale locale, final Long projectId, final Long resourceId,Date from, Date to, Double planValue) {
		ProjectMapping mapping = projectMappingController.getProjectMappingByProjectId(projectId);
		if(mapping == null){
			mapping = projectMappingController.add(projectId);
		}
		Resource resource = resourceController.getResourceByMappedResourceId(resourceId);
		if(resource == null){
			resource = resourceController.add(resourceId);
		}
		publishChangeEvent(author, locale,mapping.getID(), resource.getID(), from, to, planValue);
		Double restValue = planValue.doubleValue();
		final Double baseValue = 1.0;
		clearProjectAssignment(locale, mapping.getID(),resource.getID(), from, to);
		// After the clear, a zero plan leaves no rows in the range, so the association is made
		// here because add, which normally makes it, is never called.
		if(planValue.equals(0d)){
			resourceController.associateProjectMappingToResource(mapping.getID(), resource.getID());
			return;
		}
		// The original count only decides whether the first pass runs; each pass re-reads the days
		// because units placed earlier can use up a day's availability.
		Calendar[] originalAvailableDays = getDaysWithAvailibility(locale, resourceId, from, to);
		int availabilityCount = originalAvailableDays.length;
		while (availabilityCount > 0 && restValue > 0d) {
			// A remainder below one unit is never placed. For example, 5.5 units over three open
			// days places 1,1,1 and then 1,1, and the last 0.5 is dropped.
			if(restValue < baseValue){
				break;
			}
			Calendar[] days = getDaysWithAvailibility(locale, resourceId, from, to);
			for (Calendar calendar : days) {
				PlanValue value = getPlanForResourceAndDayOfYear(mapping.getID(), resource.getID(), calendar.get(Calendar.YEAR), calendar.get(Calendar.DAY_OF_YEAR));
				if(value == null){
					value = add(locale, mapping.getID(), resource.getID(), calendar.getTime(), baseValue);
				} else {
					value.setCapacity(value.getCapacity() + baseValue);
					value.save();
				}
				restValue -= baseValue;
				if(restValue.equals(0d)) {
					break;
				}
				if(restValue < baseValue){
					break;
				}
			}
			availabilityCount = days.length;
		}
		// Units that did not fit on days with spare availability move on to days that are merely
		// not absent.
		if(restValue > 0 && restValue >= baseValue){
			continueDistributeAssignmentEqualOnNotAbsentDays(locale, mapping.getID(), resource.getID(), from, to, restValue);
		} 
	}
	
	@Override
	public void distributeEvenAssignmentValueInFixedPeriod(String author, Locale locale, final Long projectId,
			final Long resourceId, Date from, Date to, Double weekValue) {
		ProjectMapping mapping = projectMappingController.getProjectMappingByProjectId(projectId);
		if(mapping == null){
			mapping = projectMappingController.add(projectId);
		}
		Resource resource = resourceController.getResourceByMappedResourceId(resourceId);
		if(resource == null){
			resource = resourceController.add(resourceId);
		}
		final Double baseValue = 1.0;
		Calendar[] calendarWeeks = CalendarUtil.getWeeklyCalendarArray(locale, from, to);
		
		publishChangeEvent(author, locale,mapping.getID(), resource.getID(), from, to, weekValue * calendarWeeks.length);
		clearProjectAssignment(locale, mapping.getID(),resource.getID(), from, to);
		if(weekValue.equals(0d)){
			resourceController.associateProjectMappingToResource(mapping.getID(), resource.getID());
			return;
		}
		for (Calendar calendar : calendarWeeks) {
			Calendar[] weekCapacityDays = capacityController.getDaysWithCapacity(locale, resource.getID(), calendar); 
			if (weekCapacityDays.length == 0) {
				weekCapacityDays = capacityController.getDaysWithDefaultCapacity(locale, resource.getID(),
						CalendarUtil.getStartDayForWeek(locale, calendar.getTime()), CalendarUtil.getEndDayForWeek(locale, calendar.getTime()));
			}
			// The remainder restarts for every week, so a fraction below one unit is dropped per
			// week and does not carry over.
			Double restValue = weekValue.doubleValue();
			while (weekCapacityDays.length > 0 && restValue > 0 && restValue >= baseValue){
				for (Calendar day : weekCapacityDays) {
					PlanValue value = getPlanForResourceAndDayOfYear(mapping.getID(), resource.getID(), day.get(Calendar.YEAR), day.get(Calendar.DAY_OF_YEAR));
					if(value == null){
						value = add(locale, mapping.getID(), resource.getID(), day.getTime(), baseValue);
					} else {
						value.setCapacity(value.getCapacity() + baseValue);
						value.save();
					}
					restValue -= baseValue;
					if(restValue.equals(0d)) {
						break;
					}
					if(restValue < baseValue){
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Stamps the event with the current time in the locale's calendar. Removal callers pass null
	 * for the end date and the value, and removing a whole project also passes null for the start.
	 */
	private void publishChangeEvent(String author, Locale locale, int projectMappingId, int resourceId, Date from, Date to, Double assignmentValue) {
		AssignmentChangeEvent event = new AssignmentChangeEvent();
		event.setAuthor(author);
		event.setChangeDate(Calendar.getInstance(locale).getTime());
		event.setAssignmentValue(assignmentValue);
		event.setProjectMappingId(projectMappingId);
		event.setResourceId(resourceId);
		event.setChangeFromDate(from);
		event.setChangeToDate(to);
		eventPublisher.publish(event);
	}
	
	private void clearProjectAssignment(Locale locale, int projectMappingId,int resourceId, Date from,
			Date to) {
		Map<Date, PlanValue> planMap = getPlanMapForUserAndProjectAndPeriod(locale, projectMappingId, resourceId, from, to);
		for (PlanValue planValue : planMap.values()) {
			if(!planValue.getCapacity().equals(0d)){
				ao.delete(planValue);
			}
		}
	}
	
	/**
	 * Unlike the dated overload, this one loads every row of the project and resource and deletes
	 * each one whose capacity is not exactly zero.
	 */
	private void  clearProjectAssignment(Locale locale, int projectMappingId, int resourceId) {
		PlanValue[] values = getPlansForUserAndProject(projectMappingId, resourceId);
		for (int i = 0; i < values.length; i++) {
			PlanValue planValue = values[i];
			if(!planValue.getCapacity().equals(0d)){
				ao.delete(planValue);
			}
		}
	}

	@Override
	public void removeAssignmentsFromDate(String author, final Locale locale, int projectMappingId, int resourceId, final Date from) {
		publishChangeEvent(author, locale, projectMappingId, resourceId, from, null, null);
		Query query = Query.select("ID,CAPACITY_DATE,CAPACITY").where("RESOURCE_ID = '" + resourceId + "' AND PROJECT_MAPPING_ID = '" + projectMappingId + "'");
		ao.stream(PlanValue.class, query, new EntityStreamCallback<PlanValue, Integer>(){
			@Override
			public void onRowRead(PlanValue t) {
				Calendar currentDay = Calendar.getInstance(locale);
				currentDay.setTime(t.getCapacityDate());
				if(currentDay.getTime().after(from)){
					// streamed entities are read-only and cannot be deleted themselves
					ao.delete(ao.get(PlanValue.class, t.getID()));
				}
			}
			
		});
	}
	
	@Override
	public PlanValue[] getPlansForUserAndProject(int projectMappingId, int resourceId) {
		Query query = Query.select("ID,CAPACITY_DATE,CAPACITY").where("RESOURCE_ID = '" + resourceId + "' AND PROJECT_MAPPING_ID = '" + projectMappingId + "'");
		return ao.find(PlanValue.class, query);
	}

	private void continueDistributeAssignmentEqualOnNotAbsentDays(Locale locale, int projectMappingId, int resourceId, Date from,
			Date to, Double planValue) {
		Double restValue = planValue.doubleValue();
		final Double baseValue = 1.0;
		Calendar[] nonAbsentDays = absenceController.getDaysWithAvailibility(locale, resourceId, from, to);
		if(nonAbsentDays.length == 0) {
			continueDistributeAssignmentEqualOnCapacityDays(locale, projectMappingId, resourceId, from, to, planValue);
		} else {
			while (restValue > 0 && restValue >= baseValue){
				for (Calendar calendar : nonAbsentDays) {
					PlanValue value = getPlanForResourceAndDayOfYear(projectMappingId, resourceId, calendar.get(Calendar.YEAR), calendar.get(Calendar.DAY_OF_YEAR));
					if(value == null){
						value = add(locale, projectMappingId, resourceId, calendar.getTime(), baseValue);
					} else {
						value.setCapacity(value.getCapacity() + baseValue);
						value.save();
					}
					restValue -= baseValue;
					if(restValue.equals(0d)) {
						break;
					}
					if(restValue < baseValue){
						break;
					}
				}
			}
		}
	}
	
	private void continueDistributeAssignmentEqualOnCapacityDays(Locale locale, int projectMappingId, int resourceId, Date from,
			Date to, Double planValue) {
		Double restValue = planValue.doubleValue();
		final Double baseValue = 1.0;
		Calendar[] capacityDays = capacityController.getDaysWithCapacity(locale, resourceId, from, to);
		if(capacityDays.length == 0) {
			capacityDays = capacityController.getDaysWithDefaultCapacity(locale, resourceId, from, to);
			if(capacityDays.length == 0) {
				return;
			}
		}
		while (restValue > 0){
			for (Calendar calendar : capacityDays) {
				PlanValue value = getPlanForResourceAndDayOfYear(projectMappingId, resourceId, calendar.get(Calendar.YEAR), calendar.get(Calendar.DAY_OF_YEAR));
				if(value == null){
					value = add(locale, projectMappingId, resourceId, calendar.getTime(), baseValue);
				} else {
					value.setCapacity(value.getCapacity() + baseValue);
					value.save();
				}
				restValue -= baseValue;
				if(restValue.equals(0d)) {
					break;
				}
			}
		}
	}

	@Override
	public int resetAllPlanValues() {
		PlanValue[] plans = ao.find(PlanValue.class);
		int retval = plans.length;
		log.error("found " + retval + " plans, will iterate over them to delete them");
		List<PlanValue> planList = Arrays.asList(plans);
		 for (int i = 0; i < plans.length; i+=1000) {
			 // The full-slice branch is taken only when more than 1000 remain. Exactly 1000 goes
			 // to the else branch, whose end index i + (length - i) is simply length.
			 if ((plans.length - i) > 1000) {
				 List<PlanValue> batchList = planList.subList(i, i + 1000); // delete in batches of at most 1000 entities
				 PlanValue[] batch = new PlanValue[batchList.size()];
				 batch = batchList.toArray(batch);
				 ao.delete(batch);
			 } else {
				 List<PlanValue> batchList = planList.subList(i, i + (plans.length - i));
				 PlanValue[] batch = new PlanValue[batchList.size()];
				 batch = batchList.toArray(batch);
				 ao.delete(batch);
			 }
		 }
		return retval;
	}
	
	@Override
	public PlanValue getPlanById(int id){
		return ao.get(PlanValue.class, id);
	}
	
	@Override
	public int getPlanCountForResourceAndProject(int resourceId, int projectMappingId){
		Query query = Query.select().where("PROJECT_MAPPING_ID = '" + projectMappingId + "' AND RESOURCE_ID = '" + resourceId + "'");
		return ao.count(PlanValue.class, query);
	}
	

	@Override
	public Calendar[] getWeeksWithAvailability(Locale locale, Long resourceId,
			Date from, Date to) {
		Resource resource = resourceController.getResourceByMappedResourceId(resourceId);
		Collection<Calendar> returnValues = new ArrayList<Calendar>();
		if (resource == null) {
			return returnValues.toArray(new Calendar[returnValues.size()]);
		}
		Calendar[] calendarWeeks = CalendarUtil.getWeeklyCalendarArray(locale, from, to);
		Calendar cal = Calendar.getInstance(locale);
		cal.setTime(from);
		for (int i = 0; i < calendarWeeks.length; i++) {
			Calendar currentWeek = calendarWeeks[i];
			int availableDays = getAvailableDaysInWeek(locale, resource.getID(), currentWeek).length;
			if(availableDays > 0){
				returnValues.add(currentWeek);
			}
		}
		
		return returnValues.toArray(new Calendar[returnValues.size()]);
	}
	
	/**
	 * Keeps the absence controller's available days on which available minus the planned sum of
	 * all projects is above zero. For example, 8 available and 8 assigned is dropped, and 8 and 6
	 * is kept.
	 */
	private Calendar[] getAvailableDaysInWeek(Locale locale, int resourceId, Calendar week){
		Collection<Calendar> returnValues = new ArrayList<Calendar>();
		Calendar[] availableDays = absenceController.getDaysWithAvailibility(locale, resourceId, week);
		for(int i = 0; i < availableDays.length; i++){
			Calendar currentDay = availableDays[i];
			Double available = absenceController.getAvailableValueForResourceAndDayOfYear(locale, resourceId, currentDay.get(Calendar.YEAR), currentDay.get(Calendar.DAY_OF_YEAR));
			Double assigned = getPlanValueForResourceAndDayOfYear(resourceId, currentDay.get(Calendar.YEAR), currentDay.get(Calendar.DAY_OF_YEAR));
			if(available - assigned > 0d){
				returnValues.add(currentDay);
			}
		}
		
		return returnValues.toArray(new Calendar[returnValues.size()]);
	}
	
	@Override
	public PlanValue getPlanForResourceAndDayOfYear(int projectMappingId, int resourceId, int year, int day) {
		Query query = Query.select("ID,CAPACITY_DATE,CAPACITY").where("PROJECT_MAPPING_ID = '" + projectMappingId + "' AND RESOURCE_ID = '" + resourceId + "' AND CAPACITY > 0 AND YEAR = ? AND DAY_OF_YEAR = ?", year, day);
		PlanValue[] assignments = ao.find(PlanValue.class, query);
		if (assignments.length > 0) {
			return assignments[0];
		}
		return null;
	}
	
	/**
	 * Sums positive capacities of the resource on that day across all projects, and returns 0.0
	 * when there are none.
	 */
	public Double getPlanValueForResourceAndDayOfYear(int resourceId, int year, int day) {
		Double retval = 0.0;
		Query query = Query.select("ID,CAPACITY_DATE,CAPACITY").where("RESOURCE_ID = '" + resourceId + "' AND CAPACITY > 0 AND YEAR = ? AND DAY_OF_YEAR = ?", year, day);
		PlanValue[] assignments = ao.find(PlanValue.class, query);
		if (assignments.length > 0) {
			for (PlanValue planValue : assignments) {
				retval += planValue.getCapacity();
			}
			return retval;
		}
		return 0.0;
	}

	@Override
	public Map<Date, Double> getCompleteValueMapForUserAndPeriod(Locale locale,
			int resourceId, Calendar from, Calendar to) {
		Map<Date, Double> planMap = new HashMap<Date, Double>();
		Map<Date, Double> completePlanMap = new HashMap<Date, Double>();
		
		ao.stream(PlanValue.class, Query.select("ID,CAPACITY_DATE,CAPACITY").where("RESOURCE_ID = '" + resourceId + "' AND CAPACITY_DATE >= ? AND CAPACITY_DATE <= ?", from.getTime(), to.getTime()), new EntityStreamCallback<PlanValue, Integer>() {
			@Override
			public void onRowRead(PlanValue t) {
				Calendar cal = Calendar.getInstance(locale);
				cal.setTime(t.getCapacityDate());
				Double value = planMap.get(cal.getTime());
				if (value == null) {
					value = 0.0;
				}
				value += t.getCapacity();
				planMap.put(cal.getTime(), value);
			}
		});
		
		// from is cloned so that stepping through the days leaves the caller's Calendar unchanged.
		Calendar currentDay = (Calendar) from.clone();
		while (!currentDay.after(to)) {
			completePlanMap.put(currentDay.getTime(), planMap.containsKey(currentDay.getTime())?planMap.get(currentDay.getTime()):0.0);
			currentDay.add(Calendar.DATE, 1);
		}
		
		return completePlanMap;
	}

	@Override
	public Calendar[] getDaysWithAvailibility(Locale locale, Long resourceId,
			Date from, Date to) {
		Resource resource = resourceController.getResourceByMappedResourceId(resourceId);
		if (to.before(from) || resource == null) {
			return new Calendar[0];
		} else {
			Collection<Calendar> returnValues = new ArrayList<Calendar>();
			Calendar cal = Calendar.getInstance(locale);
			cal.setTime(from);
			Calendar toCal = Calendar.getInstance(locale);
			toCal.setTime(to);
			while(!cal.after(toCal)){
				int year = cal.get(Calendar.YEAR);
				int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
				Double available = absenceController.getAvailableValueForResourceAndDayOfYear(locale, resource.getID(), year, 
						dayOfYear);
				if(available > 0){
					Double assigned = getPlanValueForResourceAndDayOfYear(resource.getID(), year, dayOfYear);
					if(assigned >= 0 && available - assigned > 0d){
						// The loop Calendar keeps changing, so each kept day is stored as a clone.
						returnValues.add((Calendar) cal.clone());
					}
				}
				cal.add(Calendar.DATE, 1);
			}
			return returnValues.toArray(new Calendar[returnValues.size()]);
		}
	}

	@Override
	public void removeAssignmentsForUserAndProject(String author, Locale locale, int projectMappingId, int resourceId) {
		publishChangeEvent(author, locale, projectMappingId, resourceId, null, null, null);
		clearProjectAssignment(locale, projectMappingId, resourceId);
		resourceController.removeProjectAssociation(projectMappingId, resourceId);
	}

	@Override
	public void removeAssignmentsForUserAndProjectFromCalendarWeek(String author, Locale locale, int projectMappingId,
			int resourceId, Date beginWithWeek) {
		removeAssignmentsFromDate(author, locale, projectMappingId, resourceId, beginWithWeek);
	}

	@Override
	public Double getPlanValueForUserAndPeriod(Locale locale, int resourceId,
			Date from, Date to) {
		Double retval = 0.0;
		Query query = Query.select("ID,CAPACITY_DATE,CAPACITY").where("RESOURCE_ID = '" + resourceId + "' AND CAPACITY > 0 AND CAPACITY_DATE >= ? AND CAPACITY_DATE <= ?",  from, to );
		PlanValue[] assignments = ao.find(PlanValue.class, query);
		if (assignments.length > 0) {
			for (PlanValue planValue : assignments) {
				retval += planValue.getCapacity();
			}
			return retval;
		}
		return 0.0;
	}
}
