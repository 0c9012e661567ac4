/* Stand-in for Jira's API (stubs/): only the members the plugin calls. */
package com.atlassian.jira.user.util;

import java.util.Optional;

import com.atlassian.jira.user.ApplicationUser;

public interface UserManager
{
    Optional<ApplicationUser> getUserById(Long id);

    ApplicationUser getUserByKey(String key);

    ApplicationUser getUserByName(String name);
}
