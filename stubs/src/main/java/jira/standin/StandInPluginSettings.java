/* Stand-in Jira (stubs/): SAL's global plugin settings, kept in the table pluginsettings of
   Jira's database so that they survive a restart. Writing null removes the key. */
package jira.standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

public class StandInPluginSettings implements PluginSettingsFactory, PluginSettings
{
    public StandInPluginSettings()
    {
        update("CREATE TABLE IF NOT EXISTS pluginsettings (setting_key VARCHAR(255) PRIMARY KEY, setting_value TEXT)");
    }

    public PluginSettings createGlobalSettings()
    {
        return this;
    }

    public synchronized Object get(String key)
    {
        try (Connection c = Database.connect();
             PreparedStatement ps = c.prepareStatement("SELECT setting_value FROM pluginsettings WHERE setting_key = ?"))
        {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery())
            {
                return rs.next() ? rs.getString(1) : null;
            }
        }
        catch (SQLException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public synchronized Object put(String key, Object value)
    {
        if (key.length() > 255)
        {
            throw new IllegalArgumentException("plugin setting keys are at most 255 characters: " + key);
        }
        Object old = remove(key);
        if (value != null)
        {
            // Any value is stored as its toString() and read back as a String, while SAL's
            // settings keep String, List and Map values and reject other types.
            update("INSERT INTO pluginsettings (setting_key, setting_value) VALUES (?, ?)", key, value.toString());
        }
        return old;
    }

    public synchronized Object remove(String key)
    {
        Object old = get(key);
        update("DELETE FROM pluginsettings WHERE setting_key = ?", key);
        return old;
    }

    private static void update(String sql, String... params)
    {
        try (Connection c = Database.connect(); PreparedStatement ps = c.prepareStatement(sql))
        {
            for (int i = 0; i < params.length; i++)
            {
                ps.setString(i + 1, params[i]);
            }
            ps.executeUpdate();
        }
        catch (SQLException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
