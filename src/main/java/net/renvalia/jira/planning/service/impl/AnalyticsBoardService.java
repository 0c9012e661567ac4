/*
 * Exposes three POST endpoints under /analytics. Each takes an AnalyticsWeek JSON body, fills in
 * planned time, logged time, their difference, display colors and the number format for one
 * calendar week, and returns the same object as JSON. The endpoints differ only in scope: one
 * resource in one project, one resource across projects, or one project across resources. The
 * logged-in user's locale decides how the year and week number map to dates, and it is passed to
 * both controllers. Colors and format come from the config resource service.
 */
package net.renvalia.jira.planning.service.impl;

import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Calendar;
import java.util.Locale;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.renvalia.jira.planning.controller.IAbsenceController;
import net.renvalia.jira.planning.controller.IPlanController;
import net.renvalia.jira.planning.controller.IWorkLogController;
import net.renvalia.jira.planning.model.AnalyticsWeek;
import net.renvalia.jira.planning.service.IConfigResourceService;

import static com.google.common.base.Preconditions.checkNotNull;

@Path("/analytics")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class AnalyticsBoardService
{
    private final JiraAuthenticationContext authContext;
    private final IPlanController planController;
    private final LocaleManager defaultLocaleManager;
    private final IWorkLogController workLogController;
    private final IConfigResourceService configResourceService;
    private final IAbsenceController absenceController;


    // Each dependency goes through Guava's checkNotNull, so a missing one throws
    // NullPointerException when the service is built rather than on the first request.
    public AnalyticsBoardService(final JiraAuthenticationContext authContext, final LocaleManager defaultLocaleManager,
                                 final IPlanController planController, final IWorkLogController workLogController, final IConfigResourceService configResourceService,
                                 final IAbsenceController absenceController)
    {
        this.authContext = checkNotNull(authContext);
        this.defaultLocaleManager = checkNotNull(defaultLocaleManager);
        this.planController = checkNotNull(planController);
        this.workLogController = checkNotNull(workLogController);
        this.configResourceService = checkNotNull(configResourceService);
        this.absenceController = checkNotNull(absenceController);
    }

    @POST
    @Path("weekData")
    public Response getWeekData(AnalyticsWeek week)
    {
        // The format is stored on the returned object so the client can render the numbers the
        // same way the configuration says.
        week.setFormat(this.configResourceService.getAnalyticsNumberFormat());
        int resourceId = week.getResourceId();
        int projectId = week.getProjectId();
        int weekOfYear = week.getWeekOfYear();
        int year = week.getYear();

        ApplicationUser user = authContext.getLoggedInUser();
        // The same locale goes to the calendar below and to both controllers, so planned and
        // logged values are taken over the same week boundaries.
        Locale locale = this.defaultLocaleManager.getLocaleFor(user);
        Calendar calendarWeek = Calendar.getInstance(locale);
        // clear() wipes the current date and time that getInstance fills in, so the calendar
        // depends only on YEAR and WEEK_OF_YEAR. Without it, the day-of-week and time fields would
        // carry over from "now". Week numbering follows the locale's first day of week and minimal
        // days in the first week, so week 1 of a year can start on different dates for different
        // locales.
        calendarWeek.clear();
        calendarWeek.set(Calendar.YEAR, year);
        calendarWeek.set(Calendar.WEEK_OF_YEAR, weekOfYear);
        // The plan side takes the prepared Calendar, while the work log side below takes year and
        // week number as plain ints.
        Double planned = this.planController.getPlanValueForUserAndProjectAndCalendarWeek(locale, projectId, resourceId, calendarWeek);
        Double logged = this.workLogController.getLoggedTimeForResourceAndProjectInWeek(locale, projectId, resourceId, year, weekOfYear);
        // Positive means more time was logged than planned. For example, planned 40.0 and logged
        // 35.0 gives -5.0.
        Double difference = logged - planned;

        // Both colors are derived from the planned and logged pair, not from the difference.
        String background = this.configResourceService.calculateAnalyticsBackgroundColor(planned, logged);
        String fontColor = this.configResourceService.calculateAnalyticsFontColor(planned, logged);
        week.setFontColor(fontColor);
        week.setPlanned(planned);
        week.setLogged(logged);
        week.setDifference(difference);
        week.setBackground(background);
        // The request object itself is returned with status 200, now carrying the computed fields.
        return Response.ok(week).build();
    }

    @POST
    @Path("weekResourceData")
    public Response getWeekResourceData(AnalyticsWeek week)
    {
        // Any projectId in the request is not read here, so the totals cover this resource across
        // all projects.
        week.setFormat(this.configResourceService.getAnalyticsNumberFormat());
        int resourceId = week.getResourceId();
        int weekOfYear = week.getWeekOfYear();
        int year = week.getYear();

        ApplicationUser user = authContext.getLoggedInUser();
        Locale locale = this.defaultLocaleManager.getLocaleFor(user);

        Calendar calendarWeek = Calendar.getInstance(locale);
        calendarWeek.clear();
        calendarWeek.set(Calendar.YEAR, year);
        calendarWeek.set(Calendar.WEEK_OF_YEAR, weekOfYear);
        Double planned = this.planController.getPlanValueForResourceAndCalendarWeek(locale, resourceId, calendarWeek);
        Double logged = this.workLogController.getLoggedTimeForResourceInWeek(locale, resourceId, year, weekOfYear);
        Double difference = logged - planned;

        String background = this.configResourceService.calculateAnalyticsBackgroundColor(planned, logged);
        String fontColor = this.configResourceService.calculateAnalyticsFontColor(planned, logged);
        week.setFontColor(fontColor);
        week.setPlanned(planned);
        week.setLogged(logged);
        week.setDifference(difference);
        week.setBackground(background);
        return Response.ok(week).build();
    }

    @POST
    @Path("weekProjectData")
    public Response getWeekProjectData(AnalyticsWeek week)
    {
        // Any resourceId in the request is not read here, so the totals cover every resource in
        // this project.
        week.setFormat(this.configResourceService.getAnalyticsNumberFormat());
        int projectId = week.getProjectId();
        int weekOfYear = week.getWeekOfYear();
        int year = week.getYear();

        ApplicationUser user = authContext.getLoggedInUser();
        Locale locale = this.defaultLocaleManager.getLocaleFor(user);

        Calendar calendarWeek = Calendar.getInstance(locale);
        calendarWeek.clear();
        calendarWeek.set(Calendar.YEAR, year);
        calendarWeek.set(Calendar.WEEK_OF_YEAR, weekOfYear);
        Double planned = this.planController.getPlanValueForProjectAndCalendarWeek(locale, projectId, calendarWeek);
        Double logged = this.workLogController.getLoggedTimeForProjectInWeek(locale, projectId, year, weekOfYear);
        Double difference = logged - planned;

        String background = this.configResourceService.calculateAnalyticsBackgroundColor(planned, logged);
        String fontColor = this.configResourceService.calculateAnalyticsFontColor(planned, logged);
        week.setFontColor(fontColor);
        week.setPlanned(planned);
        week.setLogged(logged);
        week.setDifference(difference);
        week.setBackground(background);
        return Response.ok(week).build();
    }

}
