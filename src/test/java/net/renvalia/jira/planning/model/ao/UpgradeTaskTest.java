package net.renvalia.jira.planning.model.ao;

import static net.renvalia.jira.planning.PluginHost.host;
import static net.renvalia.jira.planning.PluginHost.json;
import static net.renvalia.jira.planning.PluginHost.post;
import static net.renvalia.jira.planning.PluginHost.queryValue;
import static org.junit.Assert.assertEquals;

import java.util.GregorianCalendar;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

import jira.standin.JiraStandIn;

public class UpgradeTaskTest {

	/**
	 * Gives one text row per table, with each table's rows cast to text and joined in sorted
	 * order, so the snapshot does not depend on the order in which the database returns rows.
	 */
	private static final String ROWS = "SELECT string_agg(t::text, ';' ORDER BY t::text) FROM (SELECT * FROM \"RESOURCE\") t"
			+ " UNION ALL SELECT string_agg(t::text, ';' ORDER BY t::text) FROM (SELECT * FROM \"PROJECT_MAPPING\") t"
			+ " UNION ALL SELECT string_agg(t::text, ';' ORDER BY t::text) FROM (SELECT * FROM \"CAPACITY_VALUE\") t"
			+ " UNION ALL SELECT string_agg(t::text, ';' ORDER BY t::text) FROM (SELECT * FROM \"FILTER\") t";

	@BeforeClass
	public static void startOnOlderData() throws Exception {
		System.setProperty("jira.sql", "src/test/resources/legacy-model.sql");
		host();
	}

	/**
	 * The expected "10/63/2030" is week 10, day 31 + 28 + 4 = 63, and year 2030; with weeks from
	 * Sunday, week 1 starts on Sunday 30 December and week 10 on Sunday 3 March.
	 */
	@Test
	public void versionOneFillsWeekDayAndYearFromTheDate() throws Exception {
		// 4 March 2030 in the JVM's default locale (en: weeks from Sunday, week 1 holds 1 January)
		assertEquals("10/63/2030", queryValue("SELECT \"CALENDAR_WEEK\" || '/' || \"DAY_OF_YEAR\" || '/' || \"YEAR\" FROM \"CAPACITY_VALUE\" WHERE \"CAPACITY_DATE\" = '2030-03-04'"));
		assertEquals(64, ((Number) queryValue("SELECT \"DAY_OF_YEAR\" FROM \"PLAN_VALUE\"")).intValue());
	}

	@Test
	public void versionsTwoToFiveMapResourcesFiltersAndProjectsToJira() throws Exception {
		assertEquals("10100/JIRAUSER10100", queryValue("SELECT \"MAPPED_RESOURCE_ID\" || '/' || \"RESOURCE_KEY\" FROM \"RESOURCE\" WHERE \"ID\" = 1"));
		assertEquals(null, queryValue("SELECT \"MAPPED_RESOURCE_ID\" FROM \"RESOURCE\" WHERE \"RESOURCE_ID\" = 'JIRAUSER99999'"));
		assertEquals(1, ((Number) queryValue("SELECT \"MAPPED_RESOURCE_ID\" FROM \"FILTER\"")).intValue());
		// assertEquals(Object, Object) compares with equals, so the column must come back as a
		// Long; an Integer 10000 would not match.
		assertEquals(10000L, queryValue("SELECT \"MAPPED_PROJECT_ID\" FROM \"PROJECT_MAPPING\" WHERE \"PROJECT_ID\" = 'APOLLO'"));
		assertEquals(null, queryValue("SELECT \"MAPPED_PROJECT_ID\" FROM \"PROJECT_MAPPING\" WHERE \"PROJECT_ID\" = 'GONE'"));
		assertEquals("5", queryValue("SELECT setting_value FROM pluginsettings WHERE setting_key = 'AO_MODEL_VERSION'"));

		// anna's old filter and capacity serve the capacity board
		JsonNode board = post("capacityBoard/capacity", "anna", json("selectedFilter", 1, "operation", "filterChanged",
				"currentCalendarWeek", new GregorianCalendar(2030, 2, 4).getTimeInMillis()));
		assertEquals(22.0, board.get("context").get("weeks").get(0).get("resourceSubSections").get("1").get("sum").asDouble(), 0);
	}

	@Test
	public void aSecondStartChangesNothing() throws Exception {
		String before = rows();
		JiraStandIn again = JiraStandIn.start(UpgradeTaskTest.class.getClassLoader(), 0);
		try {
			assertEquals(before, rows());
		} finally {
			// Stopped in finally, so the second instance does not outlive the test when the
			// comparison fails.
			again.stop();
		}
	}

	private static String rows() throws Exception {
		StringBuilder rows = new StringBuilder();
		try (java.sql.Connection c = jira.standin.Database.connect(); java.sql.ResultSet rs = c.createStatement().executeQuery(ROWS)) {
			while (rs.next()) {
				rows.append(rs.getString(1)).append('\n');
			}
		}
		return rows.toString();
	}
}
