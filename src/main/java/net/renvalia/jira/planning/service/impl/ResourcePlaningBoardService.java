/*
 * Exposes a JSON REST resource for a resource-planning board, and each endpoint resolves the
 * logged-in user's locale and stored project filter before it calls the project, resource, week
 * and plan controllers. The GET endpoints build a fresh board or context from today's date and the
 * configured number of visible weeks. The POST endpoints take the client's model back, shift or
 * rebuild its week window, or write plan values, and then return the updated model. The two
 * private shiftDisplayedWeeks overloads slide the visible window of weeks so that the count stays
 * the same. The add dialog endpoint runs a fixed sequence of change handlers, then validation, and
 * writes values only when the client has marked the model as saved.
 */
package net.renvalia.jira.planning.service.impl;

import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import net.renvalia.jira.planning.controller.ICalendarWeekPlanValueController;
import net.renvalia.jira.planning.controller.IFilterController;
import net.renvalia.jira.planning.controller.IPlanController;
import net.renvalia.jira.planning.controller.impl.ResourcePlaningProjectController;
import net.renvalia.jira.planning.controller.impl.ResourcePlaningResourceController;
import net.renvalia.jira.planning.model.AddPlanValueModel;
import net.renvalia.jira.planning.model.BoardContext;
import net.renvalia.jira.planning.model.CalendarWeek;
import net.renvalia.jira.planning.model.ChangePlanValueModel;
import net.renvalia.jira.planning.model.Context;
import net.renvalia.jira.planning.model.LabelValueModel;
import net.renvalia.jira.planning.model.ProjectResourceActionModel;
import net.renvalia.jira.planning.model.ResourcePlaningProject;
import net.renvalia.jira.planning.model.ResourcePlaningResource;
import net.renvalia.jira.planning.model.SingleSelectModel;
import net.renvalia.jira.planning.model.ao.Filter;
import net.renvalia.jira.planning.service.IConfigResourceService;
import net.renvalia.jira.planning.util.CalendarUtil;
import net.renvalia.jira.planning.util.ResourcePlaningUtil;
import net.renvalia.jira.planning.util.ValidationUtil;

@Path( "/resourcePlaningBoard" )
@Consumes( {MediaType.APPLICATION_JSON} )
@Produces( {MediaType.APPLICATION_JSON} )
public class ResourcePlaningBoardService {

	// Resolves project filters into project lists and maps Jira project ids to planning project
	// mappings.
	private final ResourcePlaningProjectController rpProjectService;
	// Resolves project filters into resource lists and maps Jira user ids to planning resources.
	private final ResourcePlaningResourceController rpResourceService;
	private final JiraAuthenticationContext authContext;
	// Builds CalendarWeek lists for periods and reads and writes all capacity and plan-value sums
	// used by the endpoints.
	private final ICalendarWeekPlanValueController weekService;
	// Holds per-user filter strings and global settings such as the number of weeks to display.
	private final IConfigResourceService configResourceService;
	private final IFilterController filterController;
	private final IPlanController planController;
	private final LocaleManager defaultLocaleManager;
	private final I18nResolver i18nResolver;
	private final UserManager userManager;

	public ResourcePlaningBoardService(ResourcePlaningProjectController rpProjectService, ResourcePlaningResourceController rpResourceService,
			JiraAuthenticationContext authContext, ICalendarWeekPlanValueController weekService, IConfigResourceService configResourceService,
			IFilterController filterController, LocaleManager defaultLocaleManager, I18nResolver i18nResolver, IPlanController planController,
			UserManager userManager) {
		// Every dependency is checked with Preconditions.checkNotNull, so a missing one fails at
		// construction with a NullPointerException instead of on the first request.
		this.rpProjectService = Preconditions.checkNotNull(rpProjectService);
		this.rpResourceService = Preconditions.checkNotNull(rpResourceService);
		this.authContext = Preconditions.checkNotNull(authContext);
		this.weekService = Preconditions.checkNotNull(weekService);
		this.configResourceService = Preconditions.checkNotNull(configResourceService);
		this.filterController = Preconditions.checkNotNull(filterController);
		this.defaultLocaleManager = Preconditions.checkNotNull(defaultLocaleManager);
		this.i18nResolver = Preconditions.checkNotNull(i18nResolver);
		this.planController = Preconditions.checkNotNull(planController);
		this.userManager = Preconditions.checkNotNull(userManager);
	}

	@GET
	@Path("assignmentBoardMode")
	public Response getAssignmentBoardMode() {
		// The select options are built from the i18n resolver under the given key, so labels
		// follow the resolver's language.
		SingleSelectModel model = ResourcePlaningUtil.getSingleSelectModel(i18nResolver, "naomi.templates.vm.jirarp.plan.board.menu.mode");
		return Response.ok(model).build();
	}

	@POST
	@Path("assignmentBoardMode")
	public Response setAssignmentBoardMode(SingleSelectModel singleSelectModel) {
		// Returns the posted selection unchanged, and nothing is stored on the server.
		return Response.ok(singleSelectModel).build();
	}

	@GET
	@Path("analyticsBoardViewMode")
	public Response getAnalyticsBoardViewMode() {
		SingleSelectModel model = ResourcePlaningUtil.getSingleSelectModel(i18nResolver, "naomi.templates.vm.jirarp.plan.board.menu.analytics.view");
		return Response.ok(model).build();
	}

	@POST
	@Path("analyticsBoardViewMode")
	public Response setAnalyticsBoardViewMode(SingleSelectModel singleSelectModel) {
		// Echoes the posted selection back without storing it.
		return Response.ok(singleSelectModel).build();
	}

	@GET
	@Path("context")
	public Response getContext() {
		// getLoggedInUser() is dereferenced below through getKey(), so this endpoint needs an
		// authenticated user.
		Locale locale = defaultLocaleManager.getLocaleFor(authContext.getLoggedInUser());
		// The filter id comes from the user's stored filter string and selects both the projects
		// and the resources shown.
		int filterId = ResourcePlaningUtil.getFilterId(configResourceService.getPlanProjectFilterString(authContext.getLoggedInUser().getKey()));
		Collection<ResourcePlaningProject> filterProjects = rpProjectService.getProjectListForFilterId(filterId, false);
		Collection<ResourcePlaningResource> filterResources = rpResourceService.getResourceListForProjectFilterId(filterId, false);

		int weeks = configResourceService.getCapacityConfigValues().getWeeksToDisplay();
		// The period covers the configured number of weeks, counted from the current week.
		Calendar[] period = CalendarUtil.getTheNextCalendarWeeks(locale, weeks);

		BoardContext boardCtx = new BoardContext(locale);

		boardCtx.setFilteredResources(filterResources);
		boardCtx.setFilteredProjects(filterProjects);
		// These weeks are built for the period alone, without the project and resource plan values
		// that getBoardData attaches.
		boardCtx.setWeeks(weekService.getCalendarWeeksforPeriod(period));
		// The view start and the current week both begin at today, and the week dropdown options
		// are built around that same date.
		Calendar cal = Calendar.getInstance(locale);
		boardCtx.setCalendarWeekViewStart(cal);
		boardCtx.setCurrentCalendarWeek(cal);
		boardCtx.setCalendarWeekSelectOptions(ResourcePlaningUtil.getLabelValueWeekOptions(locale, cal));
		return Response.ok(boardCtx).build();
	}

	@POST
	@Path("context")
	public Response setContext(BoardContext boardContext) {
		Locale locale = defaultLocaleManager.getLocaleFor(authContext.getLoggedInUser());
		// The operation is captured before reset() is called, and all branching below uses this
		// captured value.
		String operation = boardContext.getOperation();
		boardContext.reset();

		// A missing or empty operation counts as a refresh, so the context is rebuilt from the
		// stored or selected filter.
		if (operation == null || operation.isEmpty() || operation.equals("refresh") || operation.equals("filterChanged")) {
			boardContext.setContext(refreshContext(boardContext, locale));
		} else if (boardContext.getCalendarWeekShift() != 0) {
			Collection<CalendarWeek> weekList = shiftDisplayedWeeks(boardContext.getCalendarWeekShift(), boardContext.getWeeks());
			// The new view start is taken from the first week of the shifted list, so the dropdown
			// options follow the moved window.
			Calendar newStartDate = CalendarUtil.getFirstCalendarWeekCalendar(locale, weekList);
			boardContext.setCalendarWeekViewStart(newStartDate);
			boardContext.setWeeks(weekList);
			// reset shift
			boardContext.setCalendarWeekShift(0);
			boardContext.setCalendarWeekSelectOptions(ResourcePlaningUtil.getLabelValueWeekOptions(locale, newStartDate));
		}

		return Response.ok(boardContext).build();
	}

	// Builds a new Context for the current or client-chosen week window and writes the filtered
	// projects and resources into boardContext as a side effect.
	private Context refreshContext(BoardContext boardContext, Locale locale) {

		int weeks = configResourceService.getCapacityConfigValues().getWeeksToDisplay();
		// The client's current week anchors the period, and when it is absent the week containing
		// today is used and also set as both view start and current week.
		Calendar currentWeek = boardContext.getCurrentCalendar();
		if (currentWeek == null) {
			Calendar cal = Calendar.getInstance(locale);
			// getWeekYear is used together with WEEK_OF_YEAR because, around New Year, a week can
			// belong to the calendar year before or after the date's own year.
			currentWeek = CalendarUtil.getCalendarWeek(locale, cal.getWeekYear(), cal.get(Calendar.WEEK_OF_YEAR));
			boardContext.setCalendarWeekViewStart(cal);
			boardContext.setCurrentCalendarWeek(cal);
		}
		Calendar[] period = CalendarUtil.getTheNextCalendarWeeks(locale, currentWeek, weeks);

		// Selected filter overrides stored filter configuration
		int filterId = boardContext.getSelectedFilter();
		// A non-zero selected filter is saved as the user's filter string, so later GET calls
		// without a selection reuse it; zero means no selection.
		if (filterId != 0) {
			configResourceService.setPlanProjectFilterString(authContext.getLoggedInUser().getKey(), boardContext.getSelectedFilter() + "");
		} else {
			filterId = ResourcePlaningUtil.getFilterId(configResourceService.getPlanProjectFilterString(authContext.getLoggedInUser().getKey()));
		}
		Collection<ResourcePlaningProject> filterProjects = rpProjectService.getProjectListForFilterId(filterId, false);
		Collection<ResourcePlaningResource> filterResources = rpResourceService.getResourceListForProjectFilterId(filterId, false);

		// store filtered projects
		boardContext.setFilteredResources(filterResources);
		boardContext.setFilteredProjects(filterProjects);

		// This constructor takes the week list as its fourth argument, so the returned context
		// also carries the filtered projects and resources.
		return new Context(locale, filterProjects, filterResources, weekService.getCalendarWeeksforPeriod(period));

	}

	@GET
	@Path("boardData")
	public Response getBoardData() {
		// Builds the same week window as getContext, but each week is loaded together with the
		// plan values of the filtered projects and resources.
		Locale locale = defaultLocaleManager.getLocaleFor(authContext.getLoggedInUser());
		int filterId = ResourcePlaningUtil.getFilterId(configResourceService.getPlanProjectFilterString(authContext.getLoggedInUser().getKey()));
		Collection<ResourcePlaningProject> filterProjects = rpProjectService.getProjectListForFilterId(filterId, false);
		Collection<ResourcePlaningResource> filterResources = rpResourceService.getResourceListForProjectFilterId(filterId, false);

		int weeks = configResourceService.getCapacityConfigValues().getWeeksToDisplay();
		Calendar[] period = CalendarUtil.getTheNextCalendarWeeks(locale, weeks);
		Context ctx = new Context(locale, weekService.getCalendarWeeksforProjectListInPeriod(period, filterProjects, filterResources));
		Calendar cal = Calendar.getInstance(locale);
		// The filter id that was resolved is returned to the client, so the client can show which
		// stored filter is active.
		ctx.setSelectedFilterId(filterId);
		ctx.setCalendarWeekViewStart(cal);
		ctx.setCurrentCalendarWeek(cal);
		ctx.setCalendarWeekSelectOptions(ResourcePlaningUtil.getLabelValueWeekOptions(locale, cal));
		return Response.ok(ctx).build();
	}

	@POST
	@Path("boardData")
	public Response setBoardData(Context context) {
		Locale locale = defaultLocaleManager.getLocaleFor(authContext.getLoggedInUser());
		// A non-zero shift moves the posted weeks, and zero rebuilds the window from the client's
		// view start.
		if (context.getCalendarWeekShift() != 0) {
			// shift displayed weeks left or right
			int filterId = ResourcePlaningUtil.getFilterId(configResourceService.getPlanProjectFilterString(authContext.getLoggedInUser().getKey()));
			Collection<ResourcePlaningProject> filterProjects = rpProjectService.getProjectListForFilterId(filterId, false);
			Collection<ResourcePlaningResource> filterResources = rpResourceService.getResourceListForProjectFilterId(filterId, false);

			// Uses the overload that loads plan values for the filtered projects and resources,
			// matching the kind of weeks built by getBoardData.
			Collection<CalendarWeek> weekList = shiftDisplayedWeeks(context.getCalendarWeekShift(), context.getWeeks(), filterProjects, filterResources);

			Calendar newStartDate = CalendarUtil.getFirstCalendarWeekCalendar(locale, weekList);
			context.setCalendarWeekViewStart(newStartDate);
			// Requires the shifted list to hold at least one week, because its first element
			// anchors the dropdown options.
			context.setCalendarWeekSelectOptions(ResourcePlaningUtil.getLabelValueWeekOptions(locale, weekList.iterator().next().getCalendarWeek()));
			context.setWeeks(weekList);
			// reset shift
			context.setCalendarWeekShift(0);
		} else {
			int filterId = ResourcePlaningUtil.getFilterId(configResourceService.getPlanProjectFilterString(authContext.getLoggedInUser().getKey()));
			Collection<ResourcePlaningResource> filterResources = rpResourceService.getResourceListForProjectFilterId(filterId, false);
			Collection<ResourcePlaningProject> filterProjects = rpProjectService.getProjectListForFilterId(filterId, false);
			int weeks = configResourceService.getCapacityConfigValues().getWeeksToDisplay();
			Calendar[] period = CalendarUtil.getTheNextCalendarWeeks(locale, context.getViewStartCalendar(), weeks);
			// The posted context is replaced by a new one, so only the fields filled by this
			// constructor reach the client.
			context = new Context(locale, weekService.getCalendarWeeksforProjectListInPeriod(period, filterProjects, filterResources));
		}

		return Response.ok(context).build();
	}

	// Slides the window of weeks by calendarWeekShift while keeping its length at the configured
	// week count, and removes entries from oldWeekList as weeks leave the window.
	private Collection<CalendarWeek> shiftDisplayedWeeks(int calendarWeekShift, Collection<CalendarWeek> oldWeekList) {
		Locale locale = defaultLocaleManager.getLocaleFor(authContext.getLoggedInUser());
		int weeks = configResourceService.getCapacityConfigValues().getWeeksToDisplay();
		Collection<CalendarWeek> newWeekList = new ArrayList<>();
		// The first and last dates of the old list bound the window, so oldWeekList must not be
		// empty for these to be meaningful.
		Date oldFirstWeek = CalendarUtil.getFirstCalendarWeek(locale, oldWeekList);
		Date oldLastWeek = CalendarUtil.getLastCalendarWeek(locale, oldWeekList);
		Calendar oldBegin = Calendar.getInstance(locale);
		oldBegin.setTime(oldFirstWeek);
		Calendar oldEnd = Calendar.getInstance(locale);
		oldEnd.setTime(oldLastWeek);
		Calendar begin = Calendar.getInstance(locale);
		begin.setTime(oldFirstWeek);
		// begin becomes the new first week: for example, an old window of weeks 10 to 13 and a
		// shift of -2 gives week 8.
		begin.add(Calendar.WEEK_OF_YEAR, calendarWeekShift);

		// Shifting back prepends new weeks and drops old weeks from the end, one for each week
		// stepped; with weeks 10 to 13 and a shift of -2 this adds 8 and 9, removes 13 and 12, and
		// keeps 10 and 11, giving 8 to 11.
		if (calendarWeekShift < 0) {

			int index = 0;
			while (begin.before(oldBegin)) {
				Calendar[] period = new Calendar[] {(Calendar)begin.clone()};
				// index limits additions to the configured count, so a shift of -6 over weeks 10
				// to 13 adds only weeks 4 to 7 while every old week is removed.
				if (index < weeks) {
					newWeekList.addAll(weekService.getCalendarWeeksforPeriod(period));
				}
				begin.add(Calendar.WEEK_OF_YEAR,1);
				CalendarUtil.removeCalendarWeek(oldWeekList, oldEnd.getTime());
				oldEnd.add(Calendar.WEEK_OF_YEAR,-1);
				index++;
			}
			// The remaining old weeks are appended after the new ones, which keeps the list in
			// chronological order.
			if (!oldWeekList.isEmpty()) {
				newWeekList.addAll(oldWeekList);
			}

		} else if (calendarWeekShift > 0) {

			Calendar end = Calendar.getInstance(defaultLocaleManager.getLocaleFor(authContext.getLoggedInUser()));
			end.setTime(oldLastWeek);
			end.add(Calendar.WEEK_OF_YEAR, calendarWeekShift);

			while (oldEnd.before(end)) {
				oldEnd.add(Calendar.WEEK_OF_YEAR, 1);
				Calendar[] period = new Calendar[] {(Calendar)oldEnd.clone()};
				int position = CalendarUtil.getCalendarWeek(locale, oldEnd.getTime());
				int aim = CalendarUtil.getCalendarWeek(locale, end.getTime());
				// A stepped week is added only if it lies within the last configured weeks before
				// end and not before the new first week; with weeks 10 to 13, a shift of +2 and 4
				// weeks, weeks 14 and 15 pass and weeks 10 and 11 are removed.
				if (((aim - position) < weeks) && (!oldEnd.before(begin))) {
					newWeekList.addAll(weekService.getCalendarWeeksforPeriod(period));
				}
				CalendarUtil.removeCalendarWeek(oldWeekList, oldBegin.getTime());
				oldBegin.add(Calendar.WEEK_OF_YEAR, 1);
			}
			// New weeks go after the remaining old ones and the result is copied into newWeekList,
			// so weeks 12 to 15 come back in order.
			oldWeekList.addAll(newWeekList);
			newWeekList.clear();
			newWeekList.addAll(oldWeekList);
		}

		// A shift of zero matches neither branch and returns an empty list.
		return newWeekList;
	}

	// Follows the same stepping and removal rules as the overload above, but each new week is
	// loaded with the plan values of the given projects and resources.
	private Collection<CalendarWeek> shiftDisplayedWeeks(int calendarWeekShift, Collection<CalendarWeek> oldWeekList,
			Collection<ResourcePlaningProject> filterProjects, Collection<ResourcePlaningResource> filterResources) {
		Locale locale = defaultLocaleManager.getLocaleFor(authContext.getLoggedInUser());
		int weeks = configResourceService.getCapacityConfigValues().getWeeksToDisplay();
		Collection<CalendarWeek> newWeekList = new ArrayList<>();
		Date oldFirstWeek = CalendarUtil.getFirstCalendarWeek(locale, oldWeekList);
		Date oldLastWeek = CalendarUtil.getLastCalendarWeek(locale, oldWeekList);
		Calendar oldBegin = Calendar.getInstance(locale);
		oldBegin.setTime(oldFirstWeek);
		Calendar oldEnd = Calendar.getInstance(locale);
		oldEnd.setTime(oldLastWeek);
		Calendar begin = Calendar.getInstance(locale);
		begin.setTime(oldFirstWeek);
		begin.add(Calendar.WEEK_OF_YEAR, calendarWeekShift);

		if (calendarWeekShift < 0) {

			int index = 0;
			while (begin.before(oldBegin)) {
				Calendar[] period = new Calendar[] {(Calendar)begin.clone()};
				if (index < weeks) {
					// Uses the same index limit as above, so at most the configured count of new
					// weeks is prepended.
					newWeekList.addAll(weekService.getCalendarWeeksforProjectListInPeriod(period, filterProjects, filterResources));
				}
				begin.add(Calendar.WEEK_OF_YEAR,1);
				CalendarUtil.removeCalendarWeek(oldWeekList, oldEnd.getTime());
				oldEnd.add(Calendar.WEEK_OF_YEAR,-1);
				index++;
			}
			if (!oldWeekList.isEmpty()) {
				newWeekList.addAll(oldWeekList);
			}

		} else if (calendarWeekShift > 0) {

			Calendar end = Calendar.getInstance(defaultLocaleManager.getLocaleFor(authContext.getLoggedInUser()));
			end.setTime(oldLastWeek);
			end.add(Calendar.WEEK_OF_YEAR, calendarWeekShift);

			while (oldEnd.before(end)) {
				oldEnd.add(Calendar.WEEK_OF_YEAR, 1);
				Calendar[] period = new Calendar[] {(Calendar)oldEnd.clone()};
				int position = CalendarUtil.getCalendarWeek(locale, oldEnd.getTime());
				int aim = CalendarUtil.getCalendarWeek(locale, end.getTime());
				// Uses the same window test as above: aim minus position must stay below the week
				// count, and the week must not lie before begin.
				if (((aim - position) < weeks) && (!oldEnd.before(begin))) {
					newWeekList.addAll(weekService.getCalendarWeeksforProjectListInPeriod(period, filterProjects, filterResources));
				}
				CalendarUtil.removeCalendarWeek(oldWeekList, oldBegin.getTime());
				oldBegin.add(Calendar.WEEK_OF_YEAR, 1);
			}
			oldWeekList.addAll(newWeekList);
			newWeekList.clear();
			newWeekList.addAll(oldWeekList);
		}

		return newWeekList;
	}

	@POST
	@Path("reset")
	public Response getResetContext(@javax.ws.rs.core.Context HttpServletRequest request) {
		// The user key is taken from the HTTP request, not from the Jira authentication context
		// used by the other endpoints.
		UserKey userKey = userManager.getRemoteUserKey(request);
		// Only system administrators may reset, and both an anonymous request and a non-admin user
		// get 401.
		if (userKey == null || !userManager.isSystemAdmin(userKey)) {
			return Response.status(Status.UNAUTHORIZED).build();
		}
		// The count returned by resetPlanValues is sent as the response body.
		Integer number = weekService.resetPlanValues();
		return Response.ok(number).build();

	}

	@POST
	@Path("removeAssignment/{projectId}/{resourceId}/{week}")
	public Response getProjectResourceActions(@PathParam("projectId") String projectId, @PathParam("resourceId") String resourceId, @PathParam("week") long week) {
		// The author key and locale are passed to the plan controller together with the project
		// and resource ids.
		String author = authContext.getLoggedInUser().getKey();
		Locale locale = defaultLocaleManager.getLocaleFor(authContext.getLoggedInUser());
		String variant = configResourceService.getProperty(ConfigResourceService.CONFIG_PROPERTY_REMOVE_ASSIGNMENT);
		// The path ids must be decimal integers, and any other text makes Integer.parseInt throw a
		// NumberFormatException.
		int project = Integer.parseInt(projectId);
		int resource = Integer.parseInt(resourceId);

		// An unset setting, the literal text "null" or the complete-removal value all remove every
		// assignment of the resource on the project.
		if (variant == null || variant.equals("null") || variant.equals(ConfigResourceService.CONFIG_VALUE_REMOVE_COMPLETE_ASSIGNMENT)) {
			planController.removeAssignmentsForUserAndProject(author, locale, project, resource);
		} else {
			// Otherwise the week path value is read as epoch milliseconds, and assignments are
			// removed from that date onward as determined by the plan controller.
			Calendar cal = Calendar.getInstance(locale);
			cal.clear();
			cal.setTimeInMillis(week);
			planController.removeAssignmentsForUserAndProjectFromCalendarWeek(author, locale, project, resource, cal.getTime());
		}
		return Response.ok().build();

	}

	@POST
	@Path("projectResourceActions")
	public Response executeProjectResourceAction(ProjectResourceActionModel action) {
		// Echoes the posted action, and no project or resource action is run on the server.
		return Response.ok(action).build();
	}

	@POST
	@Path("changePlanValue")
	public Response setPlanValue(ChangePlanValueModel model) {

		Locale locale = defaultLocaleManager.getLocaleFor(authContext.getLoggedInUser());
		// The posted year and week number are turned into the first and last day of that calendar
		// week, which bound every read and write below.
		Calendar from = CalendarUtil.getStartDayCalendarForWeek(locale, CalendarUtil.getCalendarWeekOfYear(locale, model.getYear(), model.getWeek()));
		Calendar to = CalendarUtil.getEndDayCalendarForWeek(locale, CalendarUtil.getCalendarWeekOfYear(locale, model.getYear(), model.getWeek()));
		Long projectId = model.getSelectedProject();
		Long resourceId = model.getSelectedResource();

		// An invalid single-week value returns the model with an error message before anything is
		// written.
		if (!ValidationUtil.validateSingleWeekValue(model.getPlanValue())) {
			String message = i18nResolver.getText("naomi.templates.js.jirarp.capacity.board.message.validate.single.week.value");
			model.setErrorMessage(message);
			return Response.ok(model).build();

		}

		// Exceeding the resource's capacity for the week only adds a warning, and the value is
		// still written below.
		Double capa = weekService.getCapacitySumForUserAndPeriod(locale, resourceId, from, to);
		if (model.getPlanValue() > capa) {
			model.setWarnMessage(i18nResolver.getText("naomi.templates.js.jirarp.plan.board.message.validate.assignment.bigger.than.capacity"));
		}
		// The value is written over the one-week span from from to to.
		weekService.distributeFixedAssignmentInFixedPeriod(locale, projectId, resourceId, from, to, model.getPlanValue());

		// The stored values are read back after the write, so the response shows the persisted
		// plan value and the recalculated project and resource sums.
		model.setPlanValue(weekService.getPlanValue(locale, projectId, resourceId, from));
		model.setResourceSum(weekService.getResourceSumForCalendarWeek(locale, resourceId, from));
		model.setResourceRestSum(weekService.getResourceRestSum(locale, resourceId, from));
		model.setEffectiveAssignmentLevel(weekService.getEffectiveAssignmentLevelForUserAndCalendarWeek(locale, resourceId, from).intValue());
		model.setProjectSum(weekService.getProjectSumForCalendarWeek(locale, projectId, from));
		model.setChangedProject(rpProjectService.getProjectMappingByJiraId(projectId));
		model.setChangedResource(rpResourceService.getResourcePlaningResourceByJiraId(resourceId));

		return Response.ok(model).build();
	}

	@POST
	@Path("addDialog")
	public Response setContext(AddPlanValueModel model) {

		// operation is compared with equals() further down, so the add dialog must always send a
		// non-null operation.
		String operation = model.getOperation();
		model.reset();
		Locale locale = defaultLocaleManager.getLocaleFor(authContext.getLoggedInUser());
		// from and to are parsed from the dialog's date strings and may be moved by the change
		// handlers below before they are used.
		Calendar from = ResourcePlaningUtil.convertStringToDate(i18nResolver, locale, model.getFrom());
		Calendar to = ResourcePlaningUtil.convertStringToDate(i18nResolver, locale, model.getTo());

		// we go through all functions one after another if its selected

		boolean needsValidation = false;

		// changed from
		if (model.isSelectedFromChanged()) {

			// reset end date values
			if (to.before(from)) {
				// An end date earlier than the new start date is moved to the end day of the start
				// date's week, and the user is told about it.
				to.setTime(CalendarUtil.getEndDayForWeek(locale, from.getTime()));
				model.setTo(CalendarUtil.DATE_FORMAT_DATECHOOSER.format(to.getTime()));
				String text = i18nResolver.getText("naomi.templates.js.jirarp.plan.board.add.dialog.message.info.to.automatically.changed");
				model.setInfoMessage(text);
			}

			if (ResourcePlaningUtil.isObjectSelected(model.getSelectedResource())) {
				refreshContextData(model, locale, from, to);
			}

			// A start date earlier than the first day of the current week gets a warning, because
			// past weeks would be changed.
			Calendar fromCal = CalendarUtil.getStartDayCalendarForWeek(locale, model.getCurrentCalendarWeek());
			if (from.before(fromCal)) {
				String text = i18nResolver.getText("naomi.templates.js.jirarp.board.add.dialog.message.warn.past.values.affected");
				model.setWarnMessage(text);
			}
			model.setSelectedFromChanged(false);
			needsValidation = true;
		}

		// changed to
		if (model.isSelectedToChanged()) {

			// The reverse case moves the start date back to the first day of the end date's week.
			if (to.before(from)) {
				from.setTime(CalendarUtil.getStartDayForWeek(locale, to.getTime()));
				model.setFrom(CalendarUtil.DATE_FORMAT_DATECHOOSER.format(from.getTime()));
				String text = i18nResolver.getText("naomi.templates.js.jirarp.plan.board.add.dialog.message.info.from.automatically.changed");
				model.setInfoMessage(text);
			}

			if (ResourcePlaningUtil.isObjectSelected(model.getSelectedResource())) {
				refreshContextData(model, locale, from, to);
			}

			model.setSelectedToChanged(false);
			needsValidation = true;
		}

		// changed assignment distribution
		if (operation.equals("changeDistribution")) {
			needsValidation = true;
		}

		// initialize dialog values on start up
		if (operation.equals("initializeDialogValues")) {

			Calendar fromCal = model.getCurrentCalendarWeek();
			Date fromDate = CalendarUtil.getStartDayForWeek(locale, fromCal.getTime());
			Calendar toDate = CalendarUtil.getEndDayCalendarForWeek(locale, fromCal.getTime());
			model.setFrom(CalendarUtil.DATE_FORMAT_DATECHOOSER.format(fromDate));
			model.setTo(CalendarUtil.DATE_FORMAT_DATECHOOSER.format(toDate.getTime()));

			Double planValue = new Double(0);
			Double restValue = new Double(0);
			model.setPlanValue(planValue);
			model.setRestValue(restValue);

			// change distribution options
			Collection<LabelValueModel> distributionOptions = ResourcePlaningUtil.getLabelValuesForKey(i18nResolver, "naomi.templates.vm.jirarp.plan.board.add.dialog.distribution");
			model.setDistributionOptions(distributionOptions);
			model.setSelectedDistribution("2");

			// change project
			Collection<ResourcePlaningProject> availableProjects = rpProjectService.getAvailableProjectList();
			model.setProjectOptions(availableProjects);
			Long selectedProjectId = 0L;
			model.setSelectedProject(selectedProjectId);

			Collection<ResourcePlaningResource> availableResources = new ArrayList<>();
			model.setResourceOptions(availableResources);
			Long selectedResourceId = 0L;
			model.setSelectedResource(selectedResourceId);
			model.setCapacityValue(0.0);

			// The week count is derived from the current week's start and end, which here gives a
			// single week.
			model.setWeekCount(CalendarUtil.getCalendarWeekCount(locale, fromCal.getTime(), toDate.getTime()));

			model.setExtendFilter(Boolean.TRUE);
			needsValidation = true;
		}

		// changed project
		if (model.isSelectedProjectChanged()) {
			// Choosing a project reloads the resources that can be assigned to it, and choosing no
			// project clears the resource options.
			if (ResourcePlaningUtil.isObjectSelected(model.getSelectedProject())) {
				model.setResourceOptions(rpResourceService.getAssignableResourcesForProjectMappingId(model.getSelectedProject()));

				if (model.getResourceOptions().size() == 0) {
					String text = i18nResolver.getText("naomi.templates.js.jirarp.plan.board.add.dialog.message.info.no.resources");
					model.setInfoMessage(text);
				} else {
					if (!(model.getSelectedResource().equals(0L))) {
						ResourcePlaningResource resource = rpResourceService.getResourcePlaningResourceByJiraId(model.getSelectedResource());
						// A previously selected resource is kept only if it is still assignable to
						// the new project; otherwise it is reset to 0 and the user is told.
						if (model.getResourceOptions().contains(resource)) {
							model.setRestValue(
									weekService.getRestCapacitySumForUserAndProjectAndPeriod(locale, model.getSelectedProject(), model.getSelectedResource(), from, to));
							model.setCapacityValue(weekService.getCapacitySumForUserAndPeriod(locale, model.getSelectedResource(), from, to));
							String text = i18nResolver.getText("naomi.templates.js.jirarp.plan.board.add.dialog.message.info.resources.changed");
							model.setInfoMessage(text);
						} else {
							model.setSelectedResource(0L);
							String text = i18nResolver.getText("naomi.templates.js.jirarp.plan.board.add.dialog.message.info.selected.resource.invalid");
							model.setInfoMessage(text);
						}
					} else {
						String text = i18nResolver.getText("naomi.templates.js.jirarp.plan.board.add.dialog.message.info.resources.changed");
						model.setInfoMessage(text);
					}
				}
			} else {
				model.setResourceOptions(new ArrayList<ResourcePlaningResource>());
			}
			model.setSelectedProjectChanged(false);
			needsValidation = true;
		}

		// changed resource
		if (model.isSelectedResourceChanged()) {
			// Deselecting the resource zeroes all metrics and returns at once, which skips
			// validation and saving and leaves selectedResourceChanged set.
			if (!ResourcePlaningUtil.isObjectSelected(model.getSelectedResource())) {
				model.setWeeksWithCapacity(0);
				model.setDaysWithCapacity(0);
				model.setWeeksWithAvailability(0);
				model.setDaysWithAvailability(0);
				model.setRestValue(0d);
				model.setCapacityValue(0d);
				return Response.ok(model).build();
			}

			refreshContextData(model, locale, from, to);
			model.setSelectedResourceChanged(false);
			needsValidation = true;
		}

		// validation
		if (operation.equals("validatePlanValue") || needsValidation) {
			Long selectedResource = model.getSelectedResource();
			Double assignmentValue = model.getPlanValue();
			// A missing plan value returns at once with an error, because the comparisons below
			// would fail to unbox null.
			if (assignmentValue == null) {
				model.setErrorMessage(i18nResolver.getText("naomi.templates.js.jirarp.capacity.board.message.validate.no.number.format"));
				return Response.ok(model).build();
			}

			// A non-positive value sets an error but does not return, so a later check can
			// overwrite the message.
			if (!ValidationUtil.validatePositiveValue(assignmentValue)) {
				model.setErrorMessage(i18nResolver.getText("naomi.templates.js.jirarp.plan.board.message.validate.assignment.positive.value"));
			}
			// The capacity checks apply only when a resource is selected.
			if (!(selectedResource == 0L)) {
				// Option "1" requires the value to pass the single-week check, while option "2"
				// warns first when capacity is exceeded and only otherwise when the remaining
				// availability is exceeded.
				if (model.getSelectedDistribution().equals("1") && !ValidationUtil.validateSingleWeekValue(assignmentValue)) {
					model.setErrorMessage(i18nResolver.getText("naomi.templates.js.jirarp.capacity.board.message.validate.single.week.value"));
				} else if (model.getSelectedDistribution().equals("2") && (assignmentValue > model.getCapacityValue())) {
					model.setWarnMessage(i18nResolver.getText("naomi.templates.js.jirarp.plan.board.message.validate.assignment.bigger.than.capacity"));
				} else if (model.getSelectedDistribution().equals("2") && (assignmentValue > model.getRestValue())) {
					model.setWarnMessage(i18nResolver.getText("naomi.templates.js.jirarp.plan.board.message.validate.assignment.bigger.than.availability"));
				}
			}
		}

		// spread assignment in time
		if (!model.isSaved()) {
			return Response.ok(model).build();
		}

		Long selectedProject = model.getSelectedProject();
		Long selectedResource = model.getSelectedResource();
		Double planValue = model.getPlanValue();

		// Saving writes only for the spread operation: option "1" stores a fixed value per week
		// and option "2" spreads the value evenly over the period.
		if (operation.equals("spreadInPeriod")) {
			if (model.getSelectedDistribution().equals("1")) {
				weekService.distributeFixedAssignmentInFixedPeriod(locale, selectedProject, selectedResource, from, to, planValue);
			} else if (model.getSelectedDistribution().equals("2")) {
				weekService.distributeEvenAssignmentValueInFixedPeriod(locale, selectedProject, selectedResource, from, to, planValue);
			}
			model.setChangedProject(rpProjectService.getProjectMappingByJiraId(selectedProject));
			model.setChangedResource(rpResourceService.getResourcePlaningResourceByJiraId(selectedResource));

			// With extend filter on, the mapped project and resource ids are added to the user's
			// stored filter so the new assignment shows up on the board.
			if (model.isExtendFilter()) {
				int mappedProjectId = rpProjectService.getProjectMappingId(selectedProject);
				int mappedResourceId = rpResourceService.getResourcesMappingId(selectedResource);
				int filterId = ResourcePlaningUtil.getFilterId(configResourceService.getPlanProjectFilterString(authContext.getLoggedInUser().getKey()));
				Filter filter = filterController.getFilterById(filterId);
				Map<Integer, Integer> projectIds = ResourcePlaningUtil.convertStringToFilter(filter.getProjectFilter());
				Map<Integer, Integer> resourceIds = ResourcePlaningUtil.convertStringToFilter(filter.getResourceFilter());

				// Setting empty filter
				if (projectIds.size() == 0 && resourceIds.size() == 0) {
					String projectFilter = filter.getProjectFilter();
					if (!ValidationUtil.validateFilterContents(projectFilter + "," + mappedProjectId)) {
						model.setWarnMessage("To many projects, filter not extended");
					} else {
						filterController.addProjectIdToFilter(filterId, mappedProjectId);
					}
					String resourceFilter = filter.getResourceFilter();
					if (!ValidationUtil.validateFilterContents(resourceFilter + "," + mappedResourceId)) {
						model.setWarnMessage("To many resources, filter not extended");
					} else {
						filterController.addResourceIdToFilter(filterId, mappedResourceId);
					}
				}

				// Setting project in filter
				if (projectIds.size() > 0) {
					// If project is not set already add it to filter
					if (!projectIds.containsKey(mappedProjectId)) {
						String projectFilter = filter.getProjectFilter();
						if (!ValidationUtil.validateFilterContents(projectFilter + "," + mappedProjectId)) {
							model.setWarnMessage("To many projects filter not extended");
						} else {
							filterController.addProjectIdToFilter(filterId, mappedProjectId);
						}
					}

				}

				// The resource filter is handled the same way, independently of the project
				// filter.
				if (resourceIds.size() > 0) {
					// If resource is not set already add it to filter
					if (!resourceIds.containsKey(mappedResourceId)) {
						String resourceFilter = filter.getResourceFilter();
						if (!ValidationUtil.validateFilterContents(resourceFilter + "," + mappedResourceId)) {
							model.setWarnMessage("To many resources, filter not extended");
						} else {
							filterController.addResourceIdToFilter(filterId, mappedResourceId);
						}
					}

				}
			}

		}

		// The saved flag is cleared before returning, so the next request from the dialog does not
		// write again.
		model.setSaved(false);
		return Response.ok(model).build();
	}

	// Recalculates capacity, availability, week count, remaining value and capacity of the
	// selected resource for the from to to period, and clears selectedFromChanged.
	private void refreshContextData(AddPlanValueModel model, Locale locale, Calendar from, Calendar to) {
		model.setWeeksWithCapacity(weekService.getCalendarWeeksWithCapacity(locale, model.getSelectedResource(), from, to));
		model.setDaysWithCapacity(weekService.getDaysWithCapacity(locale, model.getSelectedResource(), from, to));

		model.setWeeksWithAvailability(weekService.getCalendarWeeksWithAvailability(locale, model.getSelectedResource(), from, to));
		model.setDaysWithAvailability(weekService.getDaysWithAvailability(locale, model.getSelectedResource(), from, to));

		// The week count follows the possibly adjusted dates, so it stays consistent with the
		// capacity figures above.
		model.setWeekCount(CalendarUtil.getCalendarWeekCount(locale, from.getTime(), to.getTime()));

		model.setRestValue(weekService.getRestCapacitySumForUserAndProjectAndPeriod(locale, model.getSelectedProject(), model.getSelectedResource(), from, to));
		model.setCapacityValue(weekService.getCapacitySumForUserAndPeriod(locale, model.getSelectedResource(), from, to));

		model.setSelectedFromChanged(false);

	}

}
