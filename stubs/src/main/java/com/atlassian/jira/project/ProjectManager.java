/* Stand-in for Jira's API (stubs/): only the members the plugin calls. */
package com.atlassian.jira.project;

public interface ProjectManager
{
    Project getProjectObj(Long id);

    Project getProjectObjByKey(String key);
}
