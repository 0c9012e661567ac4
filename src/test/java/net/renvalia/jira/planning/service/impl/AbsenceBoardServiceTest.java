/*
 * Drives the absence board's REST endpoints as anna and checks both the JSON answers and the rows
 * in ABSENCE_VALUE and ABSENCE_LOG. Each test first asks for anna's capacity filter context, which
 * gives her resource 10100. It then sets a week's capacity through the capacity board, because
 * absence is checked against that capacity. One test spreads absence through the add dialog and
 * finds it on the board, one changes a single week, and one walks through the dialog's validation
 * messages.
 */
package net.renvalia.jira.planning.service.impl;

import static net.renvalia.jira.planning.PluginHost.get;
import static net.renvalia.jira.planning.PluginHost.json;
import static net.renvalia.jira.planning.PluginHost.post;
import static net.renvalia.jira.planning.PluginHost.queryValue;
import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import net.renvalia.jira.planning.util.CalendarUtil;

public class AbsenceBoardServiceTest {

	@Test
	public void theSavedDialogSpreadsAbsenceOverCapacityDaysAndTheBoardShowsIt() throws Exception {
		get("filter/filterCapacityContext", "anna");
		// Works one week ahead in the German locale, where weeks start on Monday; the year and
		// week sent to the server are both taken for that week.
		Calendar next = Calendar.getInstance(Locale.GERMANY);
		next.add(Calendar.WEEK_OF_YEAR, 1);
		int year = CalendarUtil.getYearForCalendarWeek(Locale.GERMANY, next);
		int week = next.get(Calendar.WEEK_OF_YEAR);
		// Gives next week 20 hours of capacity first, so the 6 hours of absence fit and 20 is the
		// restSum expected on the board.
		post("capacityBoard/changePlanValue", "anna", json("selectedResource", 10100, "year", year, "week", week, "planValue", 20));
		// Monday and Sunday of next week become the dialog's from and to through day().
		Calendar monday = CalendarUtil.getStartDayCalendarForWeek(Locale.GERMANY, next);
		Calendar sunday = CalendarUtil.getEndDayCalendarForWeek(Locale.GERMANY, next);

		// the flags saved and extendFilter must reach the server through JSON
		ObjectNode model = (ObjectNode) post("absenceBoard/addDialog", "anna", json("operation", "initializeDialogValues", "currentCalendarWeek", System.currentTimeMillis(),
				"from", "2030-01-07", "to", "2030-01-13"));
		// Keeps every field of the model the dialog returned and overrides only the operation, the
		// flags, the resource, the value and the real period; the 2030 dates above serve only to
		// initialise it.
		model.put("operation", "spreadInPeriod").put("saved", true).put("extendFilter", true).put("selectedResource", 10100).put("absenceValue", 6)
				.put("from", day(monday)).put("to", day(sunday));
		post("absenceBoard/addDialog", "anna", model);
		// The 6 hours spread over next week's capacity days must add up to exactly 6 in the stored
		// rows for that week number.
		assertEquals(6.0, queryValue("SELECT sum(\"CAPACITY\") FROM \"ABSENCE_VALUE\" WHERE \"CALENDAR_WEEK\" = " + week));

		JsonNode board = get("absenceBoard/absence", "anna");
		String anna = board.get("context").get("resourcePlaningResources").get(0).get("id").asText();
		// The board's first week is the current one, so index 1 is next week; the sub-section is
		// keyed by the id text of anna's resource.
		JsonNode section = board.get("context").get("weeks").get(1).get("resourceSubSections").get(anna);
		assertEquals(6.0, section.get("sum").asDouble(), 0);
		// sum is the week's absence, 6, while restSum stays at the week's capacity of 20 rather
		// than 20 - 6 = 14.
		assertEquals(20.0, section.get("restSum").asDouble(), 0);

		// shifting one week back shows the week before the current one first
		ObjectNode shift = (ObjectNode) board;
		// Posts the board's own answer back, with a shift of -1 and a currentCalendarWeek of 7 ×
		// 86 400 000 ms earlier.
		shift.put("calendarWeekShift", -1).put("currentCalendarWeek", System.currentTimeMillis() - 7 * 86400000L);
		Calendar last = Calendar.getInstance(Locale.GERMANY);
		last.add(Calendar.WEEK_OF_YEAR, -1);
		// Expects the first title to be last week's WEEK_OF_YEAR in the German locale.
		assertEquals(last.get(Calendar.WEEK_OF_YEAR), post("absenceBoard/absence", "anna", shift).get("context").get("weeks").get(0).get("title").asInt());
	}

	@Test
	public void changingAWeekAnswersTheRestOfItsCapacityAndLogsTheChange() throws Exception {
		get("filter/filterCapacityContext", "anna");
		// Week 10 of 2030 gets 30 hours of capacity so that 8 hours of absence fit.
		post("capacityBoard/changePlanValue", "anna", json("selectedResource", 10100, "year", 2030, "week", 10, "planValue", 30));
		JsonNode changed = post("absenceBoard/changePlanValue", "anna", json("selectedResource", 10100, "year", 2030, "week", 10, "planValue", 8));
		// the rest sum answered is the one the board shows under restSum: the week's capacity
		assertEquals(30.0, changed.get("resourceRestSum").asDouble(), 0);
		// The 8 hours are spread over the week's ABSENCE_VALUE rows and add up to 8.
		assertEquals(8.0, queryValue("SELECT sum(\"CAPACITY\") FROM \"ABSENCE_VALUE\" WHERE \"CALENDAR_WEEK\" = 10 AND \"YEAR\" = 2030"));
		// The newest ABSENCE_LOG row holds the requested value.
		assertEquals(8.0, queryValue("SELECT \"ABSENCE_VALUE\" FROM \"ABSENCE_LOG\" ORDER BY \"ID\" DESC LIMIT 1"));
		// -1 is refused with the same 0 to 168 hour bounds (7 × 24) that capacity weeks use.
		assertEquals("A week's value must lie between 0 and 168 hours.",
				post("absenceBoard/changePlanValue", "anna", json("selectedResource", 10100, "year", 2030, "week", 10, "planValue", -1)).get("errorMessage").asText());

		// a second change reuses the week's rows, zero ones too; a part of an hour takes one more hour, as capacity does
		post("absenceBoard/changePlanValue", "anna", json("selectedResource", 10100, "year", 2030, "week", 10, "planValue", 2.5));
		// 2.5 hours are stored as 3.0.
		assertEquals(3.0, queryValue("SELECT sum(\"CAPACITY\") FROM \"ABSENCE_VALUE\" WHERE \"CALENDAR_WEEK\" = 10 AND \"YEAR\" = 2030"));
		post("absenceBoard/changePlanValue", "anna", json("selectedResource", 10100, "year", 2030, "week", 10, "planValue", 8));
		// After changes to 8, 2.5 and 8 the week still has 5 rows, so later changes rewrite the
		// rows the first change made.
		assertEquals(5L, queryValue("SELECT count(*) FROM \"ABSENCE_VALUE\" WHERE \"CALENDAR_WEEK\" = 10 AND \"YEAR\" = 2030"));
	}

	@Test
	public void theDialogAnswersEachBadValueWithItsMessage() throws Exception {
		get("filter/filterCapacityContext", "anna");
		// Week 12 of 2030 runs from 18 to 24 March, the dialog period used by validate(), and gets
		// 10 hours of capacity.
		post("capacityBoard/changePlanValue", "anna", json("selectedResource", 10100, "year", 2030, "week", 12, "planValue", 10));
		assertEquals("Please enter a number.", validate(10100, null));
		// 169 is one hour over the 168-hour week.
		assertEquals("A week's value must lie between 0 and 168 hours.", validate(0, 169.0));
		// 11 hours exceed the week's 10 hours of capacity, and exactly 10 passes, so the bound is
		// inclusive.
		assertEquals("The absence is more than the capacity of the period.", validate(10100, 11.0));
		assertEquals(null, validate(10100, 10.0));
	}

	/**
	 * Posts validateAbsenceValue for 18 to 24 March 2030 and returns the error text, or null when
	 * the reply has none.
	 */
	private static String validate(long resource, Double absence) throws Exception {
		JsonNode reply = post("absenceBoard/addDialog", "anna", json("operation", "validateAbsenceValue", "selectedResource", resource, "absenceValue", absence,
				"from", "2030-03-18", "to", "2030-03-24", "currentCalendarWeek", System.currentTimeMillis()));
		return reply.has("errorMessage") ? reply.get("errorMessage").asText() : null;
	}

	private static String day(Calendar calendar) {
		// Formats a date with the date chooser format that the dialog's from and to fields are
		// read in.
		return CalendarUtil.DATE_FORMAT_DATECHOOSER.format(calendar.getTime());
	}
}
