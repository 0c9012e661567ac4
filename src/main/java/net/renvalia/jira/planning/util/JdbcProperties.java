package net.renvalia.jira.planning.util;

/**
 * Address of Jira's database as read from database.properties.
 */
public class JdbcProperties {

	public final String url;
	public final String username;
	public final String password;

	public JdbcProperties(String url, String username, String password) {
		this.url = url;
		this.username = username;
		this.password = password;
	}
}
