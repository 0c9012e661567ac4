/*
 * Computes how many hours were logged in Jira worklogs during one calendar week, filtered by a
 * planning resource, a project mapping, or both. Each public method first turns the year and week
 * number into a Monday and derives start and end bounds through CalendarUtil. It then resolves the
 * worklog and issue table names, with an optional schema prefix, and builds a matching SQL string.
 * getWorklogSum binds the two dates and any author key positionally, runs the query on a fresh
 * JDBC connection and converts the summed time to hours.
 */
package net.renvalia.jira.planning.controller.impl;

import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
import com.atlassian.jira.project.ProjectManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Locale;

import net.renvalia.jira.planning.controller.IProjectMappingController;
import net.renvalia.jira.planning.controller.IResourceController;
import net.renvalia.jira.planning.controller.IWorkLogController;
import net.renvalia.jira.planning.util.CalendarUtil;

/**
 * Implements the interface's three weekly totals. Each call builds its own calendar, SQL text and
 * connection, so nothing per call is kept on the instance.
 */
public class WorkLogController implements IWorkLogController {

    private ProjectManager              projectManager;
    /**
     * Looks up a resource by its numeric id; that resource's getResourceId() string is what gets
     * matched against worklog.author.
     */
    private IResourceController          resourceController;
    /**
     * Maps a planning project-mapping id to the Jira project id that is embedded in the project
     * queries.
     */
    private IProjectMappingController    projectMappingController;

    public WorkLogController(IResourceController resourceController,
                             IProjectMappingController projectMappingController,
                             ProjectManager projectManager) {
        this.resourceController = resourceController;
        this.projectMappingController = projectMappingController;
        this.projectManager = projectManager;
    }

    @Override
    public Double getLoggedTimeForResourceInWeek(final Locale locale, int resourceId, int year, int weekOfYear) {
        // The caller's locale decides the first day of the week and the minimal days in the first
        // week used when the year and week number are resolved into a date.
        Calendar cal = Calendar.getInstance(locale);
        // clear() drops the current time of day and date fields, so only year, week of year and
        // the week's Monday place the calendar.
        cal.clear();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.WEEK_OF_YEAR, weekOfYear);
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        // The week bounds are taken with German week rules, not the caller's locale, so they are
        // the same for every caller; cal supplies the Monday set above.
        Calendar start = CalendarUtil.getStartDayCalendarForWeek(Locale.GERMAN, cal);
        Calendar end = CalendarUtil.getEndDayCalendarForWeek(Locale.GERMAN, cal);
        // Moving the end one day later widens the exclusive upper bound (startdate < ?), so
        // worklogs on the day returned as the week's end are still counted.
        end.add(Calendar.DAY_OF_YEAR, 1);
        String resourceKey = resourceController.getResourceById(resourceId).getResourceId();
        String schemaName = new DefaultOfBizConnectionFactory().getDatasourceInfo().getSchemaName();
        String worklogTablename = "";
        String issueTablename = "";
        // A null or empty schema name means unqualified tables; otherwise both tables get the
        // prefix, e.g. schema "jira" gives jira.worklog and jira.jiraissue.
        if (schemaName != null && !"".equals(schemaName)) {
            worklogTablename = schemaName + ".worklog";
            issueTablename = schemaName + ".jiraissue";
        } else {
            worklogTablename = "worklog";
            issueTablename = "jiraissue";
        }
        String query = createWorklogsQueryForResource(worklogTablename, issueTablename);
        // The resource query has three placeholders, so the single resource key passed here fills
        // the third one.
        return getWorklogSum(start, end, query, resourceKey);
    }

    @Override
    public Double getLoggedTimeForProjectInWeek(final Locale locale, int projectMappingId, int year, int weekOfYear) {
        // Same week calculation as the resource variant: Monday of the given week, German week
        // bounds, and the end pushed one day later.
        Calendar cal = Calendar.getInstance(locale);
        cal.clear();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.WEEK_OF_YEAR, weekOfYear);
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        Calendar start = CalendarUtil.getStartDayCalendarForWeek(Locale.GERMAN, cal);
        Calendar end = CalendarUtil.getEndDayCalendarForWeek(Locale.GERMAN, cal);
        end.add(Calendar.DAY_OF_YEAR, 1);
        // The Jira project id is written into the SQL text rather than bound as a parameter; a
        // null id is appended as the literal text null.
        Long jiraProjectId = projectMappingController.getProjectMappingById(projectMappingId).getMappedProjectId();
        String schemaName = new DefaultOfBizConnectionFactory().getDatasourceInfo().getSchemaName();
        String worklogTablename = "";
        String issueTablename = "";
        if (schemaName != null && !"".equals(schemaName)) {
            worklogTablename = schemaName + ".worklog";
            issueTablename = schemaName + ".jiraissue";
        } else {
            worklogTablename = "worklog";
            issueTablename = "jiraissue";
        }
        String query = createWorklogsQueryForProject(jiraProjectId, worklogTablename, issueTablename);
        // No author argument is passed, because the project query only has the two date
        // placeholders.
        return getWorklogSum(start, end, query);
    }

    @Override
    public Double getLoggedTimeForResourceAndProjectInWeek(final Locale locale,
                                                           int projectMappingId,
                                                           int resourceId,
                                                           int year,
                                                           int weekOfYear) {
        Calendar cal = Calendar.getInstance(locale);
        cal.clear();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.WEEK_OF_YEAR, weekOfYear);
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        Calendar start = CalendarUtil.getStartDayCalendarForWeek(Locale.GERMAN, cal);
        Calendar end = CalendarUtil.getEndDayCalendarForWeek(Locale.GERMAN, cal);
        end.add(Calendar.DAY_OF_YEAR, 1);
        // Both the project id for the SQL text and the author key for the third placeholder are
        // resolved before the query is built.
        Long jiraProjectId = projectMappingController.getProjectMappingById(projectMappingId).getMappedProjectId();
        String resourceKey = resourceController.getResourceById(resourceId).getResourceId();
        String schemaName = new DefaultOfBizConnectionFactory().getDatasourceInfo().getSchemaName();
        String worklogTablename = "";
        String issueTablename = "";
        if (schemaName != null && !"".equals(schemaName)) {
            worklogTablename = schemaName + ".worklog";
            issueTablename = schemaName + ".jiraissue";
        } else {
            worklogTablename = "worklog";
            issueTablename = "jiraissue";
        }
        String query = createWorklogsQueryForProjectAndResource(jiraProjectId, worklogTablename, issueTablename);
        return getWorklogSum(start, end, query, resourceKey);
    }

    /**
     * Joins worklogs to their issues and bounds startdate with placeholders 1 and 2. It matches
     * the author with placeholder 3 and embeds the project id as a literal: project 10000 without
     * a schema ends in "AND jiraissue.project IN (10000)".
     */
    private String createWorklogsQueryForProjectAndResource(Long jiraProjectId,
                                                            String worklogTablename,
                                                            String issueTablename) {
        return new StringBuilder().append("SELECT SUM( worklog.timeworked ) AS timeworked FROM ")
                                  .append(worklogTablename)
                                  .append(", ")
                                  .append(issueTablename)
                                  .append(" WHERE worklog.issueid = jiraissue.id")
                                  .append(" AND worklog.startdate >= ? AND worklog.startdate < ?")
                                  .append(" AND worklog.author IN (?)")
                                  .append(" AND jiraissue.project IN (")
                                  .append(jiraProjectId)
                                  .append(")")
                                  .toString();
    }

    /**
     * Uses the same join and date placeholders but has no author filter, so it must be run with no
     * author parameters.
     */
    private String createWorklogsQueryForProject(Long jiraProjectId, String worklogTablename, String issueTablename) {
        return new StringBuilder().append("SELECT SUM( worklog.timeworked ) AS timeworked FROM ")
                                  .append(worklogTablename)
                                  .append(", ")
                                  .append(issueTablename)
                                  .append(" WHERE worklog.issueid = jiraissue.id")
                                  .append(" AND worklog.startdate >= ? AND worklog.startdate < ?")
                                  .append(" AND jiraissue.project IN (")
                                  .append(jiraProjectId)
                                  .append(")")
                                  .toString();
    }

    /**
     * Filters by date and author only, across all projects; the issue table is joined although
     * none of its columns is filtered.
     */
    private String createWorklogsQueryForResource(String worklogTablename, String issueTablename) {
        return new StringBuilder().append("SELECT SUM( worklog.timeworked ) AS timeworked FROM ")
                                  .append(worklogTablename)
                                  .append(", ")
                                  .append(issueTablename)
                                  .append(" WHERE worklog.issueid = jiraissue.id")
                                  .append(" AND worklog.startdate >= ? AND worklog.startdate < ?")
                                  .append(" AND worklog.author IN (?)")
                                  .toString();
    }

    /**
     * Binds the two dates as placeholders 1 and 2 and any author values from 3 on, then reads the
     * single SUM row. The number of author values must match the query's placeholders, or JDBC
     * throws an SQLException that ends in 0.0.
     */
    private Double getWorklogSum(Calendar startDate, Calendar endDate, String query, String... authorParams) {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Stays 0.0 when the cursor has no current row after next().
        Double retval = 0.0D;
        try {
            conn = new DefaultOfBizConnectionFactory().getConnection();
            ps = conn.prepareStatement(query);
            ps.setTimestamp(1, new Timestamp(startDate.getTimeInMillis()));
            ps.setTimestamp(2, new Timestamp(endDate.getTimeInMillis()));
            // author parameters follow the two date bounds
            for (int i = 0; i < authorParams.length; i++) {
                ps.setString(3 + i, authorParams[i]);
            }
            rs = ps.executeQuery();
            rs.next();
            // getRow() is 0 when there is no current row. getDouble also returns 0 for a SQL NULL,
            // which SUM gives when no worklogs match, so both cases yield 0.0.
            int row = rs.getRow();
            if (row != 0) {
                retval = rs.getDouble("timeworked");
            }
            // Converts summed seconds to hours: 27000 gives 7.5. The finally block still runs and
            // closes everything after this return.
            return retval / 3600;
        } catch (DataAccessException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // Resources are closed in the reverse order of opening. Each close swallows its own
            // SQLException, so one failure does not stop the next close.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                }
            }
        }
        // Reached only after one of the caught exceptions.
        return 0.0D;
    }

}
