package net.renvalia.jira.planning.service.impl;

import static net.renvalia.jira.planning.PluginHost.call;
import static net.renvalia.jira.planning.PluginHost.get;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

public class ConfigResourceServiceTest {

	@Test
	public void adminConfigurationGivesTheDefaultsToTheSystemAdminOnly() throws Exception {
		JsonNode config = get("adminBoard/admin", "admin");
		assertEquals(8.0, config.get("mondayValue").asDouble(), 0);
		assertEquals(8.0, config.get("fridayValue").asDouble(), 0);
		assertEquals(0.0, config.get("saturdayValue").asDouble(), 0);
		assertEquals(0.0, config.get("sundayValue").asDouble(), 0);
		assertEquals(10, config.get("weeksToDisplay").asInt());

		assertEquals(401, call("GET", "adminBoard/admin", "anna", null).status);
		assertEquals(401, call("GET", "adminBoard/admin", null, null).status);
	}
}
