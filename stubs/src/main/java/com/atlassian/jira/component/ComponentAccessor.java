/* Stand-in for Jira's API (stubs/): only the members the plugin calls. */
package com.atlassian.jira.component;

import jira.standin.JiraStandIn;

public final class ComponentAccessor
{
    private ComponentAccessor()
    {
    }

    public static <T> T getComponentOfType(Class<T> type)
    {
        return JiraStandIn.component(type);
    }
}
