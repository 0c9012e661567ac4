/* Stand-in for Jira's API (stubs/): only the members the plugin calls. */
package com.atlassian.jira.ofbiz;

import java.sql.Connection;
import java.sql.SQLException;

import org.ofbiz.core.entity.config.DatasourceInfo;

import jira.standin.Database;

public class DefaultOfBizConnectionFactory
{
    public DatasourceInfo getDatasourceInfo()
    {
        return new DatasourceInfo(Database.SCHEMA);
    }

    public Connection getConnection() throws SQLException
    {
        return Database.connect();
    }
}
