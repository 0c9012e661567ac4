/* Stand-in for Jira's API (stubs/): only the members the plugin calls. */
package com.atlassian.jira.user.util;

import java.util.Collection;

import com.atlassian.jira.user.ApplicationUser;

public interface UserUtil
{
    @Deprecated
    Collection<ApplicationUser> getAllUsersInGroupNames(Collection<String> groupNames);
}
