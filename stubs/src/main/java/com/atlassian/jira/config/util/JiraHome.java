/* Stand-in for Jira's API (stubs/): only the members the plugin calls. */
package com.atlassian.jira.config.util;

public interface JiraHome
{
    String getHomePath();
}
