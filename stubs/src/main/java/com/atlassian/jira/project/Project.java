/* Stand-in for Jira's API (stubs/): only the members the plugin calls. */
package com.atlassian.jira.project;

public interface Project
{
    Long getId();

    String getKey();

    String getName();
}
