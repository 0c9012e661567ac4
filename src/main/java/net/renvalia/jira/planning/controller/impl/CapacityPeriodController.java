package net.renvalia.jira.planning.controller.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.renvalia.jira.planning.controller.ICapacityPeriodController;
import net.renvalia.jira.planning.model.Config;
import net.renvalia.jira.planning.model.ao.CapacityValue;
import net.renvalia.jira.planning.service.IConfigResourceService;
import net.renvalia.jira.planning.util.CalendarUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and aggregates per-day capacity values for a resource from ActiveObjects, and builds
 * default capacity from the weekly values in the capacity config.
 */
public class CapacityPeriodController implements ICapacityPeriodController {
	  
    private static Logger log = LoggerFactory.getLogger( CapacityPeriodController.class );
    
	private final ActiveObjects ao;
	
	private IConfigResourceService configResourceService;
	
	public CapacityPeriodController( ActiveObjects ao, IConfigResourceService configResourceService ) {
		// Fails fast with a NullPointerException if either dependency is null, so later methods
		// never check them.
		this.ao = Preconditions.checkNotNull(ao);
		this.configResourceService = Preconditions.checkNotNull(configResourceService);
	}

	// ================================================================================================================
	// Database functions
	// ================================================================================================================	

	@Override
	public CapacityValue getCapacityByResourceAndDate( int resourceId, java.util.Date capacityDate ) {		
		
		// If several rows share resource and date, only the first one returned by the query is
		// used. Returns null when there is none.
		final CapacityValue[] capacitys = ao.find( CapacityValue.class,
				Query.select("*").where("RESOURCE_ID = '" + resourceId + "' AND CAPACITY_DATE = ? ", capacityDate) );
		
		if( capacitys.length > 0 ) {
			return capacitys[0];			
		} // if
		
		return null;		
	} // getCapacityByResourceAndDate()	
	
	/**
	 * Get a capacity map for a user in a given period
	 * @param resourceId resource id
	 * @param from start date
	 * @param to end date
	 */
	private Map<java.util.Date, CapacityValue> getCapacityMapForUserAndPeriod( final Locale locale, int resourceId, java.util.Date from, java.util.Date to ) {
		// Keyed by each row's CAPACITY_DATE. A later row with the same date replaces an earlier
		// one.
		final Map<java.util.Date, CapacityValue> capacityMap = new HashMap<java.util.Date, CapacityValue>();
		final Calendar cal = Calendar.getInstance(locale);
		// Both ends of the date range are inclusive. Only ID, CAPACITY_DATE and CAPACITY are
		// selected.
		ao.stream( CapacityValue.class, Query.select("ID,CAPACITY_DATE,CAPACITY").
				where("RESOURCE_ID = '" + resourceId + "' AND CAPACITY_DATE >= ? AND CAPACITY_DATE <= ?", from, to),
				new EntityStreamCallback<CapacityValue, Integer>() {
					@Override
					public void onRowRead(CapacityValue t) {
						// Passing the date through Calendar.getTime() gives a new Date with the
						// same milliseconds. The map key is therefore its own instance, and Date
						// equality still matches.
						cal.setTime(t.getCapacityDate());
						capacityMap.put(cal.getTime(), t);
					}
				});
		return capacityMap;
	} // getCapacityMapForUserAndPeriod()
	
	/**
	 * Get a complete capacity map for a user in a given period, days without capacity value will have 0.0 as capacity value
	 * @param locale system locale
	 * @param resourceId resource id
	 * @param from start date
	 * @param to end date
	 */
	@Override
	public Map<java.util.Date, Double> getCompleteCapacityMapForUserAndPeriod(Locale locale, int resourceId, java.util.Date from, java.util.Date to) {
		final Map<java.util.Date, CapacityValue> capacityMap = new HashMap<java.util.Date, CapacityValue>();
		final Map<java.util.Date, Double> completeCapacityMap = new HashMap<java.util.Date, Double>();
		final Calendar cal = Calendar.getInstance(locale);
		
		ao.stream( CapacityValue.class, Query.select("ID,CAPACITY_DATE,CAPACITY").where("RESOURCE_ID = '" + resourceId + "' AND CAPACITY_DATE >= ? AND CAPACITY_DATE <= ?", from, to),
				new EntityStreamCallback<CapacityValue, Integer>() {
					@Override
					public void onRowRead(CapacityValue t) {
						cal.setTime(t.getCapacityDate());
						capacityMap.put(cal.getTime(), t);
					}
				});
		
		final Calendar fromCal = Calendar.getInstance(locale);
		fromCal.setTime(from);
		final Calendar toCal = Calendar.getInstance(locale);
		toCal.setTime(to);
		
		// Walks one day at a time from `from` to `to`, both inclusive, keeping from's time of day.
		// For example, 1st 00:00 to 3rd 00:00 gives three keys. If from is after to, the map is
		// empty. A stored value is only found when its CAPACITY_DATE equals the step's timestamp
		// exactly; otherwise the day gets 0.0.
		while( fromCal.after(toCal) == false ) {
			completeCapacityMap.put(
					fromCal.getTime(), 
					(capacityMap.containsKey(fromCal.getTime()) ? capacityMap.get(fromCal.getTime()).getCapacity() : Double.valueOf(0.0))
					);
			// Adding to DAY_OF_YEAR rolls over into the next year, so ranges that cross New Year
			// keep going.
			fromCal.add(Calendar.DAY_OF_YEAR, 1);
		}
		
		return completeCapacityMap;
	} // getCompleteCapacityMapForUserAndPeriod()
	
	

	/**
	 * Convert a capcity map to a value map (Just ignore the id of the active object)
	 * @param locale system locale
	 * @param capacityMap capacitiy map
	 */
	private Map<java.util.Date, Double> convertCapacityMapToValueMap(Locale locale, Map<java.util.Date, CapacityValue> capacityMap) {
		final Map<java.util.Date, Double> returnMap = new HashMap<java.util.Date, Double>();
		final Calendar cal = Calendar.getInstance(locale);
		
		final Iterator<Map.Entry<java.util.Date, CapacityValue>> iterator = capacityMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<java.util.Date, CapacityValue> entry = iterator.next();
			// Copies the key through Calendar, so the returned map holds its own Date instances.
			cal.setTime(entry.getKey());
			returnMap.put(cal.getTime(), entry.getValue().getCapacity());
		}
		
		return returnMap;
	} // convertCapacityMapToValueMap()



	/**
	 * Get a capacity map for a user and a given period of time
	 * @param locale the system locale
	 * @param resourceId resource id
	 * @param from start date
	 * @param to end date
	 */
	@Override
	public Map<java.util.Date, Double> getValueMapForUserAndPeriod(Locale locale, int resourceId, java.util.Date from, java.util.Date to) {
		return convertCapacityMapToValueMap(locale, getCapacityMapForUserAndPeriod(locale, resourceId, from, to));
	} // getValueMapForUserAndPeriod()

	
	@Override
	public int resetAllCapacityValues() {
	    // Loads every capacity row into memory before deleting. The returned count is the number
	    // found before deletion.
	    final CapacityValue[] capacitys = ao.find( CapacityValue.class );
	    final int retval = capacitys.length;

	    log.error("found "+ retval +" plans, will iterate over them to delete them");
	    List<CapacityValue> capacityList = Arrays.asList(capacitys);

	    // delete in batches of 1000 entries
	    for( int i = 0; i < capacitys.length; i = i + 1000 ) {

	      // Deletes in slices of at most 1000. For example, 2500 rows are deleted as 1000, 1000
	      // and 500. Exactly 1000 remaining rows go through the else branch, which takes the whole
	      // tail.
	      if( capacitys.length - i > 1000 ) {
	        List<CapacityValue> batchList = capacityList.subList(i, i+1000);
	        CapacityValue[] batch = new CapacityValue[batchList.size()];
	        batch = batchList.toArray( batch );
	        ao.delete( batch );
	      } else {
	        List<CapacityValue> batchList = capacityList.subList(i, i + (capacitys.length - i));
	        CapacityValue[] batch = new CapacityValue[batchList.size()];
	        batch = batchList.toArray( batch );
	        ao.delete( batch );
	      } // else

	    } // for

	    return retval;
	  }

	
	@Override
	public Double getCapacitySumForUserAndPeriod(Locale locale, int resourceId, java.util.Date fromDate, java.util.Date toDate) {
		// Sums only the stored values. Days without a row add nothing, and an empty period gives
		// 0.0.
		Double retval = 0.0;
		Map<java.util.Date, Double> capaMap = getValueMapForUserAndPeriod(locale, resourceId, fromDate, toDate);
		final Iterator<Double> iterator = capaMap.values().iterator();
		while (iterator.hasNext()) {
			retval += iterator.next();
		}
		return retval;
	} // getCapacitySumForUserAndPeriod()
	
	// ================================================================================================================
	// Default capacity functions
	// ================================================================================================================
	
	@Override
	public Map<java.util.Date, Double> getDefaultCapacityMapForPeriod(Locale locale, java.util.Date from, java.util.Date to) {
		// One key per day from `from` to `to`, inclusive, at from's time of day.
		// getDaysWithDefaultCapacity relies on these exact keys.
		Map<java.util.Date, Double> returnMap = new HashMap<java.util.Date, Double>();
		final Calendar currentDay = Calendar.getInstance(locale);
		currentDay.setTime(from);
		final Calendar toDay = Calendar.getInstance(locale);
		toDay.setTime(to);
		final Double[] defaultValues = getDefaultWeeklyCapacity();
		
		while (currentDay.after(toDay) == false) {
			// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Subtracting 1 gives the index in
			// getDefaultWeeklyCapacity, where 0 is Sunday.
			final Double currentValue = defaultValues[currentDay.get(Calendar.DAY_OF_WEEK)-1];
			returnMap.put(currentDay.getTime(), currentValue);
			currentDay.add(Calendar.DAY_OF_YEAR, 1);
		}
		
		return returnMap;
	} // getDefaultCapacityMapForPeriod()
	
	/**
	 * Get default capacity value for a calendar week
	 * @param locale the system locale
	 * @param year the year
	 * @param week the calendar week (1..53)
	 */
	@Override
	public Double getDefaultCapacitySumForCalendarWeek(Locale locale, int year, int week) {
		// The result depends only on the configured weekly values: the sum of all seven days, the
		// same for every year and week.
		final Double[] defaultValues = getDefaultWeeklyCapacity();
		Double retval = 0.0;
		for (Double value : defaultValues) {
			retval += value;
		}
		return retval;
	} // getDefaultCapacitySumForCalendarWeek()
	
	@Override
	public Double getDefaultCapacitySumForPeriod(Locale locale, java.util.Date from, java.util.Date to) {
		Double retval = 0.0;
		
		final Calendar currentDay = Calendar.getInstance(locale);
		currentDay.setTime(from);
		final Calendar toDay = Calendar.getInstance(locale);
		toDay.setTime(to);
		final Double[] defaultValues = getDefaultWeeklyCapacity();
		
		// Same inclusive day walk and weekday lookup as getDefaultCapacityMapForPeriod, summed
		// instead of mapped.
		while (currentDay.after(toDay) == false) {
			final Double currentValue = defaultValues[currentDay.get(Calendar.DAY_OF_WEEK)-1];
			retval += currentValue;
			currentDay.add(Calendar.DAY_OF_YEAR, 1);
		}
		
		return retval;
	}	
	
	@Override
	public Double[] getDefaultWeeklyCapacity() {
		// The order Sunday..Saturday must match Calendar.DAY_OF_WEEK - 1. Reordering shifts every
		// default lookup by a day.
		Double[] retval = new Double[7];
		
		final Config config = configResourceService.getCapacityConfigValues();
		retval[0] = config.getSundayValue();
		retval[1] = config.getMondayValue();
		retval[2] = config.getTuesdayValue();
		retval[3] = config.getWednesdayValue();
		retval[4] = config.getThursdayValue();
		retval[5] = config.getFridayValue();
		retval[6] = config.getSaturdayValue();
		
		return retval;
	}

	/**
	 * Return all days which have default capacity (defined in the config).
	 */
	@Override
	public Calendar[] getDaysWithDefaultCapacity(Locale locale, int resourceId, java.util.Date from, java.util.Date to) {
		Collection<Calendar> returnValues = new ArrayList<Calendar>();
		final Calendar cal = Calendar.getInstance(locale);
		cal.setTime(from);
		final Calendar toCal = Calendar.getInstance(locale);
		toCal.setTime(to);
		
		// Built from the same from, locale and daily steps as the loop below, so cal.getTime()
		// hits these keys exactly.
		Map<java.util.Date, Double> defaultCapaMap = getDefaultCapacityMapForPeriod(locale, from, to);
		
		while( cal.after(toCal) == false ) {
			Double capa = defaultCapaMap.get(cal.getTime());
			
			// Only days with a configured value above 0 count.
			if( capa > 0 ) {
				// Cloned because cal is advanced on the next step.
				returnValues.add((Calendar) cal.clone());
			}
			cal.add(Calendar.DAY_OF_YEAR, 1);
		}

		return returnValues.toArray(new Calendar[returnValues.size()]);
	} // getDaysWithDefaultCapacity()			

	// ================================================================================================================
	// utility functions
	// ================================================================================================================	
	
	@Override
	public Calendar[] getWeeksWithCapacity(Locale locale, int resourceId, Calendar from, Calendar to) {
		// A reversed range gives an empty array instead of calling the week helper.
		if( to.before(from) ) {
			return new Calendar[]{};
		}
		Collection<Calendar> returnValues = new ArrayList<Calendar>();
		
		final Calendar[] calendarWeeks = CalendarUtil.getWeeklyCalendarArray(locale, from.getTime(), to.getTime());
		
		for( int i = 0; i < calendarWeeks.length; i++ ) {
			final Calendar currentWeek = calendarWeeks[i];
			// WEEK_OF_YEAR numbering follows the locale's first day of week and minimal days in
			// the first week. This runs one count query per week.
			int value = getCapacityCountForResourceAndCalendarWeek(resourceId, currentWeek.get(Calendar.YEAR), currentWeek.get(Calendar.WEEK_OF_YEAR));
			if( value > 0 ) {
				returnValues.add((Calendar) currentWeek.clone());
			}
		} // for
		
		return returnValues.toArray(new Calendar[returnValues.size()]);
	} // getWeeksWithCapacity()		
	
	
	/**
	 * Return a calendar with days that have capacity assigend to the users capacity period.
	 * @param locale used locale
	 * @param resourceId resource id
	 * @param from start date
	 * @param to end date
	 * @return calendar array with calendar instances
	 */
	@Override
	public Calendar[] getDaysWithCapacity(Locale locale, int resourceId, Calendar from, Calendar to ) {
		Collection<Calendar> returnValues = new ArrayList<Calendar>();
		
    	// Cloned so the caller's from is not advanced by the loop.
    	final Calendar currentDay = (Calendar) from.clone();
    	while( currentDay.after(to) == false ) {
    		int year = currentDay.get(Calendar.YEAR);
    		int dayOfYear = currentDay.get(Calendar.DAY_OF_YEAR);
    		
    		// This runs one count query per day in the range, both ends inclusive.
    		int value = getCapacityCountForResourceAndDay(resourceId, year, dayOfYear);
    		if( value > 0 ) {
    			returnValues.add((Calendar) currentDay.clone());
    		} 
    		currentDay.add(Calendar.DAY_OF_YEAR, 1);
    	}
		
		return returnValues.toArray(new Calendar[returnValues.size()]);
	} // getDaysWithCapacity()
	
	/**
	 * Get capacity count for a resource and a given day
	 * @param resourceId used to identify the user
	 * @param year the year
	 * @param day day of year
	 * @return number of available capacity entries
	 */
	private int getCapacityCountForResourceAndDay(int resourceId, int year, int day) {
		// Matches on the stored YEAR and DAY_OF_YEAR columns rather than CAPACITY_DATE, and counts
		// only rows with positive capacity.
		Query query = Query.select("ID,CAPACITY_DATE,CAPACITY").where("RESOURCE_ID = '" + resourceId + "' AND CAPACITY > 0 AND YEAR = ? AND DAY_OF_YEAR = ?", year, day);
	    
	    return ao.count( CapacityValue.class, query );		
	} // getCapacityCountForResourceAndDay()
	
	/**
	 * Get capcity count for a user and calendar week
	 * @param resourceId used to identifiy the user
	 * @param year the year
	 * @param week the calendar week
	 * @return number of available capacity entries
	 */
	private int getCapacityCountForResourceAndCalendarWeek(int resourceId, int year, int week) {		
		// Matches on the stored YEAR and CALENDAR_WEEK columns, and counts only rows with positive
		// capacity.
		Query query = Query.select("ID,CAPACITY_DATE,CAPACITY").where("RESOURCE_ID = '" + resourceId + "' AND CAPACITY > 0 AND YEAR = ? AND CALENDAR_WEEK = ?", year, week);
	    
	    return ao.count( CapacityValue.class, query );
	} // getCapacityCountForResourceAndCalendarWeek()
} // CapacityPeriodController
