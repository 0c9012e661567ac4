/*
 * Drives the resource planning board through the plugin host's REST endpoints and checks both the
 * JSON answers and the stored PLAN_VALUE, ASSIGNMENT_LOG and PROJECT_TO_RESOURCE rows. Tests seed
 * capacity and absence through the capacity and absence boards first, because the board's rest
 * sums, assignment levels and over-capacity warnings are computed against them. Filters and the
 * add dialog are stateful round trips: each response object is edited and posted back as the next
 * request. Admin settings for default day capacity and the removal mode are changed through the
 * admin endpoints, and the day defaults are restored afterwards.
 */
package net.renvalia.jira.planning.service.impl;

import static net.renvalia.jira.planning.PluginHost.call;
import static net.renvalia.jira.planning.PluginHost.get;
import static net.renvalia.jira.planning.PluginHost.json;
import static net.renvalia.jira.planning.PluginHost.post;
import static net.renvalia.jira.planning.PluginHost.queryValue;
import static net.renvalia.jira.planning.service.impl.FilterServiceTest.keys;
import static net.renvalia.jira.planning.service.impl.FilterServiceTest.names;
import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import net.renvalia.jira.planning.util.CalendarUtil;

public class ResourcePlaningBoardServiceTest {

	/**
	 * Sums the CAPACITY column of PLAN_VALUE, which the assertions show holding assigned hours,
	 * for one resource by its mapped id; callers append the id and further conditions, and
	 * coalesce turns no rows into 0 instead of null.
	 */
	private static final String PLANNED = "SELECT coalesce(sum(p.\"CAPACITY\"), 0) FROM \"PLAN_VALUE\" p JOIN \"RESOURCE\" r ON r.\"ID\" = p.\"RESOURCE_ID\" WHERE r.\"MAPPED_RESOURCE_ID\" = ";

	@Test
	public void menusOfferTheBundlesOptionsWithTheFirstSelected() throws Exception {
		// The first option of each menu comes back selected: ASSIGNMENT of two modes,
		// RESOURCE_PROJECT of three views; posting a value selects it instead.
		JsonNode mode = get("resourcePlaningBoard/assignmentBoardMode", "anna");
		assertEquals("ASSIGNMENT", mode.get("selectedValue").asText());
		assertEquals(2, mode.get("selectOptions").size());
		JsonNode view = get("resourcePlaningBoard/analyticsBoardViewMode", "anna");
		assertEquals("RESOURCE_PROJECT", view.get("selectedValue").asText());
		assertEquals(3, view.get("selectOptions").size());
		assertEquals("PROJECT", post("resourcePlaningBoard/analyticsBoardViewMode", "anna", json("selectedValue", "PROJECT")).get("selectedValue").asText());
		assertEquals(200, call("POST", "resourcePlaningBoard/projectResourceActions", "anna", json()).status);
	}

	@Test
	public void changingAWeekSpreadsTheAssignmentAndAnswersSumsRestAndLevel() throws Exception {
		get("filter/filterCapacityContext", "anna");
		// Capacity 30 and absence 8 leave 22 hours; assigning 10 gives rest 30 - 8 - 10 = 12 and
		// level 10 / 22, about 45.5 percent, reported as 45.
		post("capacityBoard/changePlanValue", "anna", json("selectedResource", 10100, "year", 2030, "week", 10, "planValue", 30));
		post("absenceBoard/changePlanValue", "anna", json("selectedResource", 10100, "year", 2030, "week", 10, "planValue", 8));
		JsonNode changed = post("resourcePlaningBoard/changePlanValue", "anna", json("selectedProject", 10000, "selectedResource", 10100, "year", 2030, "week", 10, "planValue", 10));
		assertEquals(10.0, changed.get("resourceSum").asDouble(), 0);
		assertEquals(10.0, changed.get("projectSum").asDouble(), 0);
		assertEquals(12.0, changed.get("resourceRestSum").asDouble(), 0);
		assertEquals(45, changed.get("effectiveAssignmentLevel").asInt());
		// The plan row holds the new 10 hours and the newest assignment log row records the same
		// value.
		assertEquals(10.0, queryValue(PLANNED + "10100"));
		assertEquals(10.0, queryValue("SELECT \"ASSIGNMENT_VALUE\" FROM \"ASSIGNMENT_LOG\" ORDER BY \"ID\" DESC LIMIT 1"));

		// 31 goes over even the 30-hour capacity and only warns, while 169 exceeds the 168 hours
		// of a week and is an error.
		assertEquals("The assignment is more than the capacity.", post("resourcePlaningBoard/changePlanValue", "anna",
				json("selectedProject", 10000, "selectedResource", 10100, "year", 2030, "week", 10, "planValue", 31)).get("warnMessage").asText());
		assertEquals("A week's value must lie between 0 and 168 hours.", post("resourcePlaningBoard/changePlanValue", "anna",
				json("selectedProject", 10000, "selectedResource", 10100, "year", 2030, "week", 10, "planValue", 169)).get("errorMessage").asText());
	}

	@Test
	public void theBoardShowsThePlannedWeeksOfTheFilterAndShifts() throws Exception {
		get("filter/filterAssignmentContext", "bob");
		// The filter is built in steps: each post returns the updated filter, which the next step
		// edits and sends back, ending with applyFilter.
		ObjectNode filter = (ObjectNode) get("filter/newAssignmentFilter", "bob");
		filter.put("operation", "addProjects").putArray("selectedProjectIds").add(10001);
		filter = (ObjectNode) post("filter/newAssignmentFilter", "bob", filter);
		filter.put("operation", "addResources").putArray("selectedResourceIds").add(10101);
		filter = (ObjectNode) post("filter/newAssignmentFilter", "bob", filter);
		post("filter/newAssignmentFilter", "bob", filter.put("operation", "applyFilter"));
		// Next week in the US locale; its year comes from getYearForCalendarWeek, so a week
		// crossing the turn of the year gets the year the util assigns to it.
		Calendar next = Calendar.getInstance(Locale.US);
		next.add(Calendar.WEEK_OF_YEAR, 1);
		int year = CalendarUtil.getYearForCalendarWeek(Locale.US, next);
		post("capacityBoard/changePlanValue", "bob", json("selectedResource", 10101, "year", year, "week", next.get(Calendar.WEEK_OF_YEAR), "planValue", 40));
		post("resourcePlaningBoard/changePlanValue", "bob", json("selectedProject", 10001, "selectedResource", 10101,
				"year", year, "week", next.get(Calendar.WEEK_OF_YEAR), "planValue", 10));

		JsonNode context = get("resourcePlaningBoard/context", "bob");
		assertEquals("[BOREAS]", keys(context.get("filteredProjects")));
		assertEquals("[bob]", names(context.get("filteredResources")));
		// These project and resource ids key the sub-section maps of each week.
		String project = context.get("filteredProjects").get(0).get("projectId").asText();
		String resource = context.get("filteredResources").get(0).get("id").asText();

		ObjectNode data = (ObjectNode) get("resourcePlaningBoard/boardData", "bob");
		// In the unshifted view next week sits in the second column.
		JsonNode week = data.get("weeks").get(1);
		assertEquals(next.get(Calendar.WEEK_OF_YEAR), week.get("title").asInt());
		assertEquals(10.0, week.get("resourceSubSections").get(resource).get("sum").asDouble(), 0);
		// With capacity 40 and 10 assigned, level is 10 / 40 = 25 and rest 40 - 10 = 30.
		assertEquals(25, week.get("resourceSubSections").get(resource).get("effectiveAssignmentLevel").asInt());
		assertEquals(30.0, week.get("resourceSubSections").get(resource).get("restSum").asDouble(), 0);
		assertEquals(10.0, week.get("projectSubSections").get(project).get("sum").asDouble(), 0);

		// Either shifting by one week or starting the view at next week's instant moves next week
		// into the first column.
		data.put("calendarWeekShift", 1);
		assertEquals(next.get(Calendar.WEEK_OF_YEAR), post("resourcePlaningBoard/boardData", "bob", data).get("weeks").get(0).get("title").asInt());
		data.put("calendarWeekShift", 0).put("calendarWeekViewStart", next.getTimeInMillis());
		assertEquals(next.get(Calendar.WEEK_OF_YEAR), post("resourcePlaningBoard/boardData", "bob", data).get("weeks").get(0).get("title").asInt());
	}

	@Test(timeout = 120000)
	public void theDialogOffersProjectsAndResourcesValidatesAndSpreadsBothDistributions() throws Exception {
		get("filter/filterAssignmentContext", "anna");
		// Week 23 of 2030 runs 2030-06-03 to 2030-06-09 in anna's Monday-start weeks, so its 40
		// hours lie inside the dialog period, which spans three weeks.
		post("capacityBoard/changePlanValue", "anna", json("selectedResource", 10100, "year", 2030, "week", 23, "planValue", 40));
		ObjectNode model = (ObjectNode) post("resourcePlaningBoard/addDialog", "anna",
				json("operation", "initializeDialogValues", "currentCalendarWeek", System.currentTimeMillis(), "from", "2030-06-03", "to", "2030-06-23"));
		// Projects APOLLO and BOREAS are offered; distribution 2 is preselected although option 1
		// is listed first.
		assertEquals("[APOLLO, BOREAS]", keys(model.get("projectOptions")));
		assertEquals("2", model.get("selectedDistribution").asText());
		assertEquals("1", model.get("distributionOptions").get(0).get("value").asText());

		// Choosing a project fills the resource options for it.
		model.put("operation", "selectedProjectChanged").put("selectedProject", 10000).put("selectedProjectChanged", true);
		model = (ObjectNode) post("resourcePlaningBoard/addDialog", "anna", model);
		// carl is assignable too, but inactive
		assertEquals("[anna, bob]", names(model.get("resourceOptions")));

		model.put("operation", "selectedResourceChanged").put("selectedResource", 10100).put("selectedResourceChanged", true)
				.put("from", "2030-06-03").put("to", "2030-06-23");
		model = (ObjectNode) post("resourcePlaningBoard/addDialog", "anna", model);
		assertEquals(3, model.get("weekCount").asInt());
		assertEquals(5, model.get("daysWithCapacity").asInt());

		// Negative and missing values are errors, 169 in a week is an error under distribution 1,
		// and 41 against the 40-hour capacity only warns.
		assertEquals("The assignment must not be negative.", dialog(model, "validatePlanValue", "2", -1).get("errorMessage").asText());
		assertEquals("Please enter a number.", dialog(model, "validatePlanValue", "2", null).get("errorMessage").asText());
		assertEquals("A week's value must lie between 0 and 168 hours.", dialog(model, "changeDistribution", "1", 169).get("errorMessage").asText());
		assertEquals("The assignment is more than the capacity.", dialog(model, "validatePlanValue", "2", 41).get("warnMessage").asText());

		// With saved and extendFilter set, spreading writes plan values and APOLLO ends up among
		// anna's filtered projects.
		model.put("saved", true).put("extendFilter", true);
		// Covers anna's planned hours dated from 2030-06-01 on, so July plans count too.
		String june = PLANNED + "10100 AND p.\"CAPACITY_DATE\" >= '2030-06-01'";
		dialog(model, "spreadInPeriod", "1", 9);
		assertEquals(9.0, queryValue(june));
		dialog(model, "spreadInPeriod", "2", 5);
		assertEquals(15.0, queryValue(june));
		assertEquals("[APOLLO]", keys(get("resourcePlaningBoard/context", "anna").get("filteredProjects")));

		// a week with neither capacity nor default capacity days takes nothing of a weekly value
		ObjectNode defaults = (ObjectNode) get("adminBoard/admin", "admin");
		// A deep copy, so the fetched defaults stay intact for restoring; the copy sets all seven
		// day values to 0 and is saved.
		ObjectNode noDefaults = defaults.deepCopy().put("operation", "save");
		for (String day : new String[] {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"}) {
			noDefaults.put(day + "Value", 0.0);
		}
		call("POST", "adminBoard/admin", "admin", noDefaults);
		// The July week has no capacity of its own, and the June query also covers July, so an
		// unchanged 15 shows the spread wrote nothing there.
		dialog(model.put("from", "2030-07-01").put("to", "2030-07-07"), "spreadInPeriod", "2", 5);
		// Defaults are saved back before the assertion, so a failing check still leaves them
		// restored for later tests.
		call("POST", "adminBoard/admin", "admin", defaults.put("operation", "save"));
		assertEquals(15.0, queryValue(june));
	}

	@Test
	public void removingAnAssignmentDropsItWholeOrFromTheGivenWeekOn() throws Exception {
		get("filter/filterCapacityContext", "bob");
		post("resourcePlaningBoard/changePlanValue", "bob", json("selectedProject", 10000, "selectedResource", 10101, "year", 2030, "week", 20, "planValue", 10));
		post("resourcePlaningBoard/changePlanValue", "bob", json("selectedProject", 10000, "selectedResource", 10101, "year", 2030, "week", 21, "planValue", 10));
		Object mapping = queryValue("SELECT \"ID\" FROM \"PROJECT_MAPPING\" WHERE \"MAPPED_PROJECT_ID\" = 10000");
		Object resource = queryValue("SELECT \"ID\" FROM \"RESOURCE\" WHERE \"MAPPED_RESOURCE_ID\" = 10101");
		String path = "resourcePlaningBoard/removeAssignment/" + mapping + "/" + resource + "/";

		call("POST", "adminBoard/configProperty/REMOVE_ASSIGNMENT/REMOVE_FUTURE_ASSIGNMENT", "admin", null);
		// The path ends with the start of week 21 of 2030 in milliseconds, taken from
		// getCalendarWeekOfYear in the US locale.
		assertEquals(200, call("POST", path + CalendarUtil.getCalendarWeekOfYear(Locale.US, 2030, 21).getTime(), "bob", null).status);
		// plans strictly after the given instant go: bob's (en_US) week 21 starts on Sunday, which holds no plan
		assertEquals(10.0, queryValue(PLANNED + "10101 AND p.\"PROJECT_MAPPING_ID\" = " + mapping));

		// In the complete mode all of bob's plans on this mapping and his project-to-resource link
		// go, whatever instant the path carries.
		call("POST", "adminBoard/configProperty/REMOVE_ASSIGNMENT/REMOVE_COMPLETE_ASSIGNMENT", "admin", null);
		assertEquals(200, call("POST", path + System.currentTimeMillis(), "bob", null).status);
		assertEquals(0.0, queryValue(PLANNED + "10101 AND p.\"PROJECT_MAPPING_ID\" = " + mapping));
		assertEquals(0L, queryValue("SELECT count(*) FROM \"PROJECT_TO_RESOURCE\" WHERE \"RESOURCE_ID\" = " + resource + " AND \"PROJECT_MAPPING_ID\" = " + mapping));
	}

	/**
	 * Edits and reuses the caller's model, so fields set earlier, such as period, resource and
	 * saved, go with every call; the plan value comes from a one-field object built by json, so a
	 * null argument is sent as json renders it.
	 */
	private static JsonNode dialog(ObjectNode model, String operation, String distribution, Integer planValue) throws Exception {
		model.put("operation", operation).put("selectedDistribution", distribution);
		model.set("planValue", json("v", planValue).get("v"));
		return post("resourcePlaningBoard/addDialog", "anna", model);
	}
}
