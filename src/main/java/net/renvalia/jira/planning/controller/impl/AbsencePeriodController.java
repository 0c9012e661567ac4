/*
 * Builds per-day value maps for one resource over an inclusive date range, backed by Active
 * Objects tables. Each method streams the stored rows in the range into a map keyed by date, then
 * walks the range one calendar day at a time so every day gets an entry, with 0 where no row
 * exists. One method returns absence values as they are. The other subtracts absence from capacity
 * for each day.
 */
package net.renvalia.jira.planning.controller.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Preconditions;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.renvalia.jira.planning.controller.IAbsencePeriodController;
import net.renvalia.jira.planning.controller.ICapacityController;
import net.renvalia.jira.planning.model.ao.AbsenceValue;
import net.renvalia.jira.planning.model.ao.CapacityValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbsencePeriodController implements IAbsencePeriodController {

    private static Logger log = LoggerFactory.getLogger(AbsencePeriodController.class);

    private final ActiveObjects ao;
    private final ICapacityController capacityController;

    public AbsencePeriodController(ActiveObjects ao, ICapacityController capacityController) {
        // Null arguments fail here with a NullPointerException, so the query methods can use both
        // fields without checking them.
        this.ao = Preconditions.checkNotNull(ao);
        this.capacityController = Preconditions.checkNotNull(capacityController);
    }


    @Override
    public Map<Date, Double> getCompleteValueMapForUserAndPeriod(
            final Locale locale, final int resourceId, final Date from,
            final Date to) {

        final Map<Date, AbsenceValue> absenceMap = new HashMap<Date, AbsenceValue>();
        final Map<Date, Double> completeAbsenceMap = new HashMap<Date, Double>();

        // The row callback reuses this calendar to turn each stored date into a new Date object,
        // which becomes the map key.
        final Calendar cal = Calendar.getInstance(locale);

        // Only rows for this resource whose date falls between from and to, both ends included,
        // are read, and only the three selected columns are loaded.
        ao.stream(AbsenceValue.class,
                Query.select("ID,CAPACITY_DATE,CAPACITY").where(
                        "RESOURCE_ID = '" + resourceId
                                + "' AND CAPACITY_DATE >= ? AND CAPACITY_DATE <= ?", from, to),
                new EntityStreamCallback<AbsenceValue, Integer>() {
                    @Override
                    public void onRowRead(AbsenceValue t) {
                        cal.setTime(t.getCapacityDate());
                        // If two rows share the same date, the row read later replaces the earlier
                        // one.
                        absenceMap.put(cal.getTime(), t);
                    }
                });

        final Calendar fromCal = Calendar.getInstance(locale);
        fromCal.setTime(from);
        final Calendar toCal = Calendar.getInstance(locale);
        toCal.setTime(to);
        
        // one entry per day in the period, missing days count as 0
        while (!fromCal.after(toCal)) {
            // A stored value is found only when its date equals the stepped instant to the
            // millisecond, including the time of day taken from from.
            completeAbsenceMap.put(fromCal.getTime(),
                    absenceMap.containsKey(fromCal.getTime()) ? absenceMap.get(fromCal.getTime()).getCapacity() : new Double(0));
            // Adding to DAY_OF_YEAR carries over into the next month and year, so ranges that
            // cross those boundaries keep stepping correctly.
            fromCal.add(Calendar.DAY_OF_YEAR, 1);
        }

        return completeAbsenceMap;
    }

    @Override
    public Map<Date, Double> getCompleteRestValueMapForUserAndPeriod(
            final Locale locale, final int resourceId, final Date from,
            final Date to) {

        final Map<Date, AbsenceValue> absenceMap = new HashMap<Date, AbsenceValue>();
        final Map<Date, CapacityValue> capaMap = new HashMap<Date, CapacityValue>();
        final Map<Date, Double> restValueMap = new HashMap<Date, Double>();

        final Calendar cal = Calendar.getInstance(locale);

        ao.stream(AbsenceValue.class,
                Query.select("ID,CAPACITY_DATE,CAPACITY").where(
                        "RESOURCE_ID = '" + resourceId
                                + "' AND CAPACITY_DATE >= ? AND CAPACITY_DATE <= ?", from, to),
                new EntityStreamCallback<AbsenceValue, Integer>() {
                    @Override
                    public void onRowRead(AbsenceValue t) {
                        cal.setTime(t.getCapacityDate());
                        absenceMap.put(cal.getTime(), t);
                    }
                });
        
        // This uses the same resource and range filter on capacity rows, and the same calendar.
        // Reuse is possible because the two streams run one after the other.
        ao.stream(CapacityValue.class,
                Query.select("ID,CAPACITY_DATE,CAPACITY").where(
                        "RESOURCE_ID = '" + resourceId
                                + "' AND CAPACITY_DATE >= ? AND CAPACITY_DATE <= ?", from, to),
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
        while (!fromCal.after(toCal)) {
            Double capacity = capaMap.containsKey(fromCal.getTime()) ? capaMap.get(fromCal.getTime()).getCapacity() : Double.valueOf(0.0);
            Double absence = absenceMap.containsKey(fromCal.getTime()) ? absenceMap.get(fromCal.getTime()).getCapacity() : Double.valueOf(0.0);
            // For example, capacity 8 and absence 3 give 5. With no capacity row and absence 2,
            // the result is -2, because missing values count as 0 before subtracting.
            restValueMap.put(fromCal.getTime(), capacity - absence);
            fromCal.add(Calendar.DAY_OF_YEAR, 1);
        }

        return restValueMap;
    }
}
