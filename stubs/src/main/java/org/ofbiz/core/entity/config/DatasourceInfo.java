/* Stand-in for Jira's API (stubs/): only the members the plugin calls. */
package org.ofbiz.core.entity.config;

public class DatasourceInfo
{
    private final String schemaName;

    public DatasourceInfo(String schemaName)
    {
        this.schemaName = schemaName;
    }

    public String getSchemaName()
    {
        return schemaName;
    }
}
