/* Stand-in Jira (stubs/): Jira's users, groups, projects and assignable users, read from the
   tables that seed.sql makes, and the services of Jira and SAL that hand them to the plugin. */
package jira.standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.bc.projectroles.ProjectRoleService;
import com.atlassian.jira.bc.user.search.AssigneeService;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;

public class JiraData implements com.atlassian.jira.user.util.UserManager, com.atlassian.sal.api.user.UserManager,
        UserUtil, ProjectManager, ProjectService, AssigneeService, LocaleManager, JiraAuthenticationContext, JiraHome,
        TransactionTemplate, ProjectRoleService, ProjectRoleManager, DateTimeFormatter
{
    private static final String USER_COLUMNS = "SELECT u.id, u.user_key, u.user_name, u.display_name, u.active, u.locale, u.sys_admin FROM app_user u ";

    private final ThreadLocal<ApplicationUser> loggedInUser = new ThreadLocal<ApplicationUser>();

    static final class User implements ApplicationUser
    {
        final Long id;
        final String key;
        final String name;
        final String displayName;
        final boolean active;
        final Locale locale;
        final boolean sysAdmin;

        User(ResultSet rs) throws SQLException
        {
            id = rs.getLong(1);
            key = rs.getString(2);
            name = rs.getString(3);
            displayName = rs.getString(4);
            active = rs.getBoolean(5);
            locale = rs.getString(6) == null ? Locale.getDefault() : Locale.forLanguageTag(rs.getString(6).replace('_', '-'));
            sysAdmin = rs.getBoolean(7);
        }

        public String getKey()
        {
            return key;
        }

        public Long getId()
        {
            return id;
        }

        public String getName()
        {
            return name;
        }

        public String getDisplayName()
        {
            return displayName;
        }

        public boolean isActive()
        {
            return active;
        }
    }

    static final class JiraProject implements Project
    {
        final Long id;
        final String key;
        final String name;

        JiraProject(ResultSet rs) throws SQLException
        {
            id = rs.getLong(1);
            key = rs.getString(2);
            name = rs.getString(3);
        }

        public Long getId()
        {
            return id;
        }

        public String getKey()
        {
            return key;
        }

        public String getName()
        {
            return name;
        }
    }

    private interface Row<T>
    {
        T read(ResultSet rs) throws SQLException;
    }

    private static <T> List<T> query(String sql, Row<T> row, Object... params)
    {
        try (Connection c = Database.connect(); PreparedStatement ps = c.prepareStatement(sql))
        {
            for (int i = 0; i < params.length; i++)
            {
                ps.setObject(i + 1, params[i]);
            }
            List<T> result = new ArrayList<T>();
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    result.add(row.read(rs));
                }
            }
            return result;
        }
        catch (SQLException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static <T> T first(List<T> list)
    {
        return list.isEmpty() ? null : list.get(0);
    }

    private static List<ApplicationUser> users(String where, Object... params)
    {
        return query(USER_COLUMNS + where + " ORDER BY u.id", rs -> (ApplicationUser) new User(rs), params);
    }

    private static List<Project> projects(String where, Object... params)
    {
        return query("SELECT p.id, p.pkey, p.pname FROM project p " + where + " ORDER BY p.id", rs -> (Project) new JiraProject(rs), params);
    }

    /** Signs a user in for the current request thread (null signs out). */
    void setLoggedInUser(ApplicationUser user)
    {
        loggedInUser.set(user);
    }

    public ApplicationUser getLoggedInUser()
    {
        return loggedInUser.get();
    }

    public Optional<ApplicationUser> getUserById(Long id)
    {
        return Optional.ofNullable(first(users("WHERE u.id = ?", id)));
    }

    public ApplicationUser getUserByKey(String key)
    {
        return first(users("WHERE u.user_key = ?", key));
    }

    public ApplicationUser getUserByName(String name)
    {
        return first(users("WHERE u.user_name = ?", name));
    }

    public UserKey getRemoteUserKey(HttpServletRequest request)
    {
        ApplicationUser user = request.getRemoteUser() == null ? null : getUserByName(request.getRemoteUser());
        return user == null ? null : new UserKey(user.getKey());
    }

    public boolean isSystemAdmin(UserKey userKey)
    {
        // System administration is a flag on the user's row here. Jira derives it from the global
        // system-administrator permission.
        User user = (User) getUserByKey(userKey.getStringValue());
        return user != null && user.sysAdmin;
    }

    public Collection<ApplicationUser> getAllUsersInGroupNames(Collection<String> groupNames)
    {
        return users("WHERE u.user_name IN (SELECT m.user_name FROM membership m WHERE m.group_name = ANY (?))",
                (Object) groupNames.toArray(new String[0]));
    }

    public Project getProjectObj(Long id)
    {
        return first(projects("WHERE p.id = ?", id));
    }

    public Project getProjectObjByKey(String key)
    {
        return first(projects("WHERE p.pkey = ?", key));
    }

    public ServiceOutcome<List<Project>> getAllProjects(ApplicationUser user)
    {
        List<Project> all = projects("");
        // The user argument is ignored and every project is returned. Jira's service returns only
        // the projects that user may browse.
        return () -> all;
    }

    public Collection<ApplicationUser> findAssignableUsers(String query, Project project)
    {
        // The query text is ignored, and every user listed as assignable for the project is
        // returned. Jira narrows the result to users matching the query.
        return users("WHERE u.user_name IN (SELECT a.user_name FROM project_assignable a WHERE a.project_id = ?)", project.getId());
    }

    public Locale getLocaleFor(ApplicationUser user)
    {
        // A null user, or a row whose locale column is empty, gets the JVM's default locale, where
        // Jira falls back to its own configured default language.
        return user == null ? Locale.getDefault() : ((User) user).locale;
    }

    public String getHomePath()
    {
        return Database.home();
    }

    public <T> T execute(TransactionCallback<T> action)
    {
        // The callback runs directly with no transaction around it, so nothing is rolled back when
        // it throws, unlike SAL's template.
        return action.doInTransaction();
    }
}
