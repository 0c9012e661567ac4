/*
 * Tests the capacity board's endpoints as anna. It covers the add dialog that spreads day values
 * over a period for a resource, the board's week sums and shifting, changing a single week's
 * total, and the dialog's validation messages. dialog() first has the server initialise a model,
 * then fills in seven day values from Sunday to Saturday, so every post carries the shape the
 * server itself produces. Results are checked in the JSON answers and directly in CAPACITY_VALUE
 * and CAPACITY_LOG.
 */
package net.renvalia.jira.planning.service.impl;

import static net.renvalia.jira.planning.PluginHost.call;
import static net.renvalia.jira.planning.PluginHost.get;
import static net.renvalia.jira.planning.PluginHost.json;
import static net.renvalia.jira.planning.PluginHost.post;
import static net.renvalia.jira.planning.PluginHost.queryValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import net.renvalia.jira.planning.util.CalendarUtil;

public class CapacityBoardServiceTest {

	@Test
	public void theDialogSpreadsDayValuesForANewResourceAndTheBoardShowsTheWeekSums() throws Exception {
		// anna's (de_DE) weeks start on Monday; her filter gets bob, whose resource the dialog makes
		get("filter/filterCapacityContext", "anna");
		Calendar monday = CalendarUtil.getStartDayCalendarForWeek(Locale.GERMANY, Calendar.getInstance(Locale.GERMANY));
		Calendar lastSunday = (Calendar) monday.clone();
		// This Monday plus 13 days is the Sunday of the following week, so the period covers two
		// full weeks.
		lastSunday.add(Calendar.DAY_OF_YEAR, 13);
		// The day values 0, 6, 6, 6, 6, 4, 0 give 6 + 6 + 6 + 6 + 4 = 28 hours a week.
		ObjectNode model = dialog("anna", "spreadInPeriod", day(monday), day(lastSunday), 0, 6, 6, 6, 6, 4, 0);
		// 10101 is bob's resource, and extendFilter adds him to anna's filter, as the board check
		// below shows.
		model.put("saved", true).put("selectedResource", 10101).put("extendFilter", true);
		JsonNode saved = post("capacityBoard/addDialog", "anna", model);
		assertFalse(saved.has("errorMessage"));

		JsonNode board = get("capacityBoard/capacity", "anna");
		assertEquals("[bob]", FilterServiceTest.names(board.get("context").get("resourcePlaningResources")));
		JsonNode weeks = board.get("context").get("weeks");
		// 10 is the default weeksToDisplay that the admin configuration reports.
		assertEquals(10, weeks.size());
		String bob = board.get("context").get("resourcePlaningResources").get(0).get("id").asText();
		assertEquals(28.0, weeks.get(0).get("resourceSubSections").get(bob).get("sum").asDouble(), 0);
		assertEquals(28.0, weeks.get(1).get("resourceSubSections").get(bob).get("sum").asDouble(), 0);
		// Weeks 0 and 1 lie in the spread period and get 28 each; week 2 lies after lastSunday and
		// stays at 0.
		assertEquals(0.0, weeks.get(2).get("resourceSubSections").get(bob).get("sum").asDouble(), 0);

		// shifting moves the shown weeks both ways
		int thisWeek = weeks.get(0).get("title").asInt();
		ObjectNode shift = (ObjectNode) board;
		// A shift of +2, with currentCalendarWeek 14 × 86 400 000 ms ahead; week() keeps the
		// expected title right across a year end.
		shift.put("calendarWeekShift", 2).put("currentCalendarWeek", System.currentTimeMillis() + 14 * 86400000L);
		assertEquals(week(thisWeek + 2), post("capacityBoard/capacity", "anna", shift).get("context").get("weeks").get(0).get("title").asInt());
		shift.put("calendarWeekShift", -1).put("currentCalendarWeek", System.currentTimeMillis() - 7 * 86400000L);
		assertEquals(week(thisWeek - 1), post("capacityBoard/capacity", "anna", shift).get("context").get("weeks").get(0).get("title").asInt());
	}

	@Test
	public void changingAWeekSpreadsItOverTheDaysAndLogsTheChange() throws Exception {
		// 30 hours for week 10 of 2030 come back as the planValue.
		JsonNode changed = post("capacityBoard/changePlanValue", "anna", json("selectedResource", 10100, "year", 2030, "week", 10, "planValue", 30));
		assertEquals(30.0, changed.get("planValue").asDouble(), 0);
		// Five rows of 6 hours each show the 30 spread evenly over five days.
		assertEquals(5L, queryValue("SELECT count(*) FROM \"CAPACITY_VALUE\" WHERE \"CAPACITY\" = 6 AND \"CALENDAR_WEEK\" = 10 AND \"YEAR\" = 2030"));
		// The log row is found by anna's user key, JIRAUSER10100, and records the 30 requested.
		assertEquals(30.0, queryValue("SELECT \"CAPACITY_VALUE\" FROM \"CAPACITY_LOG\" WHERE \"AUTHOR\" = 'JIRAUSER10100' ORDER BY \"ID\" DESC LIMIT 1"));

		// 169 is one over 168 = 7 × 24.
		JsonNode refused = post("capacityBoard/changePlanValue", "anna", json("selectedResource", 10100, "year", 2030, "week", 10, "planValue", 169));
		assertEquals("A week's value must lie between 0 and 168 hours.", refused.get("errorMessage").asText());

		// spreadInWeek for week 11 answers with the capacityValue of 12, not the 40 hours of the
		// day values.
		JsonNode week = post("capacityBoard/addDialog", "anna", dialog("anna", "spreadInWeek", "2030-03-04", "2030-03-10", 0, 8, 8, 8, 8, 8, 0)
				.put("saved", true).put("selectedResource", 10100).put("year", 2030).put("week", 11).put("capacityValue", 12));
		assertEquals(12.0, week.get("singleValueResult").asDouble(), 0);
	}

	@Test
	public void theDialogAnswersEachBadValueWithItsMessage() throws Exception {
		// 25 hours on Monday are over a day's 24.
		assertEquals("A day holds 0 to 24 hours.", validate(dialog("anna", "validateCapacityValue", "2030-01-07", "2030-01-13", 0, 25, 8, 8, 8, 8, 0)));
		ObjectNode missing = dialog("anna", "validateCapacityValue", "2030-01-07", "2030-01-13", 0, 8, 8, 8, 8, 8, 0);
		// Thursday is set to JSON null rather than removed.
		missing.putNull("thursdayValue");
		assertEquals("Please enter a number.", validate(missing));

		get("filter/filterCapacityContext", "anna"); // the absence board needs anna's resource
		// Puts 10 hours of absence on week 20 of 2030, which runs from 13 to 19 May.
		post("absenceBoard/changePlanValue", "anna", json("selectedResource", 10100, "year", 2030, "week", 20, "planValue", 10));
		// Five days of 1 hour give 5 hours of capacity, under the 10 hours of absence, so the
		// dialog refuses it.
		ObjectNode tooLittle = dialog("anna", "validateCapacityValue", "2030-05-13", "2030-05-19", 0, 1, 1, 1, 1, 1, 0);
		tooLittle.put("selectedResource", 10100);
		assertEquals("The absence is more than the capacity of the period.", validate(tooLittle));
		// admin has no resource yet, so no planned absence limits his capacity
		assertFalse(post("capacityBoard/addDialog", "anna", tooLittle.put("selectedResource", 10000)).has("errorMessage"));

		// The from date, 14 January, lies after the to date, 7 January; with selectedFromChanged
		// the server moves the end to 20 January, six days after the start.
		ObjectNode turned = dialog("anna", "validateCapacityValue", "2030-01-14", "2030-01-07", 0, 8, 8, 8, 8, 8, 0);
		turned.put("selectedFromChanged", true);
		JsonNode answer = post("capacityBoard/addDialog", "anna", turned);
		assertEquals("The end date was changed automatically.", answer.get("infoMessage").asText());
		assertEquals("2030-01-20", answer.get("to").asText());
		ObjectNode past = dialog("anna", "validateCapacityValue", "2020-01-06", "2020-01-12", 0, 8, 8, 8, 8, 8, 0);
		past.put("selectedFromChanged", true);
		// A period in 2020 lies in the past, so the reply carries a warnMessage.
		assertEquals("Values in the past are affected.", post("capacityBoard/addDialog", "anna", past).get("warnMessage").asText());

		// A from date outside the dialog's format is answered with status 500 and not with an
		// error message.
		assertEquals(500, call("POST", "capacityBoard/addDialog", "anna", dialog("anna", "validateCapacityValue", "7.1.2030", "2030-01-13", 0, 8, 8, 8, 8, 8, 0)).status);
	}

	private static String validate(ObjectNode model) throws Exception {
		// Callers expect an errorMessage; without one, asText on the missing node would throw.
		return post("capacityBoard/addDialog", "anna", model).get("errorMessage").asText();
	}

	/** The add dialog's model as the client posts it; day values from Sunday to Saturday. */
	private static ObjectNode dialog(String user, String operation, String from, String to, double... sundayToSaturday) throws Exception {
		// The fixed January dates serve only to initialise the model; they are replaced by the
		// from and to given.
		ObjectNode model = (ObjectNode) post("capacityBoard/addDialog", user,
				json("operation", "initializeDialogValues", "currentCalendarWeek", System.currentTimeMillis(), "from", "2030-01-07", "to", "2030-01-13"));
		// Each value is written twice, as a field such as mondayValue and in the weekValues array,
		// both in Sunday-first order; the varargs need at least seven entries.
		String[] days = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};
		model.putArray("weekValues");
		for (int i = 0; i < 7; i++) {
			model.put(days[i] + "Value", sundayToSaturday[i]);
			model.withArray("weekValues").add(sundayToSaturday[i]);
		}
		return model.put("operation", operation).put("from", from).put("to", to);
	}

	private static String day(Calendar calendar) {
		return CalendarUtil.DATE_FORMAT_DATECHOOSER.format(calendar.getTime());
	}

	/** The calendar week n weeks from the current one counts, in anna's locale. */
	private static int week(int title) {
		Calendar calendar = Calendar.getInstance(Locale.GERMANY);
		// Adds the difference between the wanted title and the current week number, so a title
		// past the last week rolls into the next year: 54 in a 52-week year gives 2.
		calendar.add(Calendar.WEEK_OF_YEAR, title - calendar.get(Calendar.WEEK_OF_YEAR));
		return calendar.get(Calendar.WEEK_OF_YEAR);
	}
}
