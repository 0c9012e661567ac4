/* Stand-in for Jira's API (stubs/): only the members the plugin calls. */
package com.atlassian.jira.bc.project;

import java.util.List;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

public interface ProjectService
{
    ServiceOutcome<List<Project>> getAllProjects(ApplicationUser user);
}
