/* Stand-in for Jira's API (stubs/): only the members the plugin calls. */
package com.atlassian.jira.config;

import java.util.Locale;

import com.atlassian.jira.user.ApplicationUser;

public interface LocaleManager
{
    Locale getLocaleFor(ApplicationUser user);
}
