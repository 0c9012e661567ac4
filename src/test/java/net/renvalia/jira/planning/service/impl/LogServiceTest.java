/*
 * Checks the change logs end to end against a running plugin host. A class-wide setup posts five
 * plan changes through the board endpoints. The tests then read the resulting CAPACITY_LOG,
 * ABSENCE_LOG and ASSIGNMENT_LOG rows directly with SQL, download them as spreadsheet exports and
 * query the picker lists. The internal resource and project-mapping ids captured in setup are
 * shared by the tests, both inside SQL strings and as path segments of the export URLs. Exports do
 * not use the JSON helpers; they go through workbook(), which authenticates as anna and parses the
 * first sheet.
 */
package net.renvalia.jira.planning.service.impl;

import static net.renvalia.jira.planning.PluginHost.get;
import static net.renvalia.jira.planning.PluginHost.host;
import static net.renvalia.jira.planning.PluginHost.json;
import static net.renvalia.jira.planning.PluginHost.post;
import static net.renvalia.jira.planning.PluginHost.queryValue;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

public class LogServiceTest {

	/**
	 * Internal RESOURCE id of the row for mapped user 10100, read once the setup's changes are
	 * stored; both ids are static so the static setup can fill them for every test.
	 */
	private static Object anna;
	/**
	 * Internal PROJECT_MAPPING id of the row for mapped project 10000, used in SQL filters and
	 * export paths.
	 */
	private static Object apollo;

	/** anna changes her capacity twice and her absence once, bob his capacity once, anna assigns herself to Apollo. */
	@BeforeClass
	public static void changes() throws Exception {
		get("filter/filterCapacityContext", "anna");
		get("filter/filterCapacityContext", "bob");
		// Week 10 of 2030 is stored as 2030-03-04 to 2030-03-10 and week 11 as 2030-03-11 to
		// 2030-03-17, as the log assertions expect; 10100 is anna's mapped id and 10101 bob's.
		post("capacityBoard/changePlanValue", "anna", json("selectedResource", 10100, "year", 2030, "week", 10, "planValue", 30));
		post("capacityBoard/changePlanValue", "anna", json("selectedResource", 10100, "year", 2030, "week", 11, "planValue", 20));
		post("capacityBoard/changePlanValue", "bob", json("selectedResource", 10101, "year", 2030, "week", 10, "planValue", 10));
		post("absenceBoard/changePlanValue", "anna", json("selectedResource", 10100, "year", 2030, "week", 10, "planValue", 8));
		post("resourcePlaningBoard/changePlanValue", "anna", json("selectedProject", 10000, "selectedResource", 10100, "year", 2030, "week", 10, "planValue", 6));
		// Queried after all posts, so the rows those changes rely on already exist; each query
		// yields a single value.
		anna = queryValue("SELECT \"ID\" FROM \"RESOURCE\" WHERE \"MAPPED_RESOURCE_ID\" = 10100");
		apollo = queryValue("SELECT \"ID\" FROM \"PROJECT_MAPPING\" WHERE \"MAPPED_PROJECT_ID\" = 10000");
	}

	@Test
	public void theListenerWritesARowForEveryChange() throws Exception {
		// Three capacity changes, two by anna and one by bob, give three capacity rows; anna's
		// second one is picked out by its week 11 dates and her user key as author.
		assertEquals(3L, queryValue("SELECT count(*) FROM \"CAPACITY_LOG\""));
		assertEquals(20.0, queryValue("SELECT \"CAPACITY_VALUE\" FROM \"CAPACITY_LOG\" WHERE \"FROM_DATE\" = '2030-03-11' AND \"TO_DATE\" = '2030-03-17'"
				+ " AND \"AUTHOR\" = 'JIRAUSER10100' AND \"RESOURCE_ID\" = " + anna));
		assertEquals(8.0, queryValue("SELECT \"ABSENCE_VALUE\" FROM \"ABSENCE_LOG\" WHERE \"FROM_DATE\" = '2030-03-04' AND \"RESOURCE_ID\" = " + anna));
		assertEquals(6.0, queryValue("SELECT \"ASSIGNMENT_VALUE\" FROM \"ASSIGNMENT_LOG\" WHERE \"FROM_DATE\" = '2030-03-04' AND \"TO_DATE\" = '2030-03-10'"
				+ " AND \"RESOURCE_ID\" = " + anna + " AND \"PROJECT_MAPPING_ID\" = " + apollo));
	}

	@Test
	public void myLogsExportEveryRowAsAWorkbook() throws Exception {
		// Counts capacity-log temp files before the export so the check after it can show the
		// export leaves none behind.
		int files = tempFiles();
		Sheet capacity = workbook("log/myCapacityLog");
		// the workbook's temp file goes once it is sent
		assertEquals(files, tempFiles());
		assertEquals("ID", capacity.getRow(0).getCell(0).getStringCellValue());
		assertEquals("Value (h)", capacity.getRow(0).getCell(6).getStringCellValue());
		// getLastRowNum is zero-based with the header in row 0, so 3 means three data rows and 1
		// means one.
		assertEquals(3, capacity.getLastRowNum());
		assertEquals(1, workbook("log/myAbsenceLog").getLastRowNum());
		Sheet assignments = workbook("log/myAssignmentLog");
		assertEquals(1, assignments.getLastRowNum());
		// Column 1 holds the author's user key and column 3 the project key.
		assertEquals("JIRAUSER10100", assignments.getRow(1).getCell(1).getStringCellValue());
		// the project mapping that changePlanValue made names its project
		assertEquals("APOLLO", assignments.getRow(1).getCell(3).getStringCellValue());
	}

	@Test
	public void exportsKeepTheRowsThatMatchAuthorIdsAndDate() throws Exception {
		// Segments are author, resource id and date in milliseconds; as the counts show, -1 and 0
		// both leave a criterion open, 3 being all capacity rows. A date an hour back keeps every
		// row written in setup, an hour ahead keeps none.
		assertEquals(3, workbook("log/capacityLog/-1/0/0").getLastRowNum());
		assertEquals(1, workbook("log/capacityLog/JIRAUSER10101/-1/-1").getLastRowNum());
		assertEquals(2, workbook("log/capacityLog/-1/" + anna + "/0").getLastRowNum());
		assertEquals(3, workbook("log/capacityLog/-1/-1/" + (System.currentTimeMillis() - 3600000L)).getLastRowNum());
		assertEquals(0, workbook("log/absenceLog/-1/-1/" + (System.currentTimeMillis() + 3600000L)).getLastRowNum());
		// Assignment exports take author, project mapping id, resource id and date; bob wrote no
		// assignment, so his author filter leaves only the header.
		assertEquals(1, workbook("log/assignmentLog/JIRAUSER10100/" + apollo + "/" + anna + "/0").getLastRowNum());
		assertEquals(0, workbook("log/assignmentLog/JIRAUSER10101/-1/-1/-1").getLastRowNum());
	}

	@Test
	public void pickersListTheDistinctValuesOfTheLogs() throws Exception {
		// Two capacity authors and two resources, anna and bob, but one absence resource and one
		// assignment author, since only anna made those changes.
		assertEquals(2, post("log/capacityAuthorList", "anna", json()).get("authorList").size());
		JsonNode resources = post("log/capacityResourceList", "anna", json()).get("resourceList");
		assertEquals(2, resources.size());
		assertEquals(1, post("log/absenceResourceList", "anna", json()).get("resourceList").size());
		// Resource labels are user keys; project options carry the mapping id as value and the
		// project key as label.
		assertEquals("JIRAUSER10100", post("log/assignmentResourceList", "anna", json()).get("resourceList").get(0).get("label").asText());
		JsonNode projects = post("log/assignmentProjectList", "anna", json()).get("projectList");
		assertEquals(apollo.toString(), projects.get(0).get("value").asText());
		assertEquals("APOLLO", projects.get(0).get("label").asText());
		assertEquals(1, post("log/absenceAuthorList", "anna", json()).get("authorList").size());
		assertEquals(1, post("log/assignmentAuthorList", "anna", json()).get("authorList").size());
	}

	private static int tempFiles() {
		// Names in java.io.tmpdir that start with capacity-log; only the count matters, compared
		// before and after an export.
		return new File(System.getProperty("java.io.tmpdir")).list((dir, name) -> name.startsWith("capacity-log")).length;
	}

	private static Sheet workbook(String path) throws Exception {
		// A raw connection is needed because get and post return JSON, while the export answers
		// with a workbook.
		HttpURLConnection c = (HttpURLConnection) new URL(host().getBaseUrl() + path).openConnection();
		// Basic authentication as anna; the response must be 200 with the spreadsheet content type
		// before the body is parsed.
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("anna:x".getBytes(StandardCharsets.UTF_8)));
		assertEquals(200, c.getResponseCode());
		assertEquals("application/vnd.ms-excel", c.getContentType());
		// Only the first sheet is returned; the stream and the workbook are closed on leaving the
		// block.
		try (InputStream in = c.getInputStream(); XSSFWorkbook workbook = new XSSFWorkbook(in)) {
			return workbook.getSheetAt(0);
		}
	}
}
