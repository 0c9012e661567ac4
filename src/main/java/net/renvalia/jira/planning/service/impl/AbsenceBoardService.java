/*
 * Serves the absence board over JSON at /absenceBoard. The GET builds a fresh board for the
 * logged-in user from their locale, the resources of their saved capacity filter and the absence
 * values of the configured number of weeks from today. The client posts that BoardContext back: a
 * pending week shift is applied first by reusing loaded weeks and fetching only new ones, then
 * refresh-type operations rebuild the whole context. The add dialog is driven by change flags on
 * its model, validated, and on save spreads the absence over available days and may extend the
 * user's filter. Other endpoints set one week's value or, for system admins, reset absence values.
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
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import net.renvalia.jira.planning.controller.ICalendarWeekAbsenceValueController;
import net.renvalia.jira.planning.controller.IFilterController;
import net.renvalia.jira.planning.controller.IResourcePlaningResourceController;
import net.renvalia.jira.planning.controller.impl.CalendarWeekAbsenceValueController;
import net.renvalia.jira.planning.model.AddAbsenceValueModel;
import net.renvalia.jira.planning.model.BoardContext;
import net.renvalia.jira.planning.model.CalendarWeek;
import net.renvalia.jira.planning.model.ChangePlanValueModel;
import net.renvalia.jira.planning.model.Context;
import net.renvalia.jira.planning.model.ResourcePlaningResource;
import net.renvalia.jira.planning.model.ao.Filter;
import net.renvalia.jira.planning.service.IConfigResourceService;
import net.renvalia.jira.planning.util.CalendarUtil;
import net.renvalia.jira.planning.util.ResourcePlaningUtil;
import net.renvalia.jira.planning.util.ValidationUtil;

@Path("/absenceBoard")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class AbsenceBoardService {

    private final JiraAuthenticationContext authContext;
    // Controller that supplies the per-week absence values and does the distributing and
    // validating; the constructor takes the concrete class but it is kept behind its interface.
    private final ICalendarWeekAbsenceValueController absenceWeekService;
    private final IConfigResourceService configResourceService;
    private final IResourcePlaningResourceController rpResourceService;
    private final IFilterController filterController;
    private final LocaleManager defaultLocaleManager;
    private final I18nResolver i18nResolver;
    // SAL user manager, used here only to authorize the reset endpoint from the request.
    private final UserManager userManager;
    
    // Every dependency goes through checkNotNull, so a missing one fails at construction with a
    // NullPointerException instead of on a later request.
    public AbsenceBoardService(IResourcePlaningResourceController rpResourceService,  JiraAuthenticationContext authContext, CalendarWeekAbsenceValueController weekService, IConfigResourceService configResourceService, IFilterController filterController, LocaleManager defaultLocaleManager, I18nResolver i18nResolver, UserManager userManager) {
        this.authContext = Preconditions.checkNotNull(authContext);
        this.absenceWeekService = Preconditions.checkNotNull(weekService);
        this.configResourceService = Preconditions.checkNotNull(configResourceService);
        this.rpResourceService = Preconditions.checkNotNull(rpResourceService);
        this.filterController = Preconditions.checkNotNull(filterController);
        this.defaultLocaleManager = Preconditions.checkNotNull(defaultLocaleManager);
        this.i18nResolver = Preconditions.checkNotNull(i18nResolver);
        this.userManager = Preconditions.checkNotNull(userManager);
    }

    @GET
    @Path("absence")
    public Response getContext() {
        Locale locale = defaultLocaleManager.getLocaleFor(authContext.getLoggedInUser());
        Collection<ResourcePlaningResource> filteredResources = new ArrayList<>();
        //Preload resource for filtered resource list
                
        int filterId = ResourcePlaningUtil.getFilterId(configResourceService.getCapacityFilterString(authContext.getLoggedInUser().getKey()));
        // The filter id is parsed from the capacity filter string stored for the user, and only
        // that filter's resources are loaded.
        filteredResources = rpResourceService.getResourceListForResourceFilterId(filterId);
        // The number of weeks shown comes from the capacity config and sets the length of the
        // loaded period.
        int weeks = configResourceService.getCapacityConfigValues().getWeeksToDisplay();
        //Preload weeks for week period
        Calendar[] period = CalendarUtil.getTheNextCalendarWeeks(locale, weeks);

        // Week values are computed for the same resource list that the board shows.
        Context ctx = new Context(locale, filteredResources, absenceWeekService.getCalendarWeeksInPeriod(period, filteredResources));
        
        BoardContext boardCtx = new BoardContext(ctx, locale);
        boardCtx.setFilteredResources(filteredResources);


        // Today, in the user's locale, becomes both the view start and the current week; the week
        // select options are built around it.
        Calendar cal = Calendar.getInstance(locale);
        boardCtx.setCalendarWeekViewStart(cal);
        boardCtx.setCurrentCalendarWeek(cal);
        boardCtx.setCalendarWeekViewStart(cal);
        boardCtx.setCalendarWeekSelectOptions(ResourcePlaningUtil.getLabelValueWeekOptions(locale, cal));
        return Response.ok(boardCtx).build();
    }

    @POST
    @Path("absence")
    public Response getContext(BoardContext boardContext) {
        Locale locale = defaultLocaleManager.getLocaleFor(authContext.getLoggedInUser());
        // The operation is captured before the change status values are reset, and decides below
        // whether the context is rebuilt.
        String operation = boardContext.getOperation();
        //Reset change status values
        boardContext.reset();
        
        //first fire operations only updating the model for later values
        if(boardContext.getCalendarWeekShift() != 0) {
            // The shift runs before any rebuild because it moves the board's current week, which
            // refreshContext uses as the start of the new period.
            shiftDisplayedWeeks(boardContext);
        }
        //Second fire operations ending with a new model building
        if(operation==null || operation.isEmpty() || operation.equals("refresh") || operation.equals("filterChanged")) {
            // A rebuild happens only for a missing or empty operation, "refresh" or
            // "filterChanged"; any other operation returns the board with just the shift applied.
            boardContext.setContext(refreshContext(boardContext, locale));
        }

        return Response.ok(boardContext).build();
    }

    // Builds a new Context for weeks-to-display weeks starting at the board's current calendar,
    // using the selected or saved filter.
    private Context refreshContext(BoardContext boardContext, Locale locale) {
        int weeks = configResourceService.getCapacityConfigValues().getWeeksToDisplay();
        //Preload weeks for week period
        Calendar[] period = CalendarUtil.getTheNextCalendarWeeks(locale, boardContext.getCurrentCalendar(), weeks);
        int filterId = boardContext.getSelectedFilter();
        // A non-zero selected filter is used and saved as the user's filter string in decimal, so
        // 5 becomes "5". Zero means nothing is selected, so the saved filter is used instead.
        if(filterId!=0) {
            //changed refresh list & in settings too
            configResourceService.setCapacityFilterString(authContext.getLoggedInUser().getKey(), boardContext.getSelectedFilter()+"");
        } else {
            //load filter id from settings
            filterId = ResourcePlaningUtil.getFilterId(configResourceService.getCapacityFilterString(authContext.getLoggedInUser().getKey()));
        }

        // The resource list is stored on the board first, so the Context and its week values are
        // built from the same list.
        boardContext.setFilteredResources(rpResourceService.getResourceListForResourceFilterId(filterId));

        Context ctx = new Context(locale, boardContext.getFilteredResources(), absenceWeekService.getCalendarWeeksInPeriod(period, boardContext.getFilteredResources()));
        return ctx;
    }

    // Moves the visible window by calendarWeekShift weeks without reloading it whole: weeks that
    // stay visible are reused, weeks that leave are removed from the context's list in place, and
    // only new weeks are fetched one at a time. Called only with a non-zero shift; with zero,
    // newWeekList would stay empty and the weeks would be cleared.
    private void shiftDisplayedWeeks(BoardContext boardContext) {
        Locale locale = defaultLocaleManager.getLocaleFor(authContext.getLoggedInUser());
        int weeks = configResourceService.getCapacityConfigValues().getWeeksToDisplay();
        int calendarWeekShift = boardContext.getCalendarWeekShift();

        Collection<CalendarWeek> oldWeekList = boardContext.getContext().getWeeks();
        Collection<CalendarWeek> newWeekList = new ArrayList<CalendarWeek>();
        
        // The first and last shown weeks set the old window's borders, oldBegin and oldEnd, which
        // the loops below walk.
        Date oldFirstWeek = CalendarUtil.getFirstCalendarWeek(locale, oldWeekList);
        Date oldLastWeek = CalendarUtil.getLastCalendarWeek(locale, oldWeekList);
        
        //count the boarders of the old week list
        Calendar oldBegin = Calendar.getInstance(defaultLocaleManager.getLocaleFor(authContext.getLoggedInUser()));
        oldBegin.setTime(oldFirstWeek);
        Calendar oldEnd = Calendar.getInstance(defaultLocaleManager.getLocaleFor(authContext.getLoggedInUser()));
        oldEnd.setTime(oldLastWeek);

        //determin dimensions of shifting period
        Calendar begin  = Calendar.getInstance(locale);
        begin.setTime(oldFirstWeek);
        // begin is the new first week: the old first week moved by the shift.
        begin.add(Calendar.WEEK_OF_YEAR, calendarWeekShift);

        // Backward shift example: 8 weeks W10 to W17 shown and a shift of -2. W8 and W9 are
        // fetched, W17 and W16 are dropped from the end, and the result is W8, W9, W10 to W15,
        // still 8 weeks.
        if(calendarWeekShift < 0) {
            //shift the week back
            boardContext.setCalendarWeekViewStart(begin);
            boardContext.setCurrentCalendarWeek(begin);

            // index counts the weeks stepped. Only the first `weeks` of them are fetched, so a
            // jump farther back than the window loads just one window, while later passes only
            // remove old weeks.
            int index = 0;
            while(begin.before(oldBegin)) {
                Calendar[] period = new Calendar[]{(Calendar) begin.clone()};
                if(index<weeks) {
                    newWeekList.addAll(absenceWeekService.getCalendarWeeksInPeriod(period, boardContext.getFilteredResources()));
                }
                begin.add(Calendar.WEEK_OF_YEAR, 1);
                // One old week is removed from the far end per week added, keeping the count
                // fixed; removing a week already gone changes nothing.
                CalendarUtil.removeCalendarWeek(oldWeekList, oldEnd.getTime());
                oldEnd.add(Calendar.WEEK_OF_YEAR, -1);
                index++;
            }
            if(!oldWeekList.isEmpty()) {
                // The old weeks left are appended after the fetched ones, keeping date order.
                newWeekList.addAll(oldWeekList);
            }

        } else if(calendarWeekShift > 0) {
            //shift the week forward
            //find the period the service is asked for
            Calendar end = Calendar.getInstance(defaultLocaleManager.getLocaleFor(authContext.getLoggedInUser()));
            end.setTime(oldLastWeek);
            // Forward shift example: W10 to W17 with 8 weeks and a shift of +2 gives end W19 and
            // begin W12. W18 and W19 are fetched, W10 and W11 are removed, and the view starts at
            // W12.
            end.add(Calendar.WEEK_OF_YEAR, calendarWeekShift);

            //iterate weeks and modify precalculated ones
            while(oldEnd.before(end)) {
                oldEnd.add(Calendar.WEEK_OF_YEAR, 1);
                Calendar[] period = new Calendar[]{(Calendar) oldEnd.clone()};
                int position = CalendarUtil.getCalendarWeek(locale, oldEnd.getTime());
                int aim = CalendarUtil.getCalendarWeek(locale, end.getTime());
                // A week is fetched only if it is within `weeks` of the target and not before the
                // new first week. With a +10 shift from W10 to W17, W18 and W19 are skipped and
                // only W20 to W27 are fetched.
                if(aim - position < weeks) {
                    if(!oldEnd.before(begin)) {
                        newWeekList.addAll(absenceWeekService.getCalendarWeeksInPeriod(period, boardContext.getFilteredResources()));
                    }
                }
                // Each pass drops the oldest old week and moves oldBegin on. After the loop
                // oldBegin is the new first week, used for the view start below.
                CalendarUtil.removeCalendarWeek(oldWeekList, oldBegin.getTime());
                oldBegin.add(Calendar.WEEK_OF_YEAR, 1);
            }
            // The new weeks are appended to the remaining old ones, then copied into newWeekList
            // so both branches leave their result in the same list.
            oldWeekList.addAll(newWeekList);
            newWeekList.clear();
            newWeekList.addAll(oldWeekList);
            boardContext.setCalendarWeekViewStart(oldBegin);
            boardContext.setCurrentCalendarWeek(oldBegin);
            
        }
        
        boardContext.getContext().setWeeks(newWeekList);
        //Reset week shift because it is applied
        boardContext.setCalendarWeekShiftChanged(false);
        // The shift is zeroed once applied, so posting the same context again does not move the
        // window a second time.
        boardContext.setCalendarWeekShift(0);
        // Week select options are rebuilt from the new view start.
        boardContext.setCalendarWeekSelectOptions(ResourcePlaningUtil.getLabelValueWeekOptions(locale, boardContext.getViewStartCalendar()));                      
    }


    @POST
    @Path("reset")
    public Response getResetContext(@javax.ws.rs.core.Context HttpServletRequest request) {
        UserKey userKey = userManager.getRemoteUserKey(request);
        // A request with no authenticated user, or from a user who isn't a system admin, gets 401
        // and changes nothing.
        if (userKey == null || !userManager.isSystemAdmin(userKey)) {
            return Response.status(Status.UNAUTHORIZED).build();
        }
        // The number reported by the controller's reset is sent back as the response body.
        Integer number = absenceWeekService.resetAbsenceValues();
        return Response.ok(number).build();
    }



    @POST
    @Path("addDialog")
    public Response setContext(AddAbsenceValueModel model) {
        // The operation is read before the model's messages are reset and must not be null, since
        // equals is called on it below.
        String operation = model.getOperation();
        //Reset message strings
        model.reset();
        Locale locale = defaultLocaleManager.getLocaleFor(authContext.getLoggedInUser());
        Calendar from = ResourcePlaningUtil.convertStringToDate(i18nResolver, locale, model.getFrom());
        // Both dates are parsed from the dialog's strings for the user's locale; each step below
        // works on these two calendars.
        Calendar to = ResourcePlaningUtil.convertStringToDate(i18nResolver, locale, model.getTo());
        boolean needsValidation = false;

        if(model.isSelectedFromChanged()) {
            // If the new start lies after the end, the end moves to the last day of the start's
            // week and an info message says so.
            if(to.before(from)) {
                to.setTime(CalendarUtil.getEndDayForWeek(locale, from.getTime()));
                model.setTo(CalendarUtil.DATE_FORMAT_DATECHOOSER.format(to.getTime()));

                String text = i18nResolver.getText("naomi.templates.js.jirarp.capacity.board.add.dialog.message.info.to.automatically.changed");
                model.setInfoMessage(text);
            }
            //Warn if from changed to a date before the start day of the current week
            Calendar fromCal = CalendarUtil.getStartDayCalendarForWeek(locale, model.getCurrentCalendarWeek());
            // A start before the first day of the dialog's current week only warns that past
            // values will be affected; nothing is blocked.
            if(from.before(fromCal)) {
                String text = i18nResolver.getText("naomi.templates.js.jirarp.board.add.dialog.message.warn.past.values.affected");
                model.setWarnMessage(text);
            }
            // The value field is prefilled with the resource's capacity sum over the new period,
            // or 0 when no resource is selected.
            model.setAbsenceValue(calculateRestValue(model.getSelectedResource(), locale, from, to));
            model.setSelectedFromChanged(false);
            needsValidation = true;
        }

        if(model.isSelectedToChanged()) {
            if(to.before(from)) {
                // Mirror of the start case: an end before the start pulls the start back to the
                // first day of the end's week.
                from.setTime(CalendarUtil.getStartDayForWeek(locale, to.getTime()));
                model.setFrom(CalendarUtil.DATE_FORMAT_DATECHOOSER.format(from.getTime()));

                String text = i18nResolver.getText("naomi.templates.js.jirarp.capacity.board.add.dialog.message.info.from.automatically.changed");
                model.setInfoMessage(text);
            }
            model.setAbsenceValue(calculateRestValue(model.getSelectedResource(), locale, from, to));
            model.setSelectedToChanged(false);
            needsValidation = true;
        }

        // Initialization resets the dialog to the current week from its first to last day, value
        // 0, the full resource list, no resource (0) and filter extension on. The reset after it
        // clears messages set by the steps above.
        if(operation.equals("initializeDialogValues")) {
            Calendar cal = model.getCurrentCalendarWeek();
            Date fromDate = CalendarUtil.getStartDayForWeek(locale, cal.getTime());
            Calendar toDate = CalendarUtil.getEndDayCalendarForWeek(locale, cal.getTime());
            model.setFrom(CalendarUtil.DATE_FORMAT_DATECHOOSER.format(fromDate));
            model.setTo(CalendarUtil.DATE_FORMAT_DATECHOOSER.format(toDate.getTime()));
            Double restValue = new Double(0);
            model.setAbsenceValue(restValue);
            Collection<ResourcePlaningResource> resourceList = rpResourceService.getResourceList();
            model.setResourceList(resourceList);
            Long selectedResource = 0L;
            model.setSelectedResource(selectedResource);
            model.setExtendFilter(Boolean.TRUE);
            model.reset();
            needsValidation = true;
        }

        if(model.isSelectedResourceChanged()) {
            model.setAbsenceValue(calculateRestValue(model.getSelectedResource(), locale, from, to));
            model.setSelectedResourceChanged(false);
            needsValidation = true;
        }

        // Validation runs on request or after any change above. A null value returns at once,
        // skipping the save path; the other two checks only set an error message.
        if(operation.equals("validateAbsenceValue") || needsValidation) {
            Long selectedResource = model.getSelectedResource();
            Double absenceValue = model.getAbsenceValue();

            if(absenceValue == null) {
                model.setErrorMessage(i18nResolver.getText("naomi.templates.js.jirarp.capacity.board.message.validate.no.number.format"));                
                return Response.ok(model).build();
            }
            if(!ValidationUtil.validateSingleWeekValue(absenceValue)) {
                model.setErrorMessage(i18nResolver.getText("naomi.templates.js.jirarp.capacity.board.message.validate.single.week.value"));
            }
            // The sum check on available days is made only when a resource is selected (non-zero).
            if(selectedResource != 0 && !absenceWeekService.validateAbsenceSumOnAvailableDays(locale, selectedResource, from.getTime(), to.getTime(), absenceValue)) {
                model.setErrorMessage(i18nResolver.getText("naomi.templates.js.jirarp.absence.board.message.validate.capacity.sum"));
            }

        }


        //fire absence value set only when model is set
        if(!model.isSaved()) {
            // Nothing is written unless the client has flagged the model as saved.
            return Response.ok(model).build();
        }

        Long selectedResource = model.getSelectedResource();
        Double absenceValue = model.getAbsenceValue();

        if(absenceValue == null) {
            model.setErrorMessage("No absence value to be set or absence is null");

        } else if(operation.equals("spreadInPeriod")) {
            // The spread happens only when a resource is selected. The sum check is repeated here
            // and, unlike during validation, throws a RuntimeException with the message.
            if(ResourcePlaningUtil.isObjectSelected(selectedResource)) {
                ResourcePlaningResource resource = rpResourceService.getResourcePlaningResourceByJiraId(selectedResource);
                model.setChangedResource(resource);
                if(!absenceWeekService.validateAbsenceSumOnAvailableDays(locale, selectedResource, from.getTime(), to.getTime(), absenceValue)) {
                        throw new RuntimeException(i18nResolver.getText("naomi.templates.js.jirarp.absence.board.message.validate.capacity.sum"));
                }
                // The value is spread evenly over the resource's available days from the start to
                // the end date.
                absenceWeekService.distributeAbsenceEqualOnAvailableDays(locale, selectedResource, from, to,  absenceValue);

                //if selected then extend filter
                if(model.isExtendFilter()) {

                    //Get filter form the used resources
                    int filterId = ResourcePlaningUtil.getFilterId(configResourceService.getCapacityFilterString(authContext.getLoggedInUser().getKey()));
                    // The filter works with the resource's mapping id, not its Jira id, so that is
                    // the id looked up and added.
                    int mappedResourceId = rpResourceService.getResourcesMappingId(selectedResource);                    
                    Filter filter = filterController.getFilterById(filterId);
                    
                        // The filter string is parsed into a map keyed by resource id, and the
                        // resource is added only if it isn't already a key.
                        Map<Integer, Integer> resourceIds = ResourcePlaningUtil.convertStringToFilter(filter.getResourceFilter());
                        if(!resourceIds.containsKey(mappedResourceId)) {
                            //add mapped resource to filters
                            String resourceFilter = filter.getResourceFilter();
                            //warn if the extended filter contents are not valid
                            if(!ValidationUtil.validateFilterContents(resourceFilter + mappedResourceId + ",")) {
                                // The check runs on the string with the id appended: "3,7," and id
                                // 12 are checked as "3,7,12,". If the check fails, the filter
                                // stays as it is and only a warning is set.
                                model.setWarnMessage("To many resources, filter not extended");
                            } else {
                                filterController.addResourceIdToFilter(filterId, mappedResourceId);
                            }
                        }

                }
            } else if(operation.equals("spreadInWeek")) {
                throw new RuntimeException("This should not happen...");
            }
        }

        // The saved flag is cleared so the next round trip of this model does not save again.
        model.setSaved(false);
        return Response.ok(model).build();
    }

    // Returns 0 when no resource is selected; otherwise it returns the controller's capacity sum
    // for that resource from the start to the end date.
    private Double calculateRestValue(Long selectedResource, Locale locale, Calendar from, Calendar to) {
        if(!ResourcePlaningUtil.isObjectSelected(selectedResource)) {
            return 0d;
        }
        return absenceWeekService.getCapacitySumForUserAndPeriod(locale, selectedResource, from, to);
    }


    @POST
    @Path("changePlanValue")
    public Response setPlanValue(ChangePlanValueModel model) {
        Locale locale = defaultLocaleManager.getLocaleFor(authContext.getLoggedInUser());
        // The model's year and week are turned into that week's first and last day in the user's
        // locale.
        Calendar from = CalendarUtil.getStartDayCalendarForWeek(locale, CalendarUtil.getCalendarWeekOfYear(locale, model.getYear(), model.getWeek()));
        Calendar to = CalendarUtil.getEndDayCalendarForWeek(locale, CalendarUtil.getCalendarWeekOfYear(locale, model.getYear(), model.getWeek()));

        // The resource is attached before validation, so the returned model carries it even when
        // an error stops the change.
        ResourcePlaningResource resource = rpResourceService.getResourcePlaningResourceByJiraId(model.getSelectedResource());
        model.setChangedResource(resource);

        // An invalid single-week value returns the error and leaves stored values unchanged.
        if(!ValidationUtil.validateSingleWeekValue(model.getPlanValue())) {
            String message = i18nResolver.getText("naomi.templates.js.jirarp.capacity.board.message.validate.single.week.value");
            model.setErrorMessage(message);
            return Response.ok(model).build();
        }

        // The value is written for the week, and the remaining capacity sum for that same week is
        // returned for the board to show.
        absenceWeekService.distributeAbsenceOnWeek(locale, model.getSelectedResource(), from, model.getPlanValue());
        model.setResourceRestSum(absenceWeekService.getCapacitySumForUserAndPeriod(locale, model.getSelectedResource(), from, to));

        return Response.ok(model).build();
    }


}
