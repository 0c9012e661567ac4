/* Stand-in Jira (stubs/): Jira's database, a PostgreSQL cluster whose address is kept in
   <jira home>/database.properties (db.uri, db.username, db.password). */
package jira.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public final class Database
{
    public static final String SCHEMA = "public";

    private Database()
    {
    }

    public static String home()
    {
        return System.getProperty("jira.home", "target/jira-home");
    }

    public static Properties properties()
    {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(new File(home(), "database.properties").toPath()))
        {
            properties.load(in);
        }
        catch (IOException e)
        {
            throw new IllegalStateException("no database.properties in " + home() + ": run stubs/postgres.sh first", e);
        }
        return properties;
    }

    public static Connection connect() throws SQLException
    {
        Properties p = properties();
        // Each call opens a new, unpooled connection through DriverManager, whereas Jira's
        // connection factory draws connections from its pool.
        return DriverManager.getConnection(p.getProperty("db.uri"), p.getProperty("db.username"), p.getProperty("db.password"));
    }
}
