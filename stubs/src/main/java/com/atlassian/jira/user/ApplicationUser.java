/* Stand-in for Jira's API (stubs/): only the members the plugin calls. */
package com.atlassian.jira.user;

public interface ApplicationUser
{
    String getKey();

    Long getId();

    String getName();

    String getDisplayName();

    boolean isActive();
}
