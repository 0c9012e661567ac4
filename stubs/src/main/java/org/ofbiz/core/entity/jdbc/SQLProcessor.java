/* Stand-in for Jira's API (stubs/): only the members the plugin calls. */
package org.ofbiz.core.entity.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import jira.standin.Database;

public class SQLProcessor
{
    private Connection connection;
    private PreparedStatement statement;
    private ResultSet resultSet;

    public SQLProcessor(String helperName)
    {
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException
    {
        connection = Database.connect();
        statement = connection.prepareStatement(sql);
        return statement;
    }

    public ResultSet executeQuery() throws SQLException
    {
        resultSet = statement.executeQuery();
        return resultSet;
    }

    public ResultSet getResultSet()
    {
        return resultSet;
    }

    public void close() throws SQLException
    {
        // Only the connection closes here; OfBiz's close() also closes result set and statement.
        if (connection != null)
        {
            connection.close();
        }
    }
}
