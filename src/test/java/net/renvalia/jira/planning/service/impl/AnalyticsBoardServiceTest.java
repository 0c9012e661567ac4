/*
 * Checks the analytics board's comparison of planned and logged hours in one week, for a resource
 * on one project, for a resource over all its projects, and for a project over all its resources.
 * The setup plans hours through the assignment board and inserts issues and worklogs straight into
 * Jira's tables. It then looks up the plugin's own ids of anna, Apollo and Boreas, which the
 * analytics requests take in place of Jira's ids.
 */
package net.renvalia.jira.planning.service.impl;

import static net.renvalia.jira.planning.PluginHost.execute;
import static net.renvalia.jira.planning.PluginHost.get;
import static net.renvalia.jira.planning.PluginHost.json;
import static net.renvalia.jira.planning.PluginHost.post;
import static net.renvalia.jira.planning.PluginHost.queryValue;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

public class AnalyticsBoardServiceTest {

	private static Object anna;
	private static Object apollo;
	private static Object boreas;

	/** Week 10 of 2030 runs from Monday 4 to Sunday 10 March; anna has 4 hours planned on Apollo in it, and in week 12. */
	@BeforeClass
	public static void plannedAndLoggedWork() throws Exception {
		get("filter/filterCapacityContext", "anna");
		post("resourcePlaningBoard/changePlanValue", "anna", json("selectedProject", 10000, "selectedResource", 10100, "year", 2030, "week", 10, "planValue", 4));
		post("resourcePlaningBoard/changePlanValue", "anna", json("selectedProject", 10000, "selectedResource", 10100, "year", 2030, "week", 12, "planValue", 4));
		// This plan is on Boreas in week 1 of 2031, outside week 10, so no check below counts it.
		post("resourcePlaningBoard/changePlanValue", "bob", json("selectedProject", 10001, "selectedResource", 10101, "year", 2031, "week", 1, "planValue", 1));
		// Worklog times are in seconds; the rows at 00:00 on Monday 11 March and at 23:00 on
		// Sunday 3 March lie just outside the Monday-to-Sunday week 10 and test its bounds.
		execute("INSERT INTO jiraissue VALUES (20100, 10000), (20101, 10001);"
				+ "INSERT INTO worklog VALUES"
				+ " (30100, 20100, 'JIRAUSER10100', '2030-03-05 10:00', 3 * 3600),"  // anna, Apollo, in the week
				+ " (30101, 20101, 'JIRAUSER10100', '2030-03-06 10:00', 2 * 3600),"  // anna, Boreas, in the week
				+ " (30102, 20100, 'JIRAUSER10101', '2030-03-07 10:00', 4 * 3600),"  // bob, Apollo, in the week
				+ " (30103, 20100, 'JIRAUSER10100', '2030-03-11 00:00', 5 * 3600),"  // anna, Apollo, the next Monday
				+ " (30104, 20100, 'JIRAUSER10100', '2030-03-03 23:00', 1 * 3600)"); // anna, Apollo, the Sunday before
		anna = queryValue("SELECT \"ID\" FROM \"RESOURCE\" WHERE \"MAPPED_RESOURCE_ID\" = 10100");
		apollo = queryValue("SELECT \"ID\" FROM \"PROJECT_MAPPING\" WHERE \"MAPPED_PROJECT_ID\" = 10000");
		boreas = queryValue("SELECT \"ID\" FROM \"PROJECT_MAPPING\" WHERE \"MAPPED_PROJECT_ID\" = 10001");
	}

	@Test
	public void weekDataComparesAResourcesPlanAndLogOnAProject() throws Exception {
		JsonNode week = week("weekData", 10, apollo);
		assertEquals(4.0, week.get("planned").asDouble(), 0);
		assertEquals(3.0, week.get("logged").asDouble(), 0);
		// difference is logged − planned, 3 − 4 = −1, which is −25 % of the 4 planned hours.
		assertEquals(-1.0, week.get("difference").asDouble(), 0);
		assertEquals("3.00", week.get("formattedLogged").asText());
		assertEquals("-1.00", week.get("formattedDifference").asText());
		// -25 % lies in the first band
		assertEquals("#8fd18f", week.get("background").asText());
		assertEquals("#000000", week.get("fontColor").asText());
		// bob's week 10 starts on Sunday 3 March; its logged time is that of the same Monday-to-Sunday week
		JsonNode sundayWeek = post("analytics/weekData", "bob", json("year", 2030, "weekOfYear", 10, "resourceId", anna, "projectId", apollo));
		// Counting the Sunday 23:00 hour would have given 1 + 3 = 4.
		assertEquals(3.0, sundayWeek.get("logged").asDouble(), 0);
	}

	@Test
	public void weekResourceDataCountsEveryProjectOfTheResource() throws Exception {
		JsonNode week = week("weekResourceData", 10, boreas);
		assertEquals(4.0, week.get("planned").asDouble(), 0);
		// Logged is 3 hours on Apollo plus 2 on Boreas; planned is the 4 on Apollo, since Boreas
		// holds no plan in the week, so the difference is +1, which is +25 %.
		assertEquals(5.0, week.get("logged").asDouble(), 0);
		// +25 % lies in the second band
		assertEquals("#f2e27c", week.get("background").asText());
	}

	@Test
	public void weekProjectDataCountsEveryResourceOfTheProjectAndFollowsTheConfiguredThresholds() throws Exception {
		JsonNode week = week("weekProjectData", 10, apollo);
		assertEquals(4.0, week.get("planned").asDouble(), 0);
		// Logged is 3 + 4 hours from the two resources; 7 − 4 = 3 is +75 % of the plan.
		assertEquals(7.0, week.get("logged").asDouble(), 0);
		assertEquals("#e35d5d", week.get("background").asText());
		assertEquals("#ffffff", week.get("fontColor").asText());

		// With threshold2 raised from 50 to 80, the same +75 % falls in the band of color2.
		post("adminBoard/analyticsConfiguration", "admin", json("threshold2", 80, "color2", "#222222", "numberFormat", "%.1f h"));
		week = week("weekProjectData", 10, apollo);
		assertEquals("#222222", week.get("background").asText());
		assertEquals("7.0 h", week.get("formattedLogged").asText());
		// Puts back the settings the other tests expect, since JUnit 4 does not promise to run a
		// class's tests in source order.
		post("adminBoard/analyticsConfiguration", "admin", json("threshold2", 50, "color2", "#f5a45d", "numberFormat", "%.2f"));
	}

	@Test
	public void weeksWithOnlyPlannedOrOnlyLoggedWorkTakeTheOuterBands() throws Exception {
		JsonNode plannedOnly = week("weekData", 12, apollo);
		assertEquals(4.0, plannedOnly.get("planned").asDouble(), 0);
		assertEquals(0.0, plannedOnly.get("logged").asDouble(), 0);
		// Nothing logged against 4 planned hours is −100 %, the lowest band.
		assertEquals("#8fd18f", plannedOnly.get("background").asText());

		JsonNode loggedOnly = week("weekData", 10, boreas);
		assertEquals(0.0, loggedOnly.get("planned").asDouble(), 0);
		assertEquals(2.0, loggedOnly.get("logged").asDouble(), 0);
		// Two hours logged on Boreas with no plan take the highest band.
		assertEquals("#e35d5d", loggedOnly.get("background").asText());
	}

	private static JsonNode week(String path, int weekOfYear, Object project) throws Exception {
		return post("analytics/" + path, "anna", json("year", 2030, "weekOfYear", weekOfYear, "resourceId", anna, "projectId", project));
	}
}
