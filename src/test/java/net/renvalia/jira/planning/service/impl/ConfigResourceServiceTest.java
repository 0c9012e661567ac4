/*
 * Tests the admin board endpoints. It covers the default day values and display settings, which
 * only the system admin may read or change, and the validation message answered for each changed
 * field. It checks that a saved configuration is used by the boards until a reset, and covers the
 * analytics configuration and the global and per-user settings. It also covers the reset calls
 * that delete rows and answer how many went. Status 401 for other users and 405 for a GET on the
 * resets are checked alongside the JSON.
 */
package net.renvalia.jira.planning.service.impl;

import static net.renvalia.jira.planning.PluginHost.call;
import static net.renvalia.jira.planning.PluginHost.get;
import static net.renvalia.jira.planning.PluginHost.json;
import static net.renvalia.jira.planning.PluginHost.post;
import static net.renvalia.jira.planning.PluginHost.queryValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class ConfigResourceServiceTest {

	@Test
	public void adminConfigurationGivesTheDefaultsToTheSystemAdminOnly() throws Exception {
		// The defaults are 8 hours on Monday and Friday, 0 at the weekend and 10 weeks shown.
		JsonNode config = get("adminBoard/admin", "admin");
		assertEquals(8.0, config.get("mondayValue").asDouble(), 0);
		assertEquals(8.0, config.get("fridayValue").asDouble(), 0);
		assertEquals(0.0, config.get("saturdayValue").asDouble(), 0);
		assertEquals(0.0, config.get("sundayValue").asDouble(), 0);
		assertEquals(10, config.get("weeksToDisplay").asInt());

		// anna, a call without a user and a save by anna are all answered with 401.
		assertEquals(401, call("GET", "adminBoard/admin", "anna", null).status);
		assertEquals(401, call("GET", "adminBoard/admin", null, null).status);
		assertEquals(401, call("POST", "adminBoard/admin", "anna", json("operation", "save")).status);
	}

	@Test
	public void eachChangedValueIsAnsweredWithItsValidationMessage() throws Exception {
		assertEquals("A day holds 0 to 24 hours.", validate("mondayValueChanged", "mondayValue", 24.5));
		assertEquals("A day holds 0 to 24 hours.", validate("frdayValueChanged", "fridayValue", -1));
		assertEquals("Please enter a number.", validate("sundayValueChanged", "sundayValue", null));
		// weeksToDisplay must lie within 0 to 20, so 21 and -1 each hit one end.
		assertEquals("At most 20 weeks are displayed.", validate("weeksToDisplayChanged", "weeksToDisplay", 21));
		assertEquals("At least 0 weeks are displayed.", validate("weeksToDisplayChanged", "weeksToDisplay", -1));
		// Thresholds range from -1 to 150, and 150 itself passes below.
		assertEquals("A threshold is at most 150.", validate("thresholdOneChanged", "threshold1", 151));
		assertEquals("A threshold is at least -1.", validate("thresholdThreeChanged", "threshold3", -2));
		// A three-digit colour is refused; six hex digits, as in #123456, pass.
		assertEquals("A colour is written as #rrggbb.", validate("colorOneChanged", "colorFine", "#fff"));
		assertEquals("Please enter a colour.", validate("colorFourChanged", "colorBad", ""));
		// An empty string means no errorMessage came back.
		assertEquals("", validate("colorTwoChanged", "colorLight", "#123456"));
		assertEquals("", validate("thresholdTwoChanged", "threshold2", 150));

		// Seven days at 24 make exactly 168, the week's limit.
		ObjectNode fullWeek = (ObjectNode) get("adminBoard/admin", "admin");
		for (String day : new String[] {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"}) {
			fullWeek.put(day + "Value", 24.0);
		}
		// Sunday at 24.5 brings the total to 6 × 24 + 24.5 = 168.5, over 168, and the week message
		// is the one answered for a Tuesday change.
		fullWeek.put("sundayValue", 24.5);
		fullWeek.put("operation", "tuesdayValueChanged");
		assertEquals("A week holds at most 168 hours.", post("adminBoard/admin", "admin", fullWeek).get("errorMessage").asText());
	}

	@Test
	public void savedConfigurationIsReadByTheBoardsUntilTheAdminResetsIt() throws Exception {
		ObjectNode config = (ObjectNode) get("adminBoard/admin", "admin");
		config.put("operation", "save");
		config.put("mondayValue", 6.0);
		config.put("weeksToDisplay", 4);
		config.put("colorFine", "#00ff00");
		// The save is answered with 204 and no body.
		assertEquals(204, call("POST", "adminBoard/admin", "admin", config).status);
		assertEquals(6.0, get("adminBoard/admin", "admin").get("mondayValue").asDouble(), 0);
		// bob's board follows the saved configuration: 4 weeks, and colorFine on each week.
		JsonNode board = get("capacityBoard/capacity", "bob");
		assertEquals(4, board.get("context").get("weeks").size());
		assertEquals("#00ff00", board.get("context").get("weeks").get(0).get("colorFine").asText());

		// bob's capacity filter is stored per user and cleared by the reset too
		post("capacityBoard/capacity", "bob", json("selectedFilter", get("filter/filterCapacityContext", "bob").get("selectedFilter").asInt(),
				"currentCalendarWeek", System.currentTimeMillis(), "operation", "filterChanged"));
		// Posting filterChanged above stores bob's selected filter as a plugin setting under this
		// key, which ends in his user key.
		String bobsFilter = "net.renvalia.jira.planning.model.Config.capacity.filter.JIRAUSER10101";
		assertEquals(1, ((Number) queryValue("SELECT count(*) FROM pluginsettings WHERE setting_key = '" + bobsFilter + "' AND setting_value <> ''")).intValue());

		// bob may not reset; after the admin's reset Monday is back to 8, the board shows 10 weeks
		// again and bob's setting is empty.
		assertEquals(401, call("POST", "adminBoard/reset", "bob", null).status);
		call("POST", "adminBoard/reset", "admin", null);
		assertEquals(8.0, get("adminBoard/admin", "admin").get("mondayValue").asDouble(), 0);
		assertEquals(10, get("capacityBoard/capacity", "bob").get("context").get("weeks").size());
		assertEquals(0, ((Number) queryValue("SELECT count(*) FROM pluginsettings WHERE setting_key = '" + bobsFilter + "' AND setting_value <> ''")).intValue());
	}

	@Test
	public void analyticsConfigurationStoresTheGivenFieldsOnly() throws Exception {
		// Any user may read the analytics configuration; it starts with the number format %.2f and
		// threshold1 at 25.
		JsonNode defaults = get("adminBoard/analyticsConfiguration", "anna");
		assertEquals("%.2f", defaults.get("numberFormat").asText());
		assertEquals(25, defaults.get("threshold1").asInt());

		assertEquals(401, call("POST", "adminBoard/analyticsConfiguration", "anna", json("color0", "#111111")).status);
		// A partial post by admin changes only color0 and threshold1, and color1 and threshold0
		// keep their defaults.
		post("adminBoard/analyticsConfiguration", "admin", json("color0", "#111111", "threshold1", 30));
		JsonNode changed = get("adminBoard/analyticsConfiguration", "anna");
		assertEquals("#111111", changed.get("color0").asText());
		assertEquals(30, changed.get("threshold1").asInt());
		assertEquals(defaults.get("color1"), changed.get("color1"));
		assertEquals(defaults.get("threshold0"), changed.get("threshold0"));
	}

	@Test
	public void settingsStoreKeepsGlobalAndPerUserProperties() throws Exception {
		// An unset property is answered with the text null.
		assertEquals("null", call("GET", "adminBoard/configProperty/SOME_PROPERTY", "anna", null).body);
		assertEquals(401, call("POST", "adminBoard/configProperty/SOME_PROPERTY/on", "anna", null).status);
		assertEquals(204, call("POST", "adminBoard/configProperty/SOME_PROPERTY/on", "admin", null).status);
		// A global property set by admin reads the same for bob.
		assertEquals("on", call("GET", "adminBoard/configProperty/SOME_PROPERTY", "bob", null).body);

		// A user property is kept per user, so bob still gets null for view.
		call("POST", "adminBoard/configUserProperty/view/compact", "anna", null);
		assertEquals("compact", call("GET", "adminBoard/configUserProperty/view", "anna", null).body);
		assertEquals("null", call("GET", "adminBoard/configUserProperty/view", "bob", null).body);
	}

	@Test
	public void resetCallsDeleteTheirRowsAndAnswerTheCount() throws Exception {
		// anna's filter contexts make her resource and her two temporary filters; adding a project makes its mapping
		get("filter/filterCapacityContext", "anna");
		get("filter/filterAssignmentContext", "anna");
		// Adding project 10001 to anna's assignment filter creates one project mapping, the 1
		// answered below.
		JsonNode model = get("filter/newAssignmentFilter", "anna");
		((ObjectNode) model).put("operation", "addProjects").putArray("selectedProjectIds").add(10001);
		post("filter/newAssignmentFilter", "anna", model);
		// The counts are taken before any reset so that the expected answers can be computed.
		int filters = ((Number) queryValue("SELECT count(*) FROM \"FILTER\"")).intValue();
		int resources = ((Number) queryValue("SELECT count(*) FROM \"RESOURCE\"")).intValue();

		// the wipes of everybody's data are the system admin's
		for (String reset : new String[] {"adminBoard/resetAllFilter", "adminBoard/resetProjectMappings", "adminBoard/resetResources",
				"capacityBoard/reset", "absenceBoard/reset", "resourcePlaningBoard/reset"}) {
			// Each wipe is refused for anna with 401 and for a GET by admin with 405, so only a
			// POST by admin reaches it.
			assertEquals(401, call("POST", reset, "anna", null).status);
			assertEquals(405, call("GET", reset, "admin", null).status);
		}
		// No capacity values were saved in this test, so the reset answers 0.
		assertEquals("0", call("POST", "capacityBoard/reset", "admin", null).body);
		// anna's own reset removes her two temporary filters, and the global reset then answers
		// the count before minus those 2.
		assertEquals("2", call("POST", "adminBoard/resetFilterForCurrentUser", "anna", null).body);
		assertEquals(String.valueOf(filters - 2), call("POST", "adminBoard/resetAllFilter", "admin", null).body);
		assertEquals("1", call("POST", "adminBoard/resetProjectMappings", "admin", null).body);
		// Every RESOURCE row is removed and counted.
		assertEquals(String.valueOf(resources), call("POST", "adminBoard/resetResources", "admin", null).body);
		assertEquals(0L, queryValue("SELECT count(*) FROM \"RESOURCE\""));
	}

	/**
	 * Loads the current admin model, sets one field and the operation naming it, posts it and
	 * returns the error text, or an empty string when none came back.
	 */
	private static String validate(String operation, String field, Object value) throws Exception {
		ObjectNode config = (ObjectNode) get("adminBoard/admin", "admin");
		config.put("operation", operation);
		// json wraps the value in a one-field object so that it becomes a JsonNode of its JSON
		// type, null included.
		config.set(field, json("v", value).get("v"));
		JsonNode reply = post("adminBoard/admin", "admin", config);
		// The reply never echoes the operation back.
		assertNull(reply.get("operation"));
		return reply.has("errorMessage") ? reply.get("errorMessage").asText() : "";
	}
}
