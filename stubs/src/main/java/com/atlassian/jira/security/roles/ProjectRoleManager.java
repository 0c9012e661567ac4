/* Stand-in for Jira's API (stubs/): only the members the plugin calls. */
package com.atlassian.jira.security.roles;

public interface ProjectRoleManager
{
}
