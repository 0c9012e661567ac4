/*
 * Stores per-day absence records of a resource through ActiveObjects and combines them with
 * figures from the capacity controller to answer questions about remaining capacity and about
 * which days or weeks are still available. Each record is pinned to the start of one day by add,
 * which also stores year, week and day of year so that queries can match either by date range or
 * by YEAR and DAY_OF_YEAR. Read methods stream the rows in an inclusive date range into maps keyed
 * by date, then convert them, fill gaps with zeros or subtract them from capacity. Week-based
 * methods take a week's first and last day from CalendarUtil and pass them on to the period
 * methods. The two distribute methods publish an AbsenceChangeEvent first and then write absence
 * in steps of 1.0 across the days that have capacity.
 */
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
import net.renvalia.jira.planning.controller.IAbsenceController;
import net.renvalia.jira.planning.controller.ICapacityController;
import net.renvalia.jira.planning.controller.IResourceController;
import net.renvalia.jira.planning.event.impl.AbsenceChangeEvent;
import net.renvalia.jira.planning.model.ao.AbsenceValue;
import net.renvalia.jira.planning.model.ao.CapacityValue;
import net.renvalia.jira.planning.model.ao.Resource;
import net.renvalia.jira.planning.util.CalendarUtil;
import net.renvalia.jira.planning.util.ResourcePlaningUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implmentation of {@link IAbsenceController}
 * 
 * 
 */
public class AbsenceController implements IAbsenceController {

	/**
	 * Shared by all instances; written to by resetAllAbsenceValues and by
	 * getAbsenceByResourceAndDate when a date holds more than one record.
	 */
	private static Logger log = LoggerFactory.getLogger(AbsenceController.class);

	/**
	 * Entry point for every query, create, stream and delete on AbsenceValue and CapacityValue
	 * rows.
	 */
	private final ActiveObjects ao;
	/**
	 * Supplies stored capacity, default weekly capacity and capacity sums that absences are
	 * subtracted from or checked against.
	 */
	private final ICapacityController capacityController;
	/**
	 * Resolves ids to Resource entities, and creates a Resource when
	 * distributeAbsenceEqualOnAvailableDays finds none.
	 */
	private final IResourceController resourceController;
	/**
	 * Receives the AbsenceChangeEvent that each distribute method publishes before it writes.
	 */
	private final EventPublisher eventPublisher;

	/**
	 * Default contructor
	 * 
	 * @param ao
	 * @param capacityController
	 * @param resourceController
	 * @param eventPublisher
	 */
	public AbsenceController(ActiveObjects ao, ICapacityController capacityController, IResourceController resourceController,
	        EventPublisher eventPublisher) {
		// checkNotNull throws a NullPointerException on a null argument, so a missing dependency
		// makes construction fail instead of the first call that uses it.
		this.ao = Preconditions.checkNotNull(ao);
		this.capacityController = Preconditions.checkNotNull(capacityController);
		this.resourceController = Preconditions.checkNotNull(resourceController);
		this.eventPublisher = Preconditions.checkNotNull(eventPublisher);
	}

	/**
	 * Copies only year and day of year into a cleared calendar, so the stored CAPACITY_DATE is the
	 * start of that day in the locale's calendar; for example 14:30 on day 45 is stored as 00:00
	 * on day 45. The week number depends on the locale's first-day-of-week rules. No check for an
	 * existing record on the same day is made here; both distribute methods look one up before
	 * calling add.
	 */
	@Override
    public AbsenceValue add(Locale locale, final int resourceId, final Date capacityDate, final Double capacity) {
		final Calendar originalDate = Calendar.getInstance(locale);
		originalDate.setTime(capacityDate);
		final Calendar cal = Calendar.getInstance(locale);
		// Without clear the calendar would keep the current hour, minute, second and millisecond
		// from getInstance, and dates of the same day would differ and stop matching map keys and
		// equality queries.
		cal.clear();
		cal.set(Calendar.YEAR, originalDate.get(Calendar.YEAR));
		cal.set(Calendar.DAY_OF_YEAR, originalDate.get(Calendar.DAY_OF_YEAR));
		final Resource resource = resourceController.getResourceById(resourceId);
		final AbsenceValue absence = ao.create(AbsenceValue.class);
		absence.setResource(resource);
		absence.setCapacity(capacity);
		absence.setCapacityDate(cal.getTime());
		absence.setCalendarWeek(cal.get(Calendar.WEEK_OF_YEAR));
		absence.setYear(cal.get(Calendar.YEAR));
		absence.setDayOfYear(cal.get(Calendar.DAY_OF_YEAR));
		absence.save();
		return absence;
	}

	/**
	 * Map of the absences of a resource in a period, keyed by date, not public API
	 * 
	 * @param locale
	 * @param resourceId
	 * @param from
	 * @param to
	 * @return
	 */
	private Map<Date, AbsenceValue> getAbsenceMapForUserAndPeriod(Locale locale, final int resourceId, Date from, Date to) {
		// Keys are the stored CAPACITY_DATE values, so a lookup only hits when the probe date has
		// the same instant, which is the start of the day for records written by add. If two rows
		// share a date, the one streamed later replaces the other in the map. Only ID,
		// CAPACITY_DATE and CAPACITY are selected; callers that delete or write fetch the entity
		// again by id.
		final Map<Date, AbsenceValue> absenceMap = new HashMap<Date, AbsenceValue>();
		final Calendar cal = Calendar.getInstance(locale);
		ao.stream(AbsenceValue.class, Query.select("ID,CAPACITY_DATE,CAPACITY").where(
		        "RESOURCE_ID = '" + resourceId + "' AND CAPACITY_DATE >= ? AND CAPACITY_DATE <= ?", from, to),
		        new EntityStreamCallback<AbsenceValue, Integer>() {
			        @Override
			        public void onRowRead(AbsenceValue t) {
				        // Calendar.getTime returns a new Date, so the map key is a separate object
				        // from the entity's own date field.
				        cal.setTime(t.getCapacityDate());
				        absenceMap.put(cal.getTime(), t);
			        }
		        });
		return absenceMap;
	}

	/**
	 * Shortcut for calendar week
	 * 
	 * @param locale
	 * @param resourceId
	 * @param week
	 * @return
	 */
	private Map<Date, AbsenceValue> getAbsenceMapForUserAndCalendarWeek(Locale locale, int resourceId, Calendar week) {
		final Calendar start = CalendarUtil.getStartDayCalendarForWeek(locale, week);
		final Calendar end = CalendarUtil.getEndDayCalendarForWeek(locale, week);
		return getAbsenceMapForUserAndPeriod(locale, resourceId, start.getTime(), end.getTime());
	}

	@Override
    public Map<Date, Double> getValueMapForUserAndCalendarWeek(Locale locale, int resourceId, Calendar week) {
		// Holds only days that have a stored record; use the Complete variant for an entry on
		// every day of the week.
		final Map<Date, AbsenceValue> absenceMap = getAbsenceMapForUserAndCalendarWeek(locale, resourceId, week);
		return convertAbsenceMapToValueMap(locale, absenceMap);
	}

	@Override
    public Map<Date, Double> getCompleteValueMapForUserAndCalendarWeek(Locale locale, int resourceId, Calendar week) {
		// Every day from the week's first to its last day ends up in the map, with 0.0 where no
		// record exists.
		final Calendar start = CalendarUtil.getStartDayCalendarForWeek(locale, week);
		final Calendar end = CalendarUtil.getEndDayCalendarForWeek(locale, week);
		return fillNonExistingAbsenceValues(locale, getValueMapForUserAndCalendarWeek(locale, resourceId, week), start.getTime(),
		        end.getTime());
	}

	@Override
    public Map<Date, Double> getValueMapForUserAndPeriod(Locale locale, int resourceId, Date from, Date to) {
		final Map<Date, AbsenceValue> absenceMap = getAbsenceMapForUserAndPeriod(locale, resourceId, from, to);
		return convertAbsenceMapToValueMap(locale, absenceMap);
	}

	@Override
    public Map<Date, Double> getCompleteValueMapForUserAndPeriod(Locale locale, int resourceId, Date from, Date to) {
		// The zero-filled keys are produced by stepping one day at a time from from, so they only
		// line up with stored keys when from lies at the start of a day; from at 12:00 would add
		// noon keys next to the stored midnight ones.
		return fillNonExistingAbsenceValues(locale, getValueMapForUserAndPeriod(locale, resourceId, from, to), from, to);
	}

	@Override
    public Double getCompleteValueSumForUserAndPeriod(Locale locale, int resourceId, Date from, Date to) {
		// Adds up the capacity of every absence row in the inclusive range; days without a record
		// add nothing, so no filling is needed, and an empty range gives 0.0.
		final ArrayList<Double> valueArray = new ArrayList<Double>();
		ao.stream(AbsenceValue.class, Query.select("ID,CAPACITY_DATE,CAPACITY").where(
		        "RESOURCE_ID = '" + resourceId + "' AND CAPACITY_DATE >= ? AND CAPACITY_DATE <= ?", from, to),
		        new EntityStreamCallback<AbsenceValue, Integer>() {

			        @Override
			        public void onRowRead(AbsenceValue t) {
				        valueArray.add(t.getCapacity());
			        }
		        });
		Double retval = 0.0;
		for (Iterator<Double> iterator = valueArray.iterator(); iterator.hasNext();) {
			retval += iterator.next();

		}
		return retval;
	}

	/**
	 * Convert the {@link AbsenceValue} map to some server site {@link Double}
	 * map
	 * 
	 * @param locale
	 * @param absenceMap
	 * @return
	 */
	private Map<Date, Double> convertAbsenceMapToValueMap(Locale locale, Map<Date, AbsenceValue> absenceMap) {
		// Builds a new map with a fresh Date per key and the absence amount as value; the input
		// map is left unchanged.
		final Map<Date, Double> returnMap = new HashMap<Date, Double>();
		final Calendar cal = Calendar.getInstance(locale);
		for (Iterator<Map.Entry<Date, AbsenceValue>> iterator = absenceMap.entrySet().iterator(); iterator.hasNext();) {
			final Map.Entry<Date, AbsenceValue> entry = iterator.next();
			cal.setTime(entry.getKey());
			returnMap.put(cal.getTime(), entry.getValue().getCapacity());
		}
		return returnMap;
	}

	/**
	 * Set never existing absences for a given {@link Map} of date and absence
	 * to 0
	 * 
	 * @param locale
	 * @param absenceList
	 * @param from
	 * @param to
	 * @return
	 */
	private Map<Date, Double> fillNonExistingAbsenceValues(Locale locale, Map<Date, Double> absenceList, Date from, Date to) {
		// Changes and returns the same map that was passed in. The loop includes to: from Monday
		// 00:00 to Sunday 00:00 runs seven times. Keys already present keep their value, and if to
		// lies before from nothing is added.
		final Calendar cal = Calendar.getInstance(locale);
		cal.setTime(from);
		final Calendar toCal = Calendar.getInstance(locale);
		toCal.setTime(to);
		while (!cal.after(toCal)) {
			if (!absenceList.containsKey(cal.getTime())) {
				absenceList.put(cal.getTime(), 0.0);
			}
			cal.add(Calendar.DAY_OF_YEAR, 1);
		}
		return absenceList;
	}

	@Override
    public Map<Date, Double> getRestCapacityMapForUserAndPeriod(Locale locale, int resourceId, Date from, Date to) {
		// Default capacity is used only when no stored capacity exists anywhere in the range; a
		// partly planned range uses only its stored days.
		Map<Date, Double> capacityMap = capacityController.getValueMapForUserAndPeriod(locale, resourceId, from, to);
		if (capacityMap.isEmpty()) {
			capacityMap = capacityController.getDefaultCapacityMapForPeriod(locale, from, to);
		}

		// Days come from the capacity map only, so absence on a day with no capacity entry is
		// ignored in the result.
		final Map<Date, AbsenceValue> absenceMap = getAbsenceMapForUserAndPeriod(locale, resourceId, from, to);
		final Map<Date, Double> restCapacityMap = new HashMap<Date, Double>();
		Double capacity, resultValue;
		final Calendar calendar = Calendar.getInstance(locale);
		AbsenceValue absence;
		// calculateAvailabilityForDays
		for (Iterator<Date> iterator = capacityMap.keySet().iterator(); iterator.hasNext();) {
			calendar.setTime(iterator.next());
			capacity = capacityMap.get(calendar.getTime());
			absence = absenceMap.get(calendar.getTime());
			final Double absenceValue = absence == null ? new Double(0) : absence.getCapacity();
			// Example: capacity 8 and absence 3 give 5; capacity 8 and absence 10 give -2, which
			// the next check turns into 0.0; capacity 8 and absence 8.5 give -0.5, whose integer
			// part is 0, so -0.5 is kept.
			resultValue = capacity - absenceValue;
			// Values whose integer part is negative will be set to 0
			if (resultValue.intValue() < 0) {
				resultValue = 0.0;
			}
			restCapacityMap.put(calendar.getTime(), resultValue);
		}

		return restCapacityMap;
	}

	@Override
    public Double getAbsenceValueForResourceAndDayOfYear(int resourceId, int year, int day) {
		// Matches the YEAR and DAY_OF_YEAR columns written by add. CAPACITY > 0 leaves out zero
		// records, so the result is the first positive amount found, or 0.0, and never null.
		final Query query = Query.select("ID,CAPACITY_DATE,CAPACITY").where(
		        "RESOURCE_ID = '" + resourceId + "' AND CAPACITY > 0 AND YEAR = ? AND DAY_OF_YEAR = ?", year, day);
		final AbsenceValue[] absences = ao.find(AbsenceValue.class, query);
		if (absences.length > 0) {
			return absences[0].getCapacity();
		} else {
			return 0.0;
		}

	}

	@Override
    public AbsenceValue getAbsenceForResourceAndDayOfYear(int resourceId, int year, int day) {
		// Unlike the value lookup above, zero-capacity records count, so a record reset to 0.0 is
		// still returned; null means no record exists for that day.
		final Query query = Query.select("ID,CAPACITY_DATE,CAPACITY").where(
				"RESOURCE_ID = '" + resourceId + "' AND YEAR = ? AND DAY_OF_YEAR = ?", year, day);
		final AbsenceValue[] absences = ao.find(AbsenceValue.class, query);
		if (absences.length > 0) {
			return absences[0];
		} else {
			return null;
		}
	}

	@Override
    public Double getRestCapacityForResourceAndDayOfYear(Locale locale, int resourceId, int year, int day) {
		// The result is capacity minus absence, floored at zero: capacity 8 and absence 3 give
		// 5.0, absence 9 gives 0.0.
		final Double capa = capacityController.getCapacityValueForResourceAndDayOfYear(locale, resourceId, year, day);
		final Double absence = getAbsenceValueForResourceAndDayOfYear(resourceId, year, day);
		if (capa <= absence) {
			return 0.0;
		} else {
			return capa - absence;
		}
	}

	@Override
    public int getRestCapacityCountForUserAndCalendarWeek(Locale locale, int resourceId, Calendar week) {
		// The complete capacity map has an entry for every day of the week, so each weekday is
		// checked. Example: capacities 8,8,8,8,8,0,0 with absence 8 on the first day leave four
		// days with positive rest, giving 4.
		final Map<Date, Double> capacityMap = capacityController.getCompleteValueMapForUserAndCalendarWeek(locale, resourceId,
		        week);
		final Map<Date, AbsenceValue> absenceMap = getAbsenceMapForUserAndCalendarWeek(locale, resourceId, week);
		final Map<Date, Double> restCapacityMap = new HashMap<Date, Double>();
		Double capacity, resultValue;
		final Calendar calendar = Calendar.getInstance(locale);
		AbsenceValue absence;
		// calculateAvailabilityForDays
		for (Iterator<Date> iterator = capacityMap.keySet().iterator(); iterator.hasNext();) {
			calendar.setTime(iterator.next());
			capacity = capacityMap.get(calendar.getTime());
			absence = absenceMap.get(calendar.getTime());
			final Double absenceValue = absence == null ? new Double(0) : absence.getCapacity();
			resultValue = capacity - absenceValue;
			// Values whose integer part is negative will be set to 0
			if (resultValue.intValue() < 0) {
				resultValue = 0.0;
			}

			// Plus: Only count existing and available days
			if (resultValue > 0) {
				restCapacityMap.put(calendar.getTime(), resultValue);
			}

		}
		// Only days with a positive rest were put into the map, so its size is the count of
		// available days.
		return restCapacityMap.entrySet().size();
	}

	@Override
    public Double getAvailableValueForResourceAndDayOfYear(Locale locale, int resourceId, int year, int day) {
		Double retval = 0.0;
		// A null capacity means no stored value for the day; the default weekly array is then
		// indexed by DAY_OF_WEEK minus 1, and because Calendar.SUNDAY is 1, index 0 is Sunday.
		Double capa = capacityController.getCapacityValueForResourceAndDayOfYear(resourceId, year, day);
		if (capa == null) {
			final Calendar currentDay = Calendar.getInstance(locale);
			// Clearing removes the current time and date fields, so setting YEAR and DAY_OF_YEAR
			// yields exactly the start of the requested day.
			currentDay.clear();
			currentDay.set(Calendar.YEAR, year);
			currentDay.set(Calendar.DAY_OF_YEAR, day);
			capa = capacityController.getDefaultWeeklyCapacity()[currentDay.get(Calendar.DAY_OF_WEEK) - 1];
		}
		final Double absence = getAbsenceValueForResourceAndDayOfYear(resourceId, year, day);
		// Gives the positive remainder only; zero capacity, or absence equal to or above capacity,
		// leaves 0.0. Example: capacity 8 and absence 6 give 2.0.
		if (capa > 0 && capa - absence > 0) {
			retval = capa - absence;
		}
		return retval;
	}

	@Override
    public int getRestCapacityCountForUserAndPeriod(Locale locale, int resourceId, Date from, Date to) {
		// A reversed range gives 0 before any week is built.
		if (to.before(from)) {
			return 0;
		}
		int returnValue = 0;

		int count = 0;
		final Calendar[] calendarWeeks = CalendarUtil.getWeeklyCalendarArray(locale, from, to);
		final Calendar cal = Calendar.getInstance(locale);
		cal.setTime(from);
		for (int i = 0; i < calendarWeeks.length; i++) {
			final Calendar currentWeek = calendarWeeks[i];
			// Each week is counted over its full range from CalendarUtil's start day to its end
			// day, not clipped to from and to.
			count = getRestCapacityCountForUserAndCalendarWeek(locale, resourceId, currentWeek);
			if (count > 0) {
				returnValue += count;
			}
		}
		return returnValue;
	}

	@Override
    public Calendar[] getDaysWithAvailibility(Locale locale, int resourceId, Date from, Date to) {
		final Collection<Calendar> returnValues = new ArrayList<Calendar>();
		final Calendar cal = Calendar.getInstance(locale);
		cal.setTime(from);
		final Calendar toCal = Calendar.getInstance(locale);
		toCal.setTime(to);
		while (!cal.after(toCal)) {
			final int year = cal.get(Calendar.YEAR);
			final int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
			Double currentCapa = capacityController.getCapacityValueForResourceAndDayOfYear(resourceId, year, dayOfYear);
			if (currentCapa == null) {
				currentCapa = capacityController.getDefaultWeeklyCapacity()[cal.get(Calendar.DAY_OF_WEEK) - 1];
			}
			if (currentCapa > 0) {
				final Double absence = getAbsenceValueForResourceAndDayOfYear(resourceId, year, dayOfYear);
				if (absence >= 0 && currentCapa - absence > 0) {
					// The calendar is cloned because cal itself moves on by a day on every
					// iteration.
					returnValues.add((Calendar) cal.clone());
				}
			}
			cal.add(Calendar.DAY_OF_YEAR, 1);
		}
		return returnValues.toArray(new Calendar[returnValues.size()]);
	}

	@Override
    public Calendar[] getDaysWithAvailibility(Locale locale, int resourceId, Calendar week) {
		final Collection<Calendar> returnValues = new ArrayList<Calendar>();
		final Calendar[] capacities = capacityController.getDaysWithCapacity(locale, resourceId, week);
		Double availability;
		for (Calendar calendar : capacities) {
			availability = getAvailableValueForResourceAndDayOfYear(locale, resourceId, calendar.get(Calendar.YEAR),
			        calendar.get(Calendar.DAY_OF_YEAR));
			if (availability > 0) {
				returnValues.add((Calendar) calendar.clone());
			}
		}
		return returnValues.toArray(new Calendar[returnValues.size()]);
	}

	@Override
    public Double getAvailabilitySumForUserAndCalendarWeek(final Locale locale, final int resourceId, final Calendar week) {
		final Calendar start = CalendarUtil.getStartDayCalendarForWeek(locale, week);
		final Calendar end = CalendarUtil.getEndDayCalendarForWeek(locale, week);
		Double capa = capacityController.getCapacitySumForUserAndCalendarWeek(locale, resourceId, week);
		// The default sum is used whenever the stored sum is exactly 0.0, which also covers a week
		// whose stored capacities are all zero.
		if (capa == 0.0) {
			capa = capacityController.getDefaultCapacitySumForCalendarWeek(locale, week);
		}
		final Collection<Double> valueList = new ArrayList<Double>();
		ao.stream(AbsenceValue.class, Query.select("ID,CAPACITY").where(
		        "RESOURCE_ID = '" + resourceId + "' AND CAPACITY_DATE >= ? AND CAPACITY_DATE <= ?", start.getTime(),
		        end.getTime()), new EntityStreamCallback<AbsenceValue, Integer>() {

			        @Override
			        public void onRowRead(AbsenceValue t) {
				        valueList.add(t.getCapacity());
			        }
		        });
		Double absence = 0.0;
		for (Iterator<Double> iterator = valueList.iterator(); iterator.hasNext();) {
			absence += iterator.next();
		}

		return capa - absence;
	}

	@Override
    public Double getAbsenceSumForUserAndCalendarWeek(final Locale locale, final int resourceId, final Calendar week) {
		final Calendar start = CalendarUtil.getStartDayCalendarForWeek(locale, week);
		final Calendar end = CalendarUtil.getEndDayCalendarForWeek(locale, week);
		return getAbsenceSumForUserAndPeriod(locale, resourceId, start.getTime(), end.getTime());
	}

	/**
	 * Get absence sum for a given resource and a period of time
	 * 
	 * @param locale
	 * @param resourceId
	 * @param from
	 * @param to
	 * @return
	 */
	private Double getAbsenceSumForUserAndPeriod(final Locale locale, final int resourceId, final Date from, final Date to) {
		// Sums every absence row in the inclusive range, zero records included; with no rows the
		// result is 0.0.
		final Collection<Double> valueList = new ArrayList<Double>();
		ao.stream(AbsenceValue.class, Query.select("ID,CAPACITY").where(
		        "RESOURCE_ID = '" + resourceId + "' AND CAPACITY_DATE >= ? AND CAPACITY_DATE <= ?", from, to),
		        new EntityStreamCallback<AbsenceValue, Integer>() {

			        @Override
			        public void onRowRead(AbsenceValue t) {
				        valueList.add(t.getCapacity());
			        }
		        });

		Double absence = 0.0;
		for (Iterator<Double> iterator = valueList.iterator(); iterator.hasNext();) {
			absence += iterator.next();
		}
		return absence;
	}

	@Override
    public Double getRestCapacitySumForUserAndPeriod(Locale locale, int resourceId, Date from, Date to) {
		Double retval = 0.0;
		final Map<Date, Double> capaMap = getRestCapacityMapForUserAndPeriod(locale, resourceId, from, to);
		for (Iterator<Double> iterator = capaMap.values().iterator(); iterator.hasNext();) {
			final Double value = iterator.next();
			retval += value;
		}
		return retval;
	}

	@Override
    public Map<Date, Double> getRestCapacityMapForUserAndCalendarWeek(final Locale locale, final int resourceId, final Calendar week) {
		final Calendar start = CalendarUtil.getStartDayCalendarForWeek(locale, week);
		final Calendar end = CalendarUtil.getEndDayCalendarForWeek(locale, week);
		return getRestCapacityMapForUserAndPeriod(locale, resourceId, start.getTime(), end.getTime());
	}

	@Override
    public int resetAllAbsenceValues() {
		final AbsenceValue[] absences = ao.find(AbsenceValue.class);
		final int retval = absences.length;
		log.error("found " + retval + " plans, will iterate over them to delete them");
		List<AbsenceValue> batchList;
		AbsenceValue[] batch;
		final List<AbsenceValue> absenceList = Arrays.asList(absences);
		for (int i = 0; i < absences.length; i += 1000) {
			if ((absences.length - i) > 1000) {
				batchList = absenceList.subList(i, i + 1000);
				batch = new AbsenceValue[batchList.size()];
				batch = batchList.toArray(batch);
				ao.delete(batch);
			} else {
				// The last chunk runs from i to the end of the array; i plus (length minus i) is
				// just the length.
				batchList = absenceList.subList(i, i + (absences.length - i));
				batch = new AbsenceValue[batchList.size()];
				batch = batchList.toArray(batch);
				ao.delete(batch);
			}
		}
		return retval;
	}

	@Override
    public Boolean validateAbsenceSumOnAvailableDays(Locale locale, Long resourceId, Date from, Date to, Double absenceValue) {
		if (resourceId == null || resourceId == 0) {
			return false;
		}
		Double sum = capacityController.getCapacitySumForUserAndPeriod(locale, resourceId, from, to);
		if (absenceValue > sum) {
			return false;
		} else {
			return true;
		}
	}

	@Override
    public Boolean validateCapacitySumOnPlannedAbsence(Locale locale, Long resourceId, Date from, Date to, Double capacityValue) {
		if (resourceId == null || resourceId == 0) {
			return false;
		}
		Double sum;
		final Resource resource = resourceController.getResourceByMappedResourceId(resourceId);
		if (resource == null) {
			// no resource yet, so no absence is planned
			return true;
		}
		sum = getAbsenceSumForUserAndPeriod(locale, resource.getID(), from, to);
		if (capacityValue < sum) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Spreads the amount one unit at a time over the days that still have room, after removing all
	 * absence in the range. Example: 5.0 over three days with capacity 8 gives 1,1,1 in the first
	 * round and 1,1 in the second, ending at 2,2,1. A remainder below 1.0 is not placed, so 2.5
	 * over the same days gives 1,1. When no day has room left, the loop ends even if some amount
	 * is still unplaced.
	 */
	@Override
    public void distributeAbsenceEqualOnAvailableDays(final String author, final Locale locale, final Long resourceId, final Date from,
	        final Date to, final Double absenceValue) {
		Resource resource = resourceController.getResourceByMappedResourceId(resourceId);
		if (resource == null) {
			resource = resourceController.add(resourceId);
		}

		// The event carries the requested amount and is published before any record is written or
		// cleared.
		publishChangeEvent(author, locale, resource.getID(), from, to, absenceValue);
		Double restValue = absenceValue.doubleValue();
		Double baseValue = 1.0;

		int availabilityCount;
		Calendar[] days;

		// Clear everything before proceso
		clearAbsence(locale, resource.getID(), from, to);

		// This first list only decides whether the loop starts; each round fetches a fresh list.
		final Calendar[] originalAvailableDays = getDaysWithAvailibility(locale, resource.getID(), from, to);
		availabilityCount = originalAvailableDays.length;

		while (availabilityCount > 0 && (restValue > 0) && restValue >= baseValue) {
			days = getDaysWithAvailibility(locale, resource.getID(), from, to);
			availabilityCount = days.length;
			for (Calendar calendar : days) {

				// After clearAbsence, a record found here was created in an earlier round of this
				// loop and is increased by one unit.
				AbsenceValue value = getAbsenceForResourceAndDayOfYear(resource.getID(), calendar.get(Calendar.YEAR),
				        calendar.get(Calendar.DAY_OF_YEAR));

				if (value == null) {
					value = add(locale, resource.getID(), calendar.getTime(), baseValue);
				} else {
					value.setCapacity(value.getCapacity() + baseValue);
					value.save();
				}
				restValue -= baseValue;
				// Leaving the round early means days that come earlier in the returned order
				// receive the last units.
				if (restValue == 0 || restValue < baseValue) {
					break;
				}
			}
		}
	}

	/**
	 * Publish an {@link AbsenceChangeEvent} for the change
	 * 
	 * @param author
	 * @param locale
	 * @param resourceId
	 * @param from
	 * @param to
	 * @param absenceValue
	 */
	private void publishChangeEvent(final String author, final Locale locale, int resourceId, final Date from, final Date to,
	        final Double absenceValue) {
		// The change date is the current time from a new calendar; from and to mark the range that
		// was changed.
		final AbsenceChangeEvent event = new AbsenceChangeEvent();
		event.setAuthor(author);
		event.setResourceId(resourceId);
		event.setAbsenceValue(absenceValue);
		event.setChangeFromDate(from);
		event.setChangeDate(Calendar.getInstance(locale).getTime());
		event.setChangeToDate(to);
		eventPublisher.publish(event);
	}

	@Override
    public void distributeAbsenceForWeek(final String author, Locale locale, int resourceId, Calendar week,
	        Double absenceValue) {
		final Calendar currentDay = CalendarUtil.getStartDayCalendarForWeek(locale, week);

		Collection<AbsenceValue> absences = new ArrayList<AbsenceValue>();
		final Date from = CalendarUtil.getStartDayCalendarForWeek(locale, week).getTime();
		final Date to = CalendarUtil.getEndDayCalendarForWeek(locale, week).getTime();
		publishChangeEvent(author, locale, resourceId, from, to, absenceValue);
		Double currentValue;
		AbsenceValue absence;
		// Seven steps cover the week from its start day; adding to DAY_OF_WEEK moves the calendar
		// one day ahead and rolls into the next month or year like any date addition.
		for (int i = 0; i < 7; i++) {
			currentValue = capacityController.getCapacityValueForResourceAndDayOfYear(resourceId, currentDay.get(Calendar.YEAR),
			        currentDay.get(Calendar.DAY_OF_YEAR));
			if (currentValue == null) {
				currentValue = capacityController.getDefaultWeeklyCapacity()[currentDay.get(Calendar.DAY_OF_WEEK) - 1];
			}
			if (currentValue > 0) {
				absence = getAbsenceForResourceAndDayOfYear(resourceId, currentDay.get(Calendar.YEAR),
				        currentDay.get(Calendar.DAY_OF_YEAR));
				if (absence != null) {
					// The entity fetched again by id is the one kept in absences, so the
					// distribution loop below updates and saves that same object.
					AbsenceValue writableAbsence = getAbsenceById(absence.getID());
					writableAbsence.setCapacity(0.0);
					writableAbsence.save();
					absences.add(writableAbsence);
				} else {
					absences.add(add(locale, resourceId, currentDay.getTime(), 0.0));
				}
			}
			currentDay.add(Calendar.DAY_OF_WEEK, 1);
		}

		final Double baseValue = 1.0;
		// With no day of capacity the loop below would never reduce absenceValue and would not
		// end, so the method returns here.
		if (absences.size() == 0) {
			return;
		}
		// Bad but working: We assign the rest value to each available day
		while (absenceValue > 0) {
			for (AbsenceValue dayAbsence : absences) {
				dayAbsence.setCapacity(dayAbsence.getCapacity() + baseValue);
				dayAbsence.save();
				absenceValue -= baseValue;
				if (absenceValue <= 0) {
					break;
				}
			}

		}

	}

	/**
	 * Remove absence for a given time range
	 * 
	 * @param locale
	 * @param resourceId
	 * @param from
	 * @param to
	 */
	private void clearAbsence(Locale locale, int resourceId, Date from, Date to) {

		// All records in the range are fetched again by id and then removed with one delete call;
		// with no records an empty array is passed.
		final Map<Date, AbsenceValue> absenceMap = getAbsenceMapForUserAndPeriod(locale, resourceId, from, to);
		final AbsenceValue[] values = new AbsenceValue[absenceMap.values().size()];
		int i = 0;
		final Calendar cal = Calendar.getInstance(locale);
		for (Iterator<Date> iterator = absenceMap.keySet().iterator(); iterator.hasNext();) {
			final Date absenceDate = iterator.next();
			cal.setTime(absenceDate);
			values[i] = getAbsenceById(absenceMap.get(cal.getTime()).getID());
			i++;
		}
		ao.delete(values);
	}

	@Override
    public AbsenceValue getAbsenceById(int id) {
		return ao.get(AbsenceValue.class, id);
	}

	@Override
    public int getAbsenceCountForResource(int resourceId) {
		final Query query = Query.select().where("RESOURCE_ID = '" + resourceId + "'");
		return ao.count(AbsenceValue.class, query);
	}

	@Override
    public int getAbsenceCountForResourceAndCalendarWeek(Locale locale, int resourceId, Calendar week) {
		final Calendar start = CalendarUtil.getStartDayCalendarForWeek(locale, week);
		final Calendar end = CalendarUtil.getEndDayCalendarForWeek(locale, week);
		final Query query = Query.select("ID,CAPACITY_DATE,CAPACITY").where(
		        "RESOURCE_ID = '" + resourceId + "' AND CAPACITY > 0 AND CAPACITY_DATE >= ? AND CAPACITY_DATE <= ?",
		        start.getTime(), end.getTime());
		return ao.count(AbsenceValue.class, query);
	}

	@Override
    public int getAbsenceCountForResourceAndDay(int resourceId, int year, int day) {
		final Query query = Query.select("ID,CAPACITY_DATE,CAPACITY").where(
		        "RESOURCE_ID = '" + resourceId + "' AND CAPACITY > 0 AND YEAR = ? AND DAY_OF_YEAR = ?", year, day);
		return ao.count(AbsenceValue.class, query);
	}

	@Override
    public Map<Date, Double> getCompleteRestValueMapForUserAndPeriod(final Locale locale, final int resourceId, final Date from, final Date to) {
		final Map<Date, AbsenceValue> absenceMap = new HashMap<Date, AbsenceValue>();
		final Map<Date, CapacityValue> capaMap = new HashMap<Date, CapacityValue>();
		final Map<Date, Double> restValueMap = new HashMap<Date, Double>();

		final Calendar cal = Calendar.getInstance(locale);
		ao.stream(AbsenceValue.class, Query.select("ID,CAPACITY_DATE,CAPACITY").where(
		        "RESOURCE_ID = '" + resourceId + "' AND CAPACITY_DATE >= ? AND CAPACITY_DATE <= ?", from, to),
		        new EntityStreamCallback<AbsenceValue, Integer>() {

			        @Override
			        public void onRowRead(AbsenceValue t) {
				        cal.setTime(t.getCapacityDate());
				        absenceMap.put(cal.getTime(), t);
			        }
		        });

		// Do the same for the capacitys with just one statement
		ao.stream(CapacityValue.class, Query.select("ID,CAPACITY_DATE,CAPACITY").where(
		        "RESOURCE_ID = '" + resourceId + "' AND CAPACITY_DATE >= ? AND CAPACITY_DATE <= ?", from, to),
		        new EntityStreamCallback<CapacityValue, Integer>() {

			        @Override
			        public void onRowRead(CapacityValue t) {
				        cal.setTime(t.getCapacityDate());
				        capaMap.put(cal.getTime(), t);
			        }
		        });

		final Calendar fromCal = Calendar.getInstance(locale);
		fromCal.setTime(from);
		final Calendar toCal = Calendar.getInstance(locale);
		toCal.setTime(to);
		Double capacity;
		Double absence;
		while (!fromCal.after(toCal)) {
			capacity = capaMap.containsKey(fromCal.getTime()) ? capaMap.get(fromCal.getTime()).getCapacity() : 0.0;
			absence = absenceMap.containsKey(fromCal.getTime()) ? absenceMap.get(fromCal.getTime()).getCapacity() : 0.0;
			restValueMap.put(fromCal.getTime(), capacity - absence);
			fromCal.add(Calendar.DAY_OF_YEAR, 1);
		}
		return restValueMap;
	}

	@Override
	public Calendar[] getWeeksWithCapacity(Locale locale, int resourceId, Date from, Date to) {
		if (to.before(from)) {
			return new Calendar[] {};
		}
		final Collection<Calendar> returnValues = new ArrayList<Calendar>();
		Calendar currentWeek;
		final Calendar[] calendarWeeks = CalendarUtil.getWeeklyCalendarArray(locale, from, to);
		final Calendar cal = Calendar.getInstance(locale);
		cal.setTime(from);
		for (int i = 0; i < calendarWeeks.length; i++) {
			currentWeek = calendarWeeks[i];
			if (getAbsenceCountForResourceAndCalendarWeek(locale, resourceId, currentWeek) > 0) {
				returnValues.add((Calendar) currentWeek.clone());
			}
		}
		return returnValues.toArray(new Calendar[returnValues.size()]);
	}

	@Override
    public Calendar[] getWeeksWithAvailability(Locale locale, int resourceId, Date from, Date to) {
		if (to.before(from)) {
			return new Calendar[] {};
		}
		final Collection<Calendar> returnValues = new ArrayList<Calendar>();
		Calendar currentWeek;
		final Calendar[] calendarWeeks = CalendarUtil.getWeeklyCalendarArray(locale, from, to);
		final Calendar cal = Calendar.getInstance(locale);
		cal.clear();
		for (int i = 0; i < calendarWeeks.length; i++) {
			currentWeek = calendarWeeks[i];
			final Map<Date, Double> restMap = getRestCapacityMapForUserAndCalendarWeek(locale, resourceId, currentWeek);
			final Collection<Double> restValues = restMap.values();
			for (Double value : restValues) {
				if (value > 0) {
					returnValues.add((Calendar) currentWeek.clone());
					break;
				}
			}
		}
		return returnValues.toArray(new Calendar[returnValues.size()]);
	}

	@Override
    public Calendar[] getDaysWithCapacity(Locale locale, int resourceId, Date from, Date to) {
		if (to.before(from)) {
			return new Calendar[] {};
		}
		final Collection<Calendar> returnValues = new ArrayList<Calendar>();
		final Calendar cal = Calendar.getInstance(locale);
		cal.setTime(from);
		final Calendar toCal = Calendar.getInstance(locale);
		toCal.setTime(to);
		int year;
		int currentDay;
		while (!cal.after(toCal)) {
			year = cal.get(Calendar.YEAR);
			currentDay = cal.get(Calendar.DAY_OF_YEAR);
			if (getAbsenceCountForResourceAndDay(resourceId, year, currentDay) > 0) {
				returnValues.add((Calendar) cal.clone());
			}
			cal.add(Calendar.DAY_OF_YEAR, 1);
		}
		return returnValues.toArray(new Calendar[returnValues.size()]);
	}

	@Override
	public AbsenceValue getAbsenceByResourceAndDate(int resourceId, Date date) {
		final Query query = Query.select().where("RESOURCE_ID = '" + resourceId + "' AND CAPACITY_DATE = ?", date);
		final AbsenceValue[] absences = ao.find(AbsenceValue.class, query);
		if (absences.length == 0) {
			return null;
		} else {
			if (absences.length > 1) {
				log.error("Inconsitency, more than one absence for user " + resourceId + " at date "
				        + ResourcePlaningUtil.DATE_FORMAT_DATECHOOSER.format(date));
			}
			return absences[0];
		}

	}

}
