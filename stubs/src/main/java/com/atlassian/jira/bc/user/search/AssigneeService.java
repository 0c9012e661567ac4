/* Stand-in for Jira's API (stubs/): only the members the plugin calls. */
package com.atlassian.jira.bc.user.search;

import java.util.Collection;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

public interface AssigneeService
{
    Collection<ApplicationUser> findAssignableUsers(String query, Project project);
}
