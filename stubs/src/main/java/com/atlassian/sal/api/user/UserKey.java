/* Stand-in for Jira's API (stubs/): only the members the plugin calls. */
package com.atlassian.sal.api.user;

public final class UserKey
{
    private final String userKey;

    public UserKey(String userKey)
    {
        this.userKey = userKey;
    }

    public String getStringValue()
    {
        return userKey;
    }
}
