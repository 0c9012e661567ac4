/* Stand-in for Jira's API (stubs/): only the members the plugin calls. */
package com.atlassian.activeobjects.external;

public interface ActiveObjectsUpgradeTask
{
    ModelVersion getModelVersion();

    void upgrade(ModelVersion currentVersion, ActiveObjects ao);
}
