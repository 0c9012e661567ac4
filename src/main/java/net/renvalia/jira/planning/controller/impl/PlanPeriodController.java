/*
 * Reads planned capacity rows (PlanValue) through ActiveObjects and turns them into per-day maps
 * or period totals for a resource, a project mapping, or both. Week, availability and distribution
 * requests go straight to the injected IPlanController. The per-day map methods stream matching
 * rows into a date-keyed map, then walk from the start calendar to the end calendar one day at a
 * time, so each day of the inclusive range gets an entry, zero where nothing is planned. The sum
 * methods stream only the capacity column and add it up, and the day-of-year methods filter on the
 * YEAR and DAY_OF_YEAR columns instead of a date range. The class keeps no state besides its two
 * collaborators, so calls need no particular order.
 */
package net.renvalia.jira.planning.controller.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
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
import net.renvalia.jira.planning.controller.IPlanController;
import net.renvalia.jira.planning.controller.IPlanPeriodController;
import net.renvalia.jira.planning.model.ao.PlanValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlanPeriodController implements IPlanPeriodController {

	private static Logger log = LoggerFactory.getLogger(PlanPeriodController.class);

	private final ActiveObjects ao;

	/**
	 * Receives the week, availability and distribution calls that this class passes on without
	 * computing anything itself.
	 */
	private IPlanController planController;
	
	/**
	 * Both collaborators are required; checkNotNull throws NullPointerException here at
	 * construction rather than on first use.
	 */
	public PlanPeriodController( ActiveObjects ao, IPlanController planController ) {
		this.ao = Preconditions.checkNotNull(ao);
		this.planController = Preconditions.checkNotNull(planController);
	}
	
	/**
	 * Builds one entry per calendar day from from to to inclusive, each holding the summed
	 * capacity of all the resource's rows at that instant. Example: rows on day d+1 with
	 * capacities 4 and 2, over the range d..d+2, give {d: 0.0, d+1: 6.0, d+2: 0.0}. A from later
	 * than to yields an empty map.
	 */
	public Map<Date,Double> getCompleteValueMapForUserAndPeriod(Locale locale, int resourceId, Calendar from, Calendar to) {
		final Map<Date, Double> planMap = new HashMap<Date, Double>();
		final Map<Date,Double> completePlanMap = new HashMap<Date,Double>();
		
		// Both range bounds are bound as parameters and are inclusive, so rows exactly at from or
		// at to are read.
		ao.stream(PlanValue.class,
				Query.select("ID,CAPACITY_DATE,CAPACITY")
					 .where("RESOURCE_ID = '"+resourceId+"' AND CAPACITY_DATE >= ? AND CAPACITY_DATE <= ?", 
							 from.getTime(), to.getTime()),
				new EntityStreamCallback<PlanValue, Integer>() {
			
					public void onRowRead(PlanValue t) {
						// The locale calendar does not shift the instant; cal.getTime() returns a
						// plain java.util.Date with the row's millisecond value, so its keys
						// compare the same way as the Date keys made in the fill loop.
						Calendar cal = Calendar.getInstance(locale);
						cal.setTime(t.getCapacityDate());

						// Unlike the project variant, rows that share a date are added together
						// instead of replacing one another.
						Double value = planMap.get(cal.getTime());
			    	  
			    	  	if ( value == null ) {
			    	  		value = 0.0;
			    	  	}
			    	  
			    	  	value += t.getCapacity();
			    	  	planMap.put( cal.getTime(), value);
		      }
		});
		// Cloning keeps the stepping below from moving the caller's from calendar.
		Calendar currentDay = (Calendar) from.clone();
		// after(to) becomes true only past to, so the last day is included. A row is found only if
		// its CAPACITY_DATE has the same time of day as from, because keys are matched by exact
		// instant.
		while ( ! currentDay.after(to) ) {
			// The int 0 is promoted to double, so empty days hold 0.0 as a Double.
			completePlanMap.put( currentDay.getTime(), planMap.containsKey(currentDay.getTime()) ? planMap.get(currentDay.getTime()) : 0);
			// Adding to DAY_OF_YEAR carries over into the next month and year, so ranges that span
			// a year end keep stepping one day at a time.
			currentDay.add(Calendar.DAY_OF_YEAR, 1);
		}
		return completePlanMap;
	}
	
	/**
	 * Has the same shape as the user variant but filters by project mapping, and each date keeps
	 * one row: a later row at the same instant replaces an earlier one instead of being added. One
	 * Calendar is reused for all rows, since each callback sets it and reads it before the next
	 * row arrives.
	 */
	public Map<Date,Double> getCompleteValueMapForProjectAndPeriod(Locale locale, int projectMappingId, Calendar from, Calendar to) {
		final Map<Date, PlanValue> planMap = new HashMap<Date, PlanValue>();
		final Map<Date,Double> completePlanMap = new HashMap<Date,Double>();
		final Calendar cal = Calendar.getInstance(locale);
		ao.stream(PlanValue.class,
				Query.select("ID,CAPACITY_DATE,CAPACITY").where(
					"PROJECT_MAPPING_ID = '"+projectMappingId + "' AND CAPACITY_DATE >= ? AND CAPACITY_DATE <= ?", from.getTime(), to.getTime()),
				new EntityStreamCallback<PlanValue, Integer>() {
			
					public void onRowRead(PlanValue t) {
						cal.setTime(t.getCapacityDate() );
						planMap.put( cal.getTime(), t );
					}
				});
		Calendar currentDay = (Calendar) from.clone();
		while ( ! currentDay.after(to) ) {
			// Missing days get an explicit Double 0.0; present days take the stored row's
			// capacity.
			completePlanMap.put( currentDay.getTime(), planMap.containsKey(currentDay.getTime()) ? planMap.get(currentDay.getTime()).getCapacity() : Double.valueOf(0.0));
			currentDay.add(Calendar.DAY_OF_YEAR, 1);
		}
		return completePlanMap;
	}

	/**
	 * Applies both filters, so only rows of this resource within this project mapping are read,
	 * with the same one-row-per-date and zero-fill rules as the project variant.
	 */
	public Map<Date,Double> getCompleteValueMapForResourceAndProjectAndPeriod(Locale locale, int projectMappingId, int resourceId, Calendar from, Calendar to) {
		final Map<Date, PlanValue> planMap = new HashMap<Date, PlanValue>();
		final Map<Date,Double> completePlanMap = new HashMap<Date,Double>();
		final Calendar cal = Calendar.getInstance(locale);
		ao.stream(PlanValue.class,
				Query.select("ID,CAPACITY_DATE,CAPACITY").where(
					"PROJECT_MAPPING_ID = '"+projectMappingId + "' AND RESOURCE_ID = '"+resourceId+"' AND CAPACITY_DATE >= ? AND CAPACITY_DATE <= ?", 
					from.getTime(), to.getTime()),
				new EntityStreamCallback<PlanValue, Integer>() {
			
					public void onRowRead(PlanValue t) {
						cal.setTime(t.getCapacityDate() );
						planMap.put( cal.getTime(), t );
					}
				});
		Calendar currentDay = (Calendar) from.clone();
		while ( ! currentDay.after(to) ) {
			completePlanMap.put( currentDay.getTime(), planMap.containsKey(currentDay.getTime()) ? planMap.get(currentDay.getTime()).getCapacity() : Double.valueOf(0.0));
			currentDay.add(Calendar.DAY_OF_YEAR, 1);
		}
		return completePlanMap;
	}

	@Override
	public Double getPlannedSumForUserAndCalendarWeek(Locale locale, int resourceId, Calendar week) {
		return planController.getPlanValueForResourceAndCalendarWeek(locale, resourceId, week);
	}

	@Override
	public Double getPlanValueForResourceAndDayOfYear(int resourceId, int year, int day) {
		Double retval = 0.0;
		Query query = Query.select("ID,CAPACITY_DATE,CAPACITY").where(
				"RESOURCE_ID = '"+resourceId+"' AND CAPACITY > 0 AND YEAR = ? AND DAY_OF_YEAR = ?", year, day);
		PlanValue[] assignments = ao.find(PlanValue.class, query);
		if ( assignments.length > 0 ) {
			for ( PlanValue planValue : assignments ) 
			{
				retval += planValue.getCapacity();
			}
			return retval;
		} else {
			return 0.0;
		}
	}

	@Override
	public Double getPlanValueForResourceAndProjectAndDayOfYear(int projectMappingId, int resourceId, int year, int day) {
		Double retval = 0.0;
		Query query = Query.select("ID,CAPACITY_DATE,CAPACITY").where(
				"RESOURCE_ID = '"+resourceId+"' AND PROJECT_MAPPING_ID = ? AND CAPACITY > 0 AND YEAR = ? AND DAY_OF_YEAR = ?", projectMappingId, year, day);
		PlanValue[] assignments = ao.find(PlanValue.class, query);
		if ( assignments.length > 0 ) {
			for ( PlanValue planValue : assignments ) 
			{
				retval += planValue.getCapacity();
			}
			return retval;
		} else {
			return 0.0;
		}
	}

	/**
	 * Returns only days that have a row, with no zero fill; two rows at the same instant leave the
	 * later one's capacity. Keys are new Date copies of each row's instant, so they compare by
	 * millisecond value.
	 */
	public Map<Date,Double> getPlanValuesForUserAndProjectAndPeriod( int projectMappingId, int resourceId, Calendar from, Calendar to ) {
		final Map<Date,Double> valueList = new HashMap<Date,Double>();
		
		ao.stream(PlanValue.class,
				Query.select("ID,CAPACITY,CAPACITY_DATE").where(
					"RESOURCE_ID = '"+resourceId+"' AND PROJECT_MAPPING_ID = ? AND CAPACITY_DATE >= ? AND CAPACITY_DATE <= ?", 
					projectMappingId, from.getTime(), to.getTime()),
				new EntityStreamCallback<PlanValue, Integer>() {
			
					public void onRowRead(PlanValue t) {
						valueList.put(new Date(t.getCapacityDate().getTime()), t.getCapacity());
					}
				});
		return valueList;
	}

	/**
	 * Totals the capacity of each row of the project mapping within the inclusive range. Only ID
	 * and CAPACITY are selected because dates are not needed; no rows give 0.0.
	 */
	public Double getPlannedSumForProjectAndPeriod(Locale locale, int projectMappingId, Calendar from, Calendar to) {
		final Collection<Double> valueList = new ArrayList<Double>();
		
		ao.stream(PlanValue.class,
				Query.select("ID,CAPACITY").where(
					"PROJECT_MAPPING_ID = '"+projectMappingId + "' AND CAPACITY_DATE >= ? AND CAPACITY_DATE <= ?", 
					from.getTime(), to.getTime()),
				new EntityStreamCallback<PlanValue, Integer>() {
			
					public void onRowRead(PlanValue t) {
						valueList.add(t.getCapacity());
					}
				});
		
		Double retval = 0.0;
		Iterator<Double> iterator = valueList.iterator();
		while (iterator.hasNext()) {
			retval += iterator.next();
		}
		return retval;
	}
	
	/**
	 * Computes the same total for one resource across all project mappings.
	 */
	public Double getPlannedSumForUserAndPeriod(Locale locale, int resourceId, Calendar from, Calendar to) {
		final Collection<Double> valueList = new ArrayList<Double>();
		
		ao.stream(PlanValue.class,
				Query.select("ID,CAPACITY").where( 
						"RESOURCE_ID = '"+resourceId+"' AND CAPACITY_DATE >= ? AND CAPACITY_DATE <= ?", 
						from.getTime(), to.getTime()),
				new EntityStreamCallback<PlanValue, Integer>() {
			
					public void onRowRead(PlanValue t) {
						valueList.add(t.getCapacity());
					}
				});
		
		Double retval = 0.0;
		Iterator<Double> iterator = valueList.iterator();
		while (iterator.hasNext()) {
			retval += iterator.next();
		}
		return retval;
	}

	/**
	 * Computes the same total restricted to one resource within one project mapping.
	 */
	public Double getPlannedSumForUserAndProjectAndPeriod(Locale locale, int projectMappingId, int resourceId, Calendar from, Calendar to) {
		final Collection<Double> valueList = new ArrayList<Double>();
		
		ao.stream(PlanValue.class,
				Query.select("ID,CAPACITY").where(
					"RESOURCE_ID = '"+resourceId+"' AND PROJECT_MAPPING_ID = '"+projectMappingId + "' AND CAPACITY_DATE >= ? AND CAPACITY_DATE <= ?", 
					from.getTime(), to.getTime()),
				new EntityStreamCallback<PlanValue, Integer>() {
			
					public void onRowRead(PlanValue t) {
						valueList.add(t.getCapacity());
					}
				});
		
		Double retval = 0.0;
		Iterator<Double> iterator = valueList.iterator();
		while (iterator.hasNext()) {
			retval += iterator.next();
		}
		return retval;
	}

	/**
	 * Passes the calendars on as Date instants; the plan controller decides which weeks count as
	 * available.
	 */
	public Calendar[] getWeeksWithAvailability(Locale locale, Long resourceId, Calendar from, Calendar to) {
		return planController.getWeeksWithAvailability(locale, resourceId, from.getTime(), to.getTime());
	}

	public Calendar[] getDaysWithAvailibility(Locale locale, Long resourceId, Calendar from, Calendar to) {
		return planController.getDaysWithAvailibility(locale, resourceId, from.getTime(), to.getTime());
	}

	/**
	 * Writes nothing here; author, project, resource, range and amount go to the plan controller
	 * unchanged.
	 */
	public void distributeAssignmentEqualOnAvailableDays(String author, Locale locale, Long projectId, Long resourceId, Date from, Date to, Double planValue) {
		planController.distributeAssignmentEqualOnAvailableDays(author, locale, projectId, resourceId, from, to, planValue );
	}

	public void distributeEvenAssignmentValueInFixedPeriod(String author, Locale locale, Long projectId, Long resourceId, Date from, Date to, Double planValue) {
		planController.distributeEvenAssignmentValueInFixedPeriod(author, locale, projectId, resourceId, from, to, planValue);
	}
}
