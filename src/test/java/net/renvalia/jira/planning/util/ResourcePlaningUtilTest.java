/*
 * Checks three helpers of ResourcePlaningUtil: writing and parsing filter ids as comma-separated
 * text, the labels of week options around a year change, and the rounding of weighted values.
 */
package net.renvalia.jira.planning.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

import net.renvalia.jira.planning.model.LabelValueModel;

public class ResourcePlaningUtilTest {

	@Test
	public void filterStringsRoundTripAndSkipEmptyEntries() {
		// Every id is followed by a comma, the last one included, and a null list gives the empty
		// string.
		assertEquals("3,7,", ResourcePlaningUtil.convertFilterToString(Arrays.asList(3, 7)));
		assertEquals("", ResourcePlaningUtil.convertFilterToString(null));
		// Empty pieces and "null" are dropped, so only 3 and 7 of the four pieces survive, and 7
		// maps to itself.
		Map<Integer, Integer> ids = ResourcePlaningUtil.convertStringToFilter("3,,null,7,");
		assertEquals(2, ids.size());
		assertEquals(Integer.valueOf(7), ids.get(7));
		assertEquals(0, ResourcePlaningUtil.getFilterId("null"));
		assertEquals(12, ResourcePlaningUtil.getFilterId("12"));
	}

	@Test
	public void weekOptionsNameTheWeekYearAcrossTheYearChange() {
		// en_US week 1 of 2027 runs from Sunday 27 December 2026; the options span 26 weeks either side
		Calendar week = Calendar.getInstance(Locale.US);
		week.setTime(new GregorianCalendar(2026, Calendar.DECEMBER, 20).getTime());
		// 20 December 2026 is a Sunday, and in en_US its week is week 52 of 2026. The option after
		// it already falls in week year 2027.
		List<LabelValueModel> options = ResourcePlaningUtil.getLabelValueWeekOptions(Locale.US, week);
		assertEquals("52 - 2026", options.get(26).getLabel());
		assertEquals("1 - 2027", options.get(27).getLabel());
		// The value holds the week number alone, without the year.
		assertEquals("1", options.get(27).getValue());
	}

	@Test
	public void weightedValueRoundsToThreeSignificantDigitsAndNeverDividesByZero() {
		// 40 over 3 is 13.33…, which becomes 13.3 at three significant digits. 1234.5 becomes
		// 1230, and a zero second argument yields 0 instead of infinity or NaN.
		assertEquals(13.3, ResourcePlaningUtil.calculateWeightedValue(40.0, 3.0, 1.0), 0);
		assertEquals(1230.0, ResourcePlaningUtil.calculateWeightedValue(1234.5, 1.0, 1.0), 0);
		assertEquals(0.0, ResourcePlaningUtil.calculateWeightedValue(40.0, 0.0, 1.0), 0);
	}
}
