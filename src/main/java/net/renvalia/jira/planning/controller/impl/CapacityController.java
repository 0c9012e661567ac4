package net.renvalia.jira.planning.controller.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventPublisher;
import com.google.common.base.Preconditions;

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

import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.renvalia.jira.planning.controller.ICapacityController;
import net.renvalia.jira.planning.controller.IResourceController;
import net.renvalia.jira.planning.event.impl.CapacityChangeEvent;
import net.renvalia.jira.planning.model.Config;
import net.renvalia.jira.planning.model.ao.CapacityValue;
import net.renvalia.jira.planning.model.ao.Resource;
import net.renvalia.jira.planning.service.IConfigResourceService;
import net.renvalia.jira.planning.util.CalendarUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CapacityController implements ICapacityController {

	private static Logger log = LoggerFactory.getLogger(CapacityController.class);

	private final ActiveObjects	ao;

	private IConfigResourceService				configResourceService;

	private IResourceController	resourceController;

	private final EventPublisher	eventPublisher;

	/**
	 * 
	 * @param ao
	 * @param configResourceService
	 * @param resourceController
	 * @param eventPublisher
	 */
	public CapacityController(ActiveObjects ao, IConfigResourceService configResourceService, IResourceController resourceController,
			EventPublisher eventPublisher) {
		// Every dependency is required; a null argument fails here with NullPointerException
		// instead of on first use.
		this.ao = Preconditions.checkNotNull(ao);
		this.configResourceService = Preconditions.checkNotNull(configResourceService);
		this.resourceController = Preconditions.checkNotNull(resourceController);
		this.eventPublisher = Preconditions.checkNotNull(eventPublisher);
	}

	@Override
	public CapacityValue add(String author, final Locale locale, int resourceId, final Date capacityDate, final Double capacity) {

		// The time of day is dropped by clearing the calendar and setting only year and day of
		// year, so every stored date is midnight in the locale's time zone and matches lookups by
		// YEAR and DAY_OF_YEAR.
		Calendar originalDate = Calendar.getInstance(locale);
		originalDate.setTime(capacityDate);

		final Calendar cal = Calendar.getInstance(locale);
		cal.clear();
		cal.set(Calendar.YEAR, originalDate.get(Calendar.YEAR));
		cal.set(Calendar.DAY_OF_YEAR, originalDate.get(Calendar.DAY_OF_YEAR));

		Resource resource = this.resourceController.getResourceById(resourceId);

		CapacityValue myCapacity = this.ao.create(CapacityValue.class);
		myCapacity.setResource(resource);
		myCapacity.setCapacity(capacity);
		myCapacity.setCapacityDate(cal.getTime());
		// WEEK_OF_YEAR follows the locale's week rules, so a late December date can be in week 1
		// while YEAR keeps the old year.
		myCapacity.setCalendarWeek(cal.get(Calendar.WEEK_OF_YEAR));
		myCapacity.setYear(cal.get(Calendar.YEAR));
		myCapacity.setDayOfYear(cal.get(Calendar.DAY_OF_YEAR));

		myCapacity.save();
		return myCapacity;
	}

	@Override
	public CapacityValue getCapacityById(int id) {
		return this.ao.get(CapacityValue.class, id);
	}

	@Override
	public CapacityValue getCapacityByResourceAndDate(int resourceId, final Date capacityDate) {
		// CAPACITY_DATE is matched exactly, so capacityDate must be the midnight value add stores.
		// When several rows match, the first is returned, and null when none match.
		CapacityValue[] capacitys = this.ao.find(CapacityValue.class, Query.select("*").where("RESOURCE_ID = '" + resourceId + "' AND CAPACITY_DATE = ? ", capacityDate));
		if (capacitys.length > 0) {
			return capacitys[0];
		}
		return null;
	}

	/**
	 * Returns a map of capacity entries. The key is the day for the capacity and the value = the capacity value
	 * 
	 * @param locale
	 * @param resourceId
	 * @param from
	 * @param to
	 */
	private Map<Date, CapacityValue> getCapacityMapForUserAndPeriod(final Locale locale, int resourceId, final Date from, final Date to) {

		final Map<Date, CapacityValue> capacityMap = new HashMap<Date, CapacityValue>();
		final Calendar cal = Calendar.getInstance(locale);

		// Both ends of the range are inclusive. Keys are the stored dates, so a later row for the
		// same date replaces an earlier one.
		this.ao.stream(CapacityValue.class, Query.select("ID,CAPACITY_DATE,CAPACITY").where("RESOURCE_ID = '" + resourceId + "' AND CAPACITY_DATE >= ? AND CAPACITY_DATE <= ?", from, to),
				new EntityStreamCallback<CapacityValue, Integer>() {
					@Override
					public void onRowRead(CapacityValue t) {
						cal.setTime(t.getCapacityDate());
						capacityMap.put(cal.getTime(), t);
					}
				});
		return capacityMap;
	}

	/**
	 * Returns the sum of the capacity from the calendar week
	 * 
	 * @param locale
	 * @param resourceId
	 * @param week
	 * @return
	 */
	@Override
	public Double getCapacitySumForUserAndCalendarWeek(Locale locale, int resourceId, Calendar week) {

		final Calendar start = CalendarUtil.getStartDayCalendarForWeek(locale, week);
		final Calendar end = CalendarUtil.getEndDayCalendarForWeek(locale, week);
		final Collection<Double> valueList = new ArrayList<Double>();
		this.ao.stream(CapacityValue.class, Query.select("ID,CAPACITY").where("RESOURCE_ID = '" + resourceId + "' AND CAPACITY_DATE >= ? AND CAPACITY_DATE <= ?", start.getTime(), end.getTime()),
				new EntityStreamCallback<CapacityValue, Integer>() {
					@Override
					public void onRowRead(CapacityValue t) {
						valueList.add(t.getCapacity());
					}
				});
		// An empty week sums to 0.0.
		Double retval = 0.0;
		for (Iterator<Double> iterator = valueList.iterator(); iterator.hasNext();)
			retval += iterator.next();
		return retval;
	}

	/**
	 * Returns the complete value map for user and calendar week <br/>
	 * The key is the capacity date. <br/>
	 * The value is the capacity value. <br/>
	 * 
	 * @param locale
	 * @param resourceId
	 * @param week
	 * @return
	 */
	@Override
	public Map<Date, Double> getCompleteValueMapForUserAndCalendarWeek(Locale locale, int resourceId, Calendar week) {
		Map<Date, Double> capacityMap = new HashMap<Date, Double>();
		// Every day of the week gets an entry: days without a row map to 0.0, not to the default
		// capacity.
		Calendar[] days = CalendarUtil.getWeeklyCalendarArray(locale, week);
		for (Calendar day : days) {
			CapacityValue capa = getCapacityForResourceAndDayOfYear(locale, resourceId, day.get(Calendar.YEAR), day.get(Calendar.DAY_OF_YEAR));
			if (capa != null) {
				capacityMap.put(day.getTime(), capa.getCapacity());
			} else {
				capacityMap.put(day.getTime(), 0.0);
			}

		}
		return capacityMap;
	}

	/**
	 * Returns the sum of all capacities for user in the calendar week
	 * 
	 * @param locale
	 * @param resourceId
	 * @param week
	 * @return
	 */
	@Override
	public Double getCompleteValueSumForUserAndCalendarWeek(Locale locale, int resourceId, Calendar week) {
		final Calendar from = CalendarUtil.getStartDayCalendarForWeek(locale, week);
		final Calendar to = CalendarUtil.getEndDayCalendarForWeek(locale, week);
		final ArrayList<Double> valueArray = new ArrayList<Double>();
		this.ao.stream(CapacityValue.class, Query.select("ID,CAPACITY_DATE,CAPACITY").where("RESOURCE_ID = '" + resourceId + "' AND CAPACITY_DATE >= ? AND CAPACITY_DATE <= ?", from.getTime(), to.getTime()),
				new EntityStreamCallback<CapacityValue, Integer>() {
					@Override
					public void onRowRead(CapacityValue t) {
						valueArray.add(t.getCapacity());
					}
				});
		Double retval = 0.0;
		if (valueArray.isEmpty()) {
			return 0.0;
		} else {
			for (Double value : valueArray) {
				retval += value;
			}
		}
		return retval;
	}

	/**
	 * Returns a simple map of capacity entries. The key is the day for the capacity and the value = the capacity value
	 * 
	 * @param locale
	 * @param capacityMap
	 */
	private Map<Date, Double> convertCapacityMapToValueMap(Locale locale, Map<Date, CapacityValue> capacityMap) {
		Map<Date, Double> returnMap = new HashMap<Date, Double>();
		Calendar cal = Calendar.getInstance(locale);
		for (Iterator<Map.Entry<Date, CapacityValue>> iterator = capacityMap.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<Date, CapacityValue> entry = iterator.next();
			cal.setTime(entry.getKey());
			returnMap.put(cal.getTime(), entry.getValue().getCapacity());
		}
		return returnMap;
	}

	/**
	 * Returns a simple map of capacity entries. The key is the day for the capacity and the value = the capacity value
	 * 
	 * @param locale
	 * @param resourceId
	 * @param from
	 * @param to
	 */
	@Override
	public Map<Date, Double> getValueMapForUserAndPeriod(Locale locale, int resourceId, final Date from, final Date to) {
		// Dates from the stored rows are kept as keys, and days without a row are absent from the
		// map.
		return convertCapacityMapToValueMap(locale, getCapacityMapForUserAndPeriod(locale, resourceId, from, to));
	}

	/**
	 * Deletes all capacity values in batches.
	 * 
	 * @return the number of deleted capacity values
	 */
	@Override
	public int resetAllCapacityValues() {
		CapacityValue[] capacitys = this.ao.find(CapacityValue.class);
		int retval = capacitys.length;
		log.error("found " + retval + " plans, will iterate over them to delete them");
		List<CapacityValue> capacityList = Arrays.asList(capacitys);
		int batchCount = 1000;
		// Deletes in chunks of at most 1000. With 2500 rows it deletes 1000, 1000 and then the
		// remaining 500 in the else branch.
		for (int i = 0; i < capacitys.length; i = i + batchCount) {
			if ((capacitys.length - i) > batchCount) {
				List<CapacityValue> batchList = capacityList.subList(i, i + batchCount);
				CapacityValue[] batch = new CapacityValue[batchList.size()];
				batch = batchList.toArray(batch);
				this.ao.delete(batch);
			} else {
				List<CapacityValue> batchList = capacityList.subList(i, i + (capacitys.length - i));
				CapacityValue[] batch = new CapacityValue[batchList.size()];
				batch = batchList.toArray(batch);
				this.ao.delete(batch);
			}
		}
		// The count is of rows found before deleting, and it is 0 when the table is empty.
		return retval;
	}

	/**
	 * This method sums up all values between the two dates.
	 * 
	 * @param locale
	 * @param resourceId
	 * @param fromDate
	 * @param toDate
	 * @return
	 */
	@Override
	public Double getCapacitySumForUserAndPeriod(Locale locale, Long resourceId, Date fromDate, Date toDate) {
		// The Long id is a mapped resource id. An unknown one gives 0.0 and no resource is
		// created, unlike addCapacitiesForPeriod.
		Resource resource = this.resourceController.getResourceByMappedResourceId(resourceId);
		if (resource == null) {
			return 0.0;
		} else {
			Double retval = 0.0;
			Map<Date, Double> capaMap = getValueMapForUserAndPeriod(locale, resource.getID(), fromDate, toDate);
			if (capaMap.isEmpty()) {
				return retval;
			}
			for (Double value : capaMap.values()) {
				retval += value;
			}
			return retval;
		}

	}

	/**
	 * Returns the sum of the capacity values for the resource in the period
	 * 
	 * @param locale
	 * @param resourceId
	 * @param fromDate
	 * @param toDate
	 * @return
	 */
	@Override
	public Double getCapacitySumForUserAndPeriod(Locale locale, int resourceId, Date fromDate, Date toDate) {
		Double retval = 0.0;
		Map<Date, Double> capaMap = getValueMapForUserAndPeriod(locale, resourceId, fromDate, toDate);
		// Days without a stored row add nothing, so an empty period sums to 0.0.
		for (Iterator<Double> iterator = capaMap.values().iterator(); iterator.hasNext();) {
			retval += iterator.next();
		}
		return retval;
	}

	/**
	 * Sets the new values for a period and publishes a ChangeEvent. The capacityValues are the values from the days to
	 * add the capa values the array is 0 indexed from Sunday to Saturday (because of Calendar.get(Calendar.DAY_OF_WEEK)
	 * minus 1)
	 * 
	 * @param locale
	 * @param resourceId
	 * @param from
	 * @param to
	 * @param capacityValues
	 */
	@Override
	public void addCapacitiesForPeriod(String author, Locale locale, Long resourceId, Date from, Date to, Double[] capacityValues) {
		// An unknown mapped id gets a new resource here, so writing capacities never fails for
		// lack of a resource.
		Resource resource = this.resourceController.getResourceByMappedResourceId(resourceId);
		if(resource==null){
			resource = this.resourceController.add(resourceId);
		}
		Map<Date, CapacityValue> capacityMap = getCapacityMapForUserAndPeriod(locale, resource.getID(), from, to);
		Calendar lastDay = Calendar.getInstance(locale);
		lastDay.setTime(to);
		Calendar currentDay = Calendar.getInstance(locale);
		currentDay.setTime(from);
		Double cumulatedValue = 0.0;
		while (!currentDay.after(lastDay)) {
			// A stored row is found only if currentDay has the same time of day as the stored
			// date, which add sets to midnight; otherwise a new row is added for that day.
			CapacityValue capacity = capacityMap.get(currentDay.getTime());
			// The array is indexed by DAY_OF_WEEK - 1 (Sunday 0 to Saturday 6) whatever the
			// locale's first weekday, so it must hold seven values.
			final Double value = capacityValues[currentDay.get(Calendar.DAY_OF_WEEK) - 1];
			if (capacity == null) {
				add(author, locale, resource.getID(), currentDay.getTime(), value);
			} else {
				// The map rows were read with only ID, CAPACITY_DATE and CAPACITY selected, so the
				// entity is fetched again by id before it is written.
				CapacityValue writeableCapa = getCapacityById(capacity.getID());
				writeableCapa.setCapacity(value);
				writeableCapa.save();
			}
			cumulatedValue += value;
			currentDay.add(Calendar.DAY_OF_YEAR, 1);
		}
		// Published once after all days are written, with the sum of the values set over the
		// inclusive range.
		publishChangeEvent(author, locale, resource.getID(), from, to, cumulatedValue);

	}

	/**
	 * Default Capacity map for a period. the map is date vs capacity value.
	 * 
	 * @param from
	 * @param to
	 * @return
	 */
	@Override
	public Map<Date, Double> getDefaultCapacityMapForPeriod(Locale locale, Date from, Date to) {
		Map<Date, Double> returnMap = new HashMap<Date, Double>();
		Calendar currentDay = Calendar.getInstance(locale);
		currentDay.setTime(from);
		Calendar toDay = Calendar.getInstance(locale);
		toDay.setTime(to);
		Double[] defaultValues = getDefaultWeeklyCapacity();
		while (!currentDay.after(toDay)) {
			final Double currentValue = defaultValues[currentDay.get(Calendar.DAY_OF_WEEK) - 1];
			// Keys keep the time of day of from, and both ends are inclusive.
			returnMap.put(currentDay.getTime(), currentValue);
			currentDay.add(Calendar.DAY_OF_YEAR, 1);
		}
		return returnMap;
	}

	@Override
	public Double getDefaultCapacitySumForPeriod(Locale locale, Date from, Date to) {
		Double retval = 0.0;
		Calendar currentDay = Calendar.getInstance(locale);
		currentDay.setTime(from);
		Calendar toDay = Calendar.getInstance(locale);
		toDay.setTime(to);
		Double[] defaultValues = getDefaultWeeklyCapacity();
		while (!currentDay.after(toDay)) {
			final Double currentValue = defaultValues[currentDay.get(Calendar.DAY_OF_WEEK) - 1];
			retval += currentValue;
			currentDay.add(Calendar.DAY_OF_YEAR, 1);
		}
		return retval;
	}

	@Override
	public Double getDefaultCapacitySumForCalendarWeek(Locale locale, Calendar week) {
		// The result does not depend on week: it is the sum of the seven configured day values.
		Double[] defaultValues = getDefaultWeeklyCapacity();
		Double retval = 0.0;
		for (Double value : defaultValues) {
			retval += value;
		}
		return retval;
	}

	/**
	 * Distributes the capacity over the days of the week that have a default capacity, adding one unit per day in
	 * turn until the capacity is used up.
	 * 
	 * @param author
	 * @param locale
	 * @param resourceId
	 * @param week
	 * @param capacityValue
	 */
	@Override
	public void distributeCapacityForWeek(String author, Locale locale, int resourceId, Calendar week, Double capacityValue) {
		// createDefaultCapacityWeek advances this calendar by seven days, so the event range below
		// is recomputed from week instead of being read from currentDay.
		Calendar currentDay = CalendarUtil.getStartDayCalendarForWeek(locale, week);
		final Collection<CapacityValue> capas = createDefaultCapacityWeek(author, locale, resourceId, currentDay);
		final Date from = CalendarUtil.getStartDayCalendarForWeek(locale, week).getTime();
		final Date to = CalendarUtil.getEndDayCalendarForWeek(locale, week).getTime();
		// The event is published before any unit is distributed, carries the requested total
		// rather than the stored one, and is sent even when no day has a default capacity.
		publishChangeEvent(author, locale, resourceId, from, to, capacityValue);
		Double baseValue = 1.0;

		if (capas.size() == 0) {
			// no default capacity week, we will not save anything
			return;
		}

		// Capacity is handed out one whole unit per day, in turn over the reset days, until it is
		// used up. With 7.5 over Monday to Friday the first pass gives 1 each (2.5 left) and the
		// second gives Monday, Tuesday and Wednesday 1 more, so 8 is stored. Zero or a negative
		// capacity stores nothing beyond the reset.
		while (capacityValue > 0) {
			for (CapacityValue capa : capas) {
				capa.setCapacity(capa.getCapacity() + baseValue);
				capa.save();
				capacityValue = capacityValue - baseValue;
				if (capacityValue <= 0.0) {
					break;
				}
			}
		}

	}

	/**
	 * Publishes on capacity change event
	 * 
	 * @param author
	 * @param locale
	 * @param resourceId
	 * @param from
	 * @param to
	 * @param capacityValue
	 */
	private void publishChangeEvent(String author, Locale locale, int resourceId, Date from, Date to, Double capacityValue) {
		CapacityChangeEvent event = new CapacityChangeEvent();
		event.setChangeDate(Calendar.getInstance(locale).getTime());
		event.setAuthor(author);
		event.setCapacity(capacityValue);
		event.setChangeFromDate(from);
		event.setChangeToDate(to);
		event.setResourceId(resourceId);
		this.eventPublisher.publish(event);
	}

	/**
	 * Sets the default capacity for the calendar week.
	 * 
	 * @param author
	 * @param locale
	 * @param resourceId
	 * @param currentDay
	 */
	@Override
	public Collection<CapacityValue> createDefaultCapacityWeek(String author, Locale locale, int resourceId, Calendar currentDay) {
		final Collection<CapacityValue> capas = new ArrayList<CapacityValue>();
		for (int i = 0; i < 7; i++) {
			// Only days with a default value above 0 are reset or created; other days keep any
			// value they already have.
			final Double currentValue = getDefaultWeeklyCapacity()[currentDay.get(Calendar.DAY_OF_WEEK) - 1];
			if (currentValue > 0.0) {
				CapacityValue capa = getCapacityForResourceAndDayOfYear(locale, resourceId, currentDay.get(Calendar.YEAR), currentDay.get(Calendar.DAY_OF_YEAR));
				if (capa != null) {
					// An existing row is reset to 0 instead of a second row being added for the
					// same day.
					CapacityValue writableCapacity = getCapacityById(capa.getID());
					writableCapacity.setCapacity(0.0);
					writableCapacity.save();
					capas.add(writableCapacity);
				} else {
					capas.add(add(author, locale, resourceId, currentDay.getTime(), 0.0));
				}
			}
			// Adding to DAY_OF_WEEK moves to the next calendar day like DAY_OF_YEAR, and it
			// changes the caller's calendar.
			currentDay.add(Calendar.DAY_OF_WEEK, 1);
		}
		return capas;
	}

	/**
	 * The default capacity value for the weekdays. The index 0 is sunday and the first working day is index one (1
	 * start). The value is the capacity value for the day.
	 * 
	 * @return
	 */
	@Override
	public Double[] getDefaultWeeklyCapacity() {
		// Sunday is index 0 to match Calendar.DAY_OF_WEEK - 1 (SUNDAY is 1, SATURDAY is 7), which
		// every per-day lookup in this class relies on.
		Double[] retval = new Double[7];
		Config config = this.configResourceService.getCapacityConfigValues();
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
	 * Returns the number of capacity entries for a resource
	 * 
	 * @param resourceId
	 * @return
	 */
	@Override
	public int getCapacityCountForResource(int resourceId) {

		Query query = Query.select().where("RESOURCE_ID = '" + resourceId + "'");
		return this.ao.count(CapacityValue.class, query);
	}

	/**
	 * Returns the number of capacity entries for a resource in a calendar week.
	 * 
	 * @param locale
	 * @param resourceId
	 * @param week
	 * @return
	 */
	@Override
	public int getCapacityCountForResourceAndCalendarWeek(Locale locale, int resourceId, Calendar week) {
		Calendar start = CalendarUtil.getStartDayCalendarForWeek(locale, week);
		Calendar end = CalendarUtil.getEndDayCalendarForWeek(locale, week);
		// Only rows with capacity above 0 within the inclusive week range are counted.
		Query query = Query.select("ID,CAPACITY_DATE,CAPACITY").where("RESOURCE_ID = '" + resourceId + "' AND CAPACITY > 0 AND CAPACITY_DATE >= ? AND CAPACITY_DATE <= ?", start.getTime(), end.getTime());
		return this.ao.count(CapacityValue.class, query);
	}

	/**
	 * Returns the capacity value (if it exists) for the resource and dayOfYear.
	 * 
	 * @param resourceId
	 * @param year
	 * @param day
	 * @return
	 */
	@Override
	public Double getCapacityValueForResourceAndDayOfYear(int resourceId, int year, int day) {
		// Returns null when no row exists, while the locale overload falls back to the default
		// weekly capacity.
		Query query = Query.select("ID,CAPACITY_DATE,CAPACITY").where("RESOURCE_ID = '" + resourceId + "' AND YEAR = ? AND DAY_OF_YEAR = ?", year, day);
		CapacityValue[] capas = this.ao.find(CapacityValue.class, query);
		if (capas.length > 0) {
			return capas[0].getCapacity();
		} else {
			return null;
		}
	}

	/**
	 * Returns the capacity value (if it exists) for the resource and dayOfYear.
	 * 
	 * @param resourceId
	 * @param year
	 * @param day
	 * @return
	 */
	private CapacityValue getCapacityForResourceAndDayOfYear(Locale locale, int resourceId, int year, int day) {
		Query query = Query.select("ID,CAPACITY_DATE,CAPACITY").where("RESOURCE_ID = '" + resourceId + "' AND YEAR = ? AND DAY_OF_YEAR = ?", year, day);
		CapacityValue[] capas = this.ao.find(CapacityValue.class, query);
		if (capas.length > 0) {
			return capas[0];
		} else {
			return null;
		}
	}

	/**
	 * Returns the capacity value for the resource and dayOfYear. If the value is not set, the default value is returned
	 * from the DefaultCapacityWeek
	 * 
	 * @param locale
	 * @param resourceId
	 * @param year
	 * @param day
	 * @return
	 */
	@Override
	public Double getCapacityValueForResourceAndDayOfYear(Locale locale, int resourceId, int year, int day) {
		Query query = Query.select("ID,CAPACITY_DATE,CAPACITY").where("RESOURCE_ID = '" + resourceId + "' AND YEAR = ? AND DAY_OF_YEAR = ?", year, day);
		CapacityValue[] capas = this.ao.find(CapacityValue.class, query);
		if (capas.length > 0) {
			return capas[0].getCapacity();
		} else {
			// The weekday for the default is derived from year and day of year alone, so no row is
			// needed.
			Calendar cal = Calendar.getInstance(locale);
			cal.clear();
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.DAY_OF_YEAR, day);

			return getDefaultWeeklyCapacity()[cal.get(Calendar.DAY_OF_WEEK) - 1];
		}
	}

	/**
	 * Returns the capacity count for the resource and dayOfYear.
	 * 
	 * @param resourceId
	 * @param year
	 * @param day
	 * @return
	 */
	@Override
	public int getCapacityCountForResourceAndDay(int resourceId, int year, int day) {
		// Rows with capacity 0 are not counted, so a day reset to 0 counts as having no capacity.
		Query query = Query.select("ID,CAPACITY_DATE,CAPACITY").where("RESOURCE_ID = '" + resourceId + "' AND CAPACITY > 0 AND YEAR = ? AND DAY_OF_YEAR = ?", year, day);
		return this.ao.count(CapacityValue.class, query);
	}

	/**
	 * Returns the weeks in the period that have capcities
	 * 
	 * @param locale
	 * @param from
	 * @param to
	 * @return
	 */
	@Override
	public Calendar[] getWeeksWithCapacity(Locale locale, int resourceId, Date from, Date to) {
		// A reversed range yields an empty array instead of walking backwards.
		if (to.before(from)) {
			// to date before from date
			return new Calendar[0];
		}
		Collection<Calendar> returnValues = new ArrayList<Calendar>();
		Calendar[] calendarWeeks = CalendarUtil.getWeeklyCalendarArray(locale, from, to);
		for (int i = 0; i < calendarWeeks.length; i++) {
			Calendar currentWeek = calendarWeeks[i];
			if (getCapacityCountForResourceAndCalendarWeek(locale, resourceId, currentWeek) > 0) {
				// A clone is returned so callers cannot change the calendars in the array built
				// for this period.
				returnValues.add((Calendar) currentWeek.clone());
			}
		}
		return returnValues.toArray(new Calendar[returnValues.size()]);
	}

	/**
	 * Returns the days in the period with capacities.
	 * 
	 * @param locale
	 * @param resourceId
	 * @param from
	 * @param to
	 * @return
	 */
	@Override
	public Calendar[] getDaysWithCapacity(Locale locale, int resourceId, Date from, Date to) {
		Collection<Calendar> returnValues = new ArrayList<Calendar>();
		Calendar cal = Calendar.getInstance(locale);
		cal.setTime(from);
		Calendar toCal = Calendar.getInstance(locale);
		toCal.setTime(to);
		// One count query runs per day in the inclusive range.
		while (!cal.after(toCal)) {
			int year = cal.get(Calendar.YEAR);
			int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
			if (getCapacityCountForResourceAndDay(resourceId, year, dayOfYear) > 0) {
				returnValues.add((Calendar) cal.clone());
			}
			cal.add(Calendar.DAY_OF_YEAR, 1);
		}
		return returnValues.toArray(new Calendar[returnValues.size()]);
	}

	/**
	 * Return the days in period that have default capacities
	 * 
	 * @param locale
	 * @param from
	 * @param to
	 * @return
	 */
	@Override
	public Calendar[] getDaysWithDefaultCapacity(Locale locale, int resourceId, Date from, Date to) {
		Collection<Calendar> returnValues = new ArrayList<Calendar>();
		Calendar cal = Calendar.getInstance(locale);
		cal.setTime(from);
		Calendar toCal = Calendar.getInstance(locale);
		toCal.setTime(to);
		final Map<Date, Double> defaultCapaMap = getDefaultCapacityMapForPeriod(locale, from, to);
		while (!cal.after(toCal)) {
			// The keys were built from the same start date with the same one-day steps, so every
			// day in the range has a value.
			final Double capa = defaultCapaMap.get(cal.getTime());
			if (capa > 0.0) {
				returnValues.add((Calendar) cal.clone());
			}

			cal.add(Calendar.DAY_OF_YEAR, 1);
		}
		return returnValues.toArray(new Calendar[returnValues.size()]);
	}

	/**
	 * Returns the days in the calendar week with capacities. 
	 */
	@Override
	public Calendar[] getDaysWithCapacity(Locale locale, int resourceId, Calendar week) {
		Calendar start = CalendarUtil.getStartDayCalendarForWeek(locale, week);
		Calendar end = CalendarUtil.getEndDayCalendarForWeek(locale, week);
		Collection<Calendar> returnValues = new ArrayList<Calendar>();
		Query query = Query.select("ID,CAPACITY_DATE,CAPACITY").where("RESOURCE_ID = '" + resourceId + "' AND CAPACITY > 0 AND CAPACITY_DATE >= ? AND CAPACITY_DATE <= ?", start.getTime(), end.getTime());
		CapacityValue[] capacities = this.ao.find(CapacityValue.class, query);
		for (CapacityValue capacityValue : capacities) {
			// Only days with capacity above 0 are listed; zero rows are left out.
			if(capacityValue.getCapacity()>0.0){
				Calendar cal = Calendar.getInstance(locale);
				cal.setTime(capacityValue.getCapacityDate());		
				returnValues.add((Calendar) cal.clone());			
			}
		}
		return returnValues.toArray(new Calendar[returnValues.size()]);
	}
}
