package net.renvalia.jira.planning.util;

import java.util.Calendar;

import net.renvalia.jira.planning.model.AddCapacityValueModel;

public class ValidationUtil {

    public static Double sumWeekValues(AddCapacityValueModel model) {

        Double monday = model.getMondayValue();
        Double tuesday = model.getTuesdayValue();
        Double wednesday = model.getWednesdayValue();
        Double thursday = model.getThursdayValue();
        Double friday = model.getFridayValue();
        Double saturday = model.getSaturdayValue();
        Double sunday = model.getSundayValue();
        return sumWeekValues(monday, tuesday, wednesday, thursday, friday, saturday, sunday);
    }

    /**
     * Every value must be non-null, since unboxing null throws.
     */
    public static Double sumWeekValues(Double monday, Double tuesday, Double wednesday, Double thursday, Double friday, Double saturday, Double sunday) {

        Double retval = 0D;

        retval = retval + (monday + (tuesday + (wednesday + (thursday + (friday + (saturday + sunday))))));

        return retval;
    }

    /**
     * Sums the weekday values for each day from "from" while the day is before "to", so "to"
     * itself is not counted when at the same time of day. Monday 00:00 to the next Monday 00:00
     * adds seven days, and equal bounds give 0.
     */
    public static Double sumWeekValuesForPeriod(AddCapacityValueModel model, Calendar from, Calendar to) {
        if (from.after(to))
            return 0d;

        Calendar start = (Calendar) from.clone();

        Double retval = 0D;
        Double[] weekValueArray = buildCalendarWeekValueArray(model.getMondayValue(), model.getTuesdayValue(), model.getWednesdayValue(), model.getThursdayValue(), model.getFridayValue(),
                model.getSaturdayValue(), model.getSundayValue());
        while (to.after(start)) {
            retval += weekValueArray[start.get(Calendar.DAY_OF_WEEK)];
            start.add(Calendar.DAY_OF_YEAR, 1);
        }
        return retval;
    }

    public static Double[] buildCalendarWeekValueArray(Double monday, Double tuesday, Double wednesday, Double thursday, Double friday, Double saturday, Double sunday) {
        // Indexed by Calendar day constants 1 to 7; slot 0 stays null.
        Double[] returnArray = new Double[8];
        returnArray[Calendar.MONDAY] = monday;
        returnArray[Calendar.TUESDAY] = tuesday;
        returnArray[Calendar.WEDNESDAY] = wednesday;
        returnArray[Calendar.THURSDAY] = thursday;
        returnArray[Calendar.FRIDAY] = friday;
        returnArray[Calendar.SATURDAY] = saturday;
        returnArray[Calendar.SUNDAY] = sunday;
        return returnArray;
    }

    /**
     * This method validates the from view entered data. A weekday an contain no less than 0 and no more than 24 hours.
     *
     * @param weekday
     * @return true if validation is valid and false if not
     */
    public static boolean validateWeekDay(Double weekday) {
        // Both 0 and 24 are accepted.
        if (weekday > 24.0 || weekday < 0.0)
            return false;
        return true;
    }

    public static boolean validateFilterContents(String filterContents) {
        boolean retval = false;
        // Contents of 450 characters or more are rejected.
        if (filterContents.length() < 450)
            retval = true;
        return retval;
    }

    /**
     * Validates the passed value not to be less than 0 or more than 168 (hours per week).
     */
    public static boolean validateSingleWeekValue(Double value) {
        // Both 0 and 168 are accepted.
        if (value < 0 || value > 24 * 7)
            return false;
        return true;
    }

    /**
     * Validates that the passed value is not less than 0.
     */
    public static boolean validatePositiveValue(Double value) {
        if (value < 0)
            return false;
        return true;
    }

    public static boolean validateWeekConvertableNumbers(Double number) {
        if (number == null)
            return false;
        return true;
    }

}
