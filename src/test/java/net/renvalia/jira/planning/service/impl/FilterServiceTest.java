/*
 * Tests the filter endpoints that choose which resources and projects the boards show. It covers
 * the temporary filters a user gets on a first visit, saving, checking and removing resource
 * filters, editing an unknown filter, the size limit, and assignment filters whose project lists
 * follow their resources. Each model a post returns is changed and posted again, so every step
 * works on the server's current state of the filter. names and keys turn a JSON list into a sorted
 * string such as [anna, bob]; the board tests use them too.
 */
package net.renvalia.jira.planning.service.impl;

import static net.renvalia.jira.planning.PluginHost.get;
import static net.renvalia.jira.planning.PluginHost.json;
import static net.renvalia.jira.planning.PluginHost.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class FilterServiceTest {

	@Test
	public void aFirstTimeUserGetsATemporaryFilterInEveryContext() throws Exception {
		JsonNode capacity = get("filter/filterCapacityContext", "bob");
		// bob's first visit gives him a temporary filter named _UNDEFINED_.
		assertEquals("_UNDEFINED_", capacity.get("currentFilterObject").get("filterName").asText());
		// the absence board shares the capacity board's filter
		assertEquals(capacity.get("selectedFilter"), get("filter/filterAbsenceContext", "bob").get("selectedFilter"));
		JsonNode assignment = get("filter/filterAssignmentContext", "bob");
		assertEquals("_UNDEFINED_", assignment.get("currentFilterObject").get("filterName").asText());
		// The assignment context has a temporary filter of its own, with an id different from the
		// capacity one.
		assertFalse(capacity.get("selectedFilter").equals(assignment.get("selectedFilter")));
	}

	@Test
	public void aSavedResourceFilterIsTheOneTheCapacityAndAbsenceBoardsShow() throws Exception {
		ObjectNode model = (ObjectNode) get("filter/newCapacityFilter", "anna");
		// Adding 10100 and 10101 moves anna and bob into the filter and leaves only admin
		// available.
		model.put("operation", "addResources").putArray("selectedResourceIds").add(10100).add(10101);
		model = (ObjectNode) post("filter/newCapacityFilter", "anna", model);
		assertEquals(names(model.get("filteredResources")), "[anna, bob]");
		assertEquals(names(model.get("availableResources")), "[admin]");
		model.put("operation", "saveFilter").put("filterName", "Team");
		int filterId = post("filter/newCapacityFilter", "anna", model).get("filterId").asInt();

		model.put("operation", "saveFilter").put("filterName", "Team");
		// Saving the name Team a second time is refused.
		assertEquals("Filtername already exists", post("filter/newCapacityFilter", "anna", model).get("errorMessage").asText());
		// checkResourceFilter checks changedFilterName: the taken Team and an empty name are
		// refused, and Other gives an empty message.
		assertEquals("Filtername already exists", post("filter/checkResourceFilter", "anna", json("filterName", "", "changedFilterName", "Team")).get("errorMessage").asText());
		assertEquals("Filtername can not be empty", post("filter/checkResourceFilter", "anna", json("filterName", "", "changedFilterName", "")).get("errorMessage").asText());
		assertEquals("", post("filter/checkResourceFilter", "anna", json("filterName", "", "changedFilterName", "Other")).get("errorMessage").asText());

		JsonNode context = post("filter/filterCapacityContext", "anna", json("selectedFilter", filterId));
		assertEquals("Team", context.get("currentFilterObject").get("filterName").asText());
		// The capacity board and the absence board both show the two resources of the saved
		// filter.
		JsonNode board = post("capacityBoard/capacity", "anna", json("selectedFilter", filterId, "currentCalendarWeek", System.currentTimeMillis(), "operation", "filterChanged"));
		assertEquals("[anna, bob]", names(board.get("filteredResources")));
		assertEquals("[anna, bob]", names(get("absenceBoard/absence", "anna").get("context").get("resourcePlaningResources")));

		post("filter/removeFilter/" + filterId + "/", "anna", null);
		// The temporary filter is not counted in userFilterList, so removing Team leaves 0.
		assertEquals(0, get("filter/filterCapacityContext", "anna").get("userFilterList").size());
	}

	@Test
	public void editingAnUnknownFilterEditsTheUsersTemporaryOne() throws Exception {
		int temporary = get("filter/filterCapacityContext", "anna").get("selectedFilter").asInt();
		for (String editor : new String[] {"filter/newCapacityFilter", "filter/newAbsenceFilter"}) {
			// Filter 999 is unknown, so both editors fall back to anna's temporary filter: its id
			// matches the capacity context's selection and its name ends in her user key.
			JsonNode model = post(editor, "anna", json("operation", "editFilter", "filterId", 999));
			assertEquals(temporary, model.get("filterId").asInt());
			assertEquals("_UNDEFINED_R_JIRAUSER10100", model.get("filterName").asText());
		}
	}

	@Test
	public void aFilterOfTooManyResourcesIsRefused() throws Exception {
		ObjectNode model = (ObjectNode) get("filter/newAbsenceFilter", "anna");
		ArrayNode many = model.putArray("filteredResources");
		// 90 resources are over the allowed count, so saving is refused.
		for (int i = 0; i < 90; i++) {
			many.addObject().put("id", 1000 + i);
		}
		model.put("operation", "saveFilter").put("filterName", "Everybody");
		assertEquals("To many resources, please select less", post("filter/newAbsenceFilter", "anna", model).get("errorMessage").asText());
	}

	@Test
	public void anAssignmentFilterOffersTheProjectsOfItsResourcesAndIsShownByTheBoard() throws Exception {
		// The 8-hour assignment of anna to project 10000 in week 10 of 2030 is why APOLLO is
		// offered once she is in the filter.
		post("resourcePlaningBoard/changePlanValue", "anna", json("selectedProject", 10000, "selectedResource", 10100, "year", 2030, "week", 10, "planValue", 8));
		ObjectNode model = (ObjectNode) get("filter/newAssignmentFilter", "anna");
		model.put("filterByResourcesOption", "true").put("operation", "addResources").putArray("selectedResourceIds").add(10100);
		model = (ObjectNode) post("filter/newAssignmentFilter", "anna", model);
		assertEquals("[APOLLO]", keys(model.get("availableProjects")));

		// with the options on, neither list offers what the filter already holds
		model.put("operation", "addProjects").put("filterByProjectsOption", "true").putArray("selectedProjectIds").add(10000).add(10001);
		model = (ObjectNode) post("filter/newAssignmentFilter", "anna", model);
		assertEquals("[APOLLO, BOREAS]", keys(model.get("filteredProjects")));
		assertEquals("[]", names(model.get("availableResources")));
		// Adding bob leaves no project offered, because both projects are already in the filter.
		model.put("operation", "addResources").putArray("selectedResourceIds").add(10101);
		model = (ObjectNode) post("filter/newAssignmentFilter", "anna", model);
		assertEquals("[]", keys(model.get("availableProjects")));
		// bob is taken out again and the project option toggled before the filter is saved as
		// Plan.
		model.put("operation", "removeResources").putArray("selectedResourceIds").add(10101);
		model = (ObjectNode) post("filter/newAssignmentFilter", "anna", model);
		model.put("operation", "toggleFilterByProjects").put("filterByProjectsOption", "true");
		model = (ObjectNode) post("filter/newAssignmentFilter", "anna", model);
		model.put("operation", "saveFilter").put("filterName", "Plan");
		int filterId = post("filter/newAssignmentFilter", "anna", model).get("filterId").asInt();
		assertEquals("Filtername already exists", post("filter/checkProjectFilter", "anna", json("filterName", "", "changedFilterName", "Plan")).get("errorMessage").asText());

		assertEquals("Plan", post("filter/filterAssignmentContext", "anna", json("selectedFilter", filterId)).get("currentFilterObject").get("filterName").asText());
		JsonNode board = post("resourcePlaningBoard/context", "anna", json("selectedFilter", filterId, "currentCalendarWeek", System.currentTimeMillis(), "operation", "filterChanged"));
		// projects without resources are left off the board
		assertEquals("[APOLLO]", keys(board.get("context").get("resourcePlaningProjects")));
		// Only anna shows, because bob was removed.
		assertEquals("[anna]", names(board.get("context").get("resourcePlaningResources")));
	}

	static String names(JsonNode list) {
		return values(list, "name");
	}

	static String keys(JsonNode list) {
		return values(list, "projectKey");
	}

	/**
	 * Sorts the field values, so the order of the server's list does not matter.
	 */
	private static String values(JsonNode list, String field) {
		List<String> values = new ArrayList<String>();
		for (JsonNode item : list) {
			values.add(item.get(field).asText());
		}
		java.util.Collections.sort(values);
		return values.toString();
	}
}
