package net.renvalia.jira.planning;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jira.standin.Database;
import jira.standin.JiraStandIn;

/**
 * Test helper: the plugin installed in the stand-in Jira, as the README's start command runs it,
 * on a fresh database, once per test run; and HTTP calls to its REST resources.
 */
public final class PluginHost {

	private static JiraStandIn host;

	private PluginHost() {
	}

	public static synchronized JiraStandIn host() throws Exception {
		if (host == null) {
			String home = "target/jira-home-test";
			Process postgres = new ProcessBuilder("bash", "stubs/postgres.sh", home, "15433", "jira_test", "fresh").inheritIO().start();
			if (postgres.waitFor() != 0) {
				throw new IllegalStateException("stubs/postgres.sh failed");
			}
			System.setProperty("jira.home", home);
			host = JiraStandIn.start(PluginHost.class.getClassLoader(), 0);
		}
		return host;
	}

	public static final class Reply {
		public final int status;
		public final String body;

		Reply(int status, String body) {
			this.status = status;
			this.body = body;
		}

		public JsonNode json() throws IOException {
			return new ObjectMapper().readTree(body);
		}
	}

	/** A JSON object of the given keys and values. */
	public static ObjectNode json(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return new ObjectMapper().valueToTree(map);
	}

	/** Calls a REST resource as the named user (null: anonymous), with a JSON body when one is given. */
	public static Reply call(String method, String path, String user, Object json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(host().getBaseUrl() + path).openConnection();
		c.setRequestMethod(method);
		if (user != null) {
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":x").getBytes(StandardCharsets.UTF_8)));
		}
		if (json != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = c.getOutputStream()) {
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = c.getResponseCode();
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			in.close();
		}
		return new Reply(status, new String(body.toByteArray(), StandardCharsets.UTF_8));
	}

	public static JsonNode get(String path, String user) throws Exception {
		return ok(call("GET", path, user, null)).json();
	}

	public static JsonNode post(String path, String user, Object json) throws Exception {
		return ok(call("POST", path, user, json)).json();
	}

	private static Reply ok(Reply reply) {
		if (reply.status >= 300) {
			throw new AssertionError("HTTP " + reply.status + ": " + reply.body);
		}
		return reply;
	}

	/** The first column of the first row of a query on Jira's database. */
	public static Object queryValue(String sql) throws Exception {
		host();
		try (Connection c = Database.connect(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	/** Runs SQL on Jira's database. */
	public static void execute(String sql) throws Exception {
		host();
		try (Connection c = Database.connect(); Statement s = c.createStatement()) {
			s.execute(sql);
		}
	}
}
