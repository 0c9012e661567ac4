/* Stand-in for Jira's API (stubs/): only the members the plugin calls. */
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory
{
    PluginSettings createGlobalSettings();
}
