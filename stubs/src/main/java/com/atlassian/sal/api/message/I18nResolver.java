/* Stand-in for Jira's API (stubs/): only the members the plugin calls. */
package com.atlassian.sal.api.message;

public interface I18nResolver
{
    String getText(String key);
}
