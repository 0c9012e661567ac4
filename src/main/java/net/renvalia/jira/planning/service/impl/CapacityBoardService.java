/*
 * Serves the capacity planning board as a JSON REST resource under /capacityBoard. GET capacity
 * builds a fresh board from the user's stored capacity filter and the configured number of weeks.
 * POST capacity takes back the board the client holds, shifts its week window and rebuilds it when
 * asked. The addDialog endpoint drives a multi-step dialog: each call adjusts dates, validates the
 * week values and writes capacities only once the model is flagged as saved. Endpoints that need
 * dates resolve the logged-in user's locale first, and all per-request state travels in the posted
 * models, not in this object.
 */
package net.renvalia.jira.planning.service.impl;

import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import static com.google.common.base.Preconditions.checkNotNull;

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

import net.renvalia.jira.planning.controller.IFilterController;
import net.renvalia.jira.planning.controller.impl.CalendarWeekCapacityValueController;
import net.renvalia.jira.planning.controller.impl.ResourcePlaningResourceController;
import net.renvalia.jira.planning.model.AddCapacityValueModel;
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

/**
 * Every endpoint consumes and returns JSON. The class keeps only the final collaborators set in
 * the constructor, so the board and dialog models are the sole carriers of client state between
 * calls.
 */
@Path("/capacityBoard")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public class CapacityBoardService {

    // Resolves resource lists, single resources and resource mapping ids for the capacity filter.
    private final ResourcePlaningResourceController rpResourceService;
    private final JiraAuthenticationContext authContext;
    // Reads, writes, distributes and validates the stored capacity values per week.
    private final CalendarWeekCapacityValueController capacityWeekService;
    // Holds per-user capacity filter strings and the capacity configuration, including weeks to
    // display.
    private final IConfigResourceService configResourceService;
    private final IFilterController filterController;
    private final LocaleManager defaultLocaleManager;
    private final I18nResolver i18nResolver;
    private final UserManager userManager;


    // checkNotNull throws NullPointerException for any missing collaborator at construction, so
    // the handlers never test these fields for null. The weekService argument is kept as
    // capacityWeekService.
    public CapacityBoardService(ResourcePlaningResourceController rpResourceService,
            JiraAuthenticationContext authContext,
            CalendarWeekCapacityValueController weekService,
            IConfigResourceService configResourceService,
            IFilterController filterController,
            LocaleManager defaultLocaleManager,
            I18nResolver i18nResolver,
            UserManager userManager) {
        this.rpResourceService = checkNotNull(rpResourceService);
        this.authContext = checkNotNull(authContext);
        this.capacityWeekService = checkNotNull(weekService);
        this.configResourceService = checkNotNull(configResourceService);
        this.filterController = checkNotNull(filterController);
        this.defaultLocaleManager = checkNotNull(defaultLocaleManager);
        this.i18nResolver = checkNotNull(i18nResolver);
        this.userManager = checkNotNull(userManager);
    }

    @GET
    @Path("capacity")
    public Response getContext() {

        Locale locale = defaultLocaleManager.getLocaleFor(authContext.getLoggedInUser());
        Collection<ResourcePlaningResource> filteredResources = new ArrayList<ResourcePlaningResource>();

        // The stored per-user filter string is parsed into a numeric filter id, which selects the
        // resources shown on the board.
        int filterId = ResourcePlaningUtil.getFilterId(configResourceService.getCapacityFilterString(authContext.getLoggedInUser().getKey()));
        filteredResources = rpResourceService.getResourceListForResourceFilterId(filterId);

        int weeks = configResourceService.getCapacityConfigValues().getWeeksToDisplay();
        // The period holds the configured number of weeks, so the week count on the board follows
        // the capacity configuration, not the request.
        Calendar[] period = CalendarUtil.getTheNextCalendarWeeks(locale, weeks);

        Context ctx = new Context(locale, filteredResources, capacityWeekService.getCalendarWeeksInPeriod(period, filteredResources));

        BoardContext boardCtx = new BoardContext(ctx, locale);
        boardCtx.setFilteredResources(filteredResources);

        // View start and current week both start at the present moment in the user's locale, and
        // the week select options are built from that same calendar.
        Calendar cal = Calendar.getInstance(locale);
        boardCtx.setCalendarWeekViewStart(cal);
        boardCtx.setCurrentCalendarWeek(cal);
        boardCtx.setCalendarWeekSelectOptions(ResourcePlaningUtil.getLabelValueWeekOptions(locale,cal));

        return Response.ok(boardCtx).build();
    }

    // Runs the week shift before any refresh. A refresh in the same request therefore works on the
    // board context as the shift left it. Operations not listed below return the posted board
    // unchanged apart from any shift.
    @POST
    @Path("capacity")
    public Response getContext(BoardContext boardContext) {

        Locale locale = defaultLocaleManager.getLocaleFor(authContext.getLoggedInUser());
        String operation = boardContext.getOperation();
        if(boardContext.getCalendarWeekShift() != 0){
            shiftDisplayedWeeks(boardContext);
        }
        // A missing or empty operation counts as a refresh. For example, operation "filterChanged"
        // reloads the resources and weeks, while an unknown operation such as "x" with shift 0
        // just echoes the board back.
        if (operation == null || operation.isEmpty() || operation.equals("refresh") || operation.equals("filterChanged")) {
            boardContext.setContext(refreshContext(boardContext, locale));
        }
        return Response.ok(boardContext).build();
    }

    // A nonzero selected filter is stored as the user's capacity filter string, for example 7
    // becomes "7". Zero means no new choice, so the stored filter is read back instead. Resources
    // are put on the board before the Context is built from them.
    private Context refreshContext(BoardContext boardContext, Locale locale){
        int weeks = configResourceService.getCapacityConfigValues().getWeeksToDisplay();
        Calendar[] period = CalendarUtil.getTheNextCalendarWeeks(locale, boardContext.getCurrentCalendar(), weeks);
        int filterId = boardContext.getSelectedFilter();
        if(filterId != 0){
            configResourceService.setCapacityFilterString(authContext.getLoggedInUser().getKey(), filterId+"");
        }else{
            filterId = ResourcePlaningUtil.getFilterId(configResourceService.getCapacityFilterString(authContext.getLoggedInUser().getKey()));
        }
        boardContext.setFilteredResources(rpResourceService.getResourceListForResourceFilterId(filterId));
        return new Context(locale, boardContext.getFilteredResources(), capacityWeekService.getCalendarWeeksInPeriod(period, boardContext.getFilteredResources()));
    }

    // Moves the displayed week window by calendarWeekShift weeks, keeping weeks already loaded and
    // loading only those that come into view. With shift 0 both branches are skipped and the weeks
    // would be replaced by an empty list, which is why the caller only calls this for a nonzero
    // shift.
    private void shiftDisplayedWeeks(BoardContext boardContext){

        Locale locale = defaultLocaleManager.getLocaleFor(authContext.getLoggedInUser());
        int weeks = configResourceService.getCapacityConfigValues().getWeeksToDisplay();
        int calendarWeekShift = boardContext.getCalendarWeekShift();
        // This collection is edited in place: weeks are removed from it in both branches and added
        // to it in the forward branch.
        Collection<CalendarWeek> oldWeekList = boardContext.getContext().getWeeks();
        Collection<CalendarWeek> newWeekList = new ArrayList<CalendarWeek>();

        Date oldFirstWeek = CalendarUtil.getFirstCalendarWeek(locale, oldWeekList);
        Date oldLastWeek = CalendarUtil.getLastCalendarWeek(locale, oldWeekList);

        Calendar oldBegin = Calendar.getInstance(locale);
        oldBegin.setTime(oldFirstWeek);
        Calendar oldEnd = Calendar.getInstance(locale);
        oldEnd.setTime(oldLastWeek);
        // The week to be displayed first
        Calendar begin = Calendar.getInstance(locale);
        begin.setTime(oldFirstWeek);
        begin.add(Calendar.WEEK_OF_YEAR, calendarWeekShift);

        // Backward example with weeks = 6, old weeks 10..15 and shift -2: begin is week 8. The
        // first pass loads week 8 and drops week 15, the second loads week 9 and drops week 14.
        // The result is 8, 9, 10..13.
        if(calendarWeekShift < 0){ // back in time

            boardContext.setCalendarWeekViewStart(begin);
            boardContext.setCurrentCalendarWeek(begin);
            // number of weeks shifted so far
            int index = 0;
            // for every week in the time shift value
            while(begin.before(oldBegin)){

                Calendar[] period = new Calendar[1];
                // new Week in the time windows
                period[0] = (Calendar) begin.clone();
                // Once index reaches weeks, a large backward jump loads no more new weeks but
                // keeps dropping old ones. For example, shift -10 with weeks 6 loads only the
                // first six new weeks.
                if(index < weeks)
                    newWeekList.addAll(capacityWeekService.getCalendarWeeksInPeriod(period, boardContext.getFilteredResources()));
                begin.add(Calendar.WEEK_OF_YEAR, 1);

                CalendarUtil.removeCalendarWeek(oldWeekList, oldEnd.getTime());
                oldEnd.add(Calendar.WEEK_OF_YEAR,-1);
                index ++;
            }
            // prevent losing old weeks
            if(!oldWeekList.isEmpty()){
                newWeekList.addAll(oldWeekList);
            }
        }else if(calendarWeekShift > 0){ // forth in time

            Calendar end = Calendar.getInstance(locale);
            end.setTime(oldLastWeek);
            end.add(Calendar.WEEK_OF_YEAR, calendarWeekShift);
            // for every week in time shift
            while (oldEnd.before(end)) {
                // one week further
                oldEnd.add(Calendar.WEEK_OF_YEAR, 1);

                Calendar[] period = new Calendar[1];
                period[0] = (Calendar) oldEnd.clone();

                // Position and aim are week-of-year numbers. A new week is loaded only when it
                // lies within weeks of the target end and not before the new first week. For
                // example, shift +10 with weeks 6 loads only weeks 20..25.
                int position = CalendarUtil.getCalendarWeek(locale,oldEnd.getTime());
                int aim = CalendarUtil.getCalendarWeek(locale,end.getTime());
                // if not in time frame already calculated
                if((aim - position) <  weeks && !oldEnd.before(begin))
                    newWeekList.addAll(capacityWeekService.getCalendarWeeksInPeriod(period, boardContext.getFilteredResources()));
                // remove old first week
                CalendarUtil.removeCalendarWeek(oldWeekList, oldBegin.getTime());
                oldBegin.add(Calendar.WEEK_OF_YEAR,1);
            }
            // add old values to result
            oldWeekList.addAll(newWeekList);
            // reset to wright list
            newWeekList.clear();
            newWeekList.addAll(oldWeekList);
            // set wright values for calender week options
            boardContext.setCalendarWeekViewStart(oldBegin);
            boardContext.setCurrentCalendarWeek(oldBegin);
        }
        // assign to context
        boardContext.getContext().setWeeks(newWeekList);
        // Clearing the shift and its flag stops a board that is posted again from being shifted a
        // second time.
        boardContext.setCalendarWeekShiftChanged(false);
        boardContext.setCalendarWeekShift(0);
        // update week options
        boardContext.setCalendarWeekSelectOptions(ResourcePlaningUtil.getLabelValueWeekOptions(locale,  boardContext.getViewStartCalendar()));
    }

    // Only a system administrator may reset. An anonymous request (null user key) or any other
    // user gets 401 with no body. On success the body is the number returned by
    // resetCapacityValues.
    @POST
    @Path("reset")
    public Response getResetContext(@javax.ws.rs.core.Context HttpServletRequest request){
        UserKey userKey = userManager.getRemoteUserKey(request);
        if (userKey == null || !userManager.isSystemAdmin(userKey)) {
            return Response.status(Status.UNAUTHORIZED).build();
        }
        Integer number = capacityWeekService.resetCapacityValues();
        return Response.ok(number).build();
    }

    // Turns year and week into the first and last day of that week in the user's locale. A
    // rejected value comes back with status 200 and errorMessage set, so the client must inspect
    // the model. After distributing, planValue is replaced by the sum read back for the whole
    // week, so the response shows what was stored.
    @POST
    @Path("changePlanValue")
    public Response setCapacityValue(ChangePlanValueModel model){

        Locale locale = defaultLocaleManager.getLocaleFor(authContext.getLoggedInUser());
        Calendar from = CalendarUtil.getStartDayCalendarForWeek(locale, CalendarUtil.getCalendarWeekOfYear(locale, model.getYear(), model.getWeek()));
        Calendar to = CalendarUtil.getEndDayCalendarForWeek(locale, CalendarUtil.getCalendarWeekOfYear(locale, model.getYear(), model.getWeek()));

        if(!ValidationUtil.validateSingleWeekValue(model.getPlanValue())){
            String message = i18nResolver.getText("naomi.templates.js.jirarp.capacity.board.message.validate.single.week.value");
            model.setErrorMessage(message);
            return Response.ok(model).build();
        }

        capacityWeekService.distributeCapacityForWeek(locale, model.getSelectedResource(), from, model.getPlanValue());
        model.setPlanValue(capacityWeekService.getCapacitySumForUserAndPeriod(locale, model.getSelectedResource(), from, to));
        return Response.ok(model).build();
    }

    // Handles one dialog step, selected by the operation string and the changed flags. The
    // operation must be present, because every branch compares it with equals. Date and validation
    // steps run on each call, and capacities are written only when the model arrives with its
    // saved flag set.
    @POST
    @Path("addDialog")
    public Response setContext(AddCapacityValueModel model) {

        String operation = model.getOperation();
        model.reset();
        Locale locale = defaultLocaleManager.getLocaleFor(authContext.getLoggedInUser());
        Calendar from = ResourcePlaningUtil.convertStringToDate(i18nResolver, locale, model.getFrom());
        Calendar to = ResourcePlaningUtil.convertStringToDate(i18nResolver, locale,model.getTo());

        // flag, auto validation needed
        boolean needsValidation = false;

        // If from moves past to, to is snapped to the end of from's week. For example, from on a
        // Wednesday of week 20 with to in week 19 gives to at the end of week 20. A start before
        // the current calendar week only adds a warning and blocks nothing.
        if(model.isSelectedFromChanged()){
            // set end date to from week end
            if(to.before(from)){
                to.setTime(CalendarUtil.getEndDayForWeek(locale,from.getTime()));
                model.setTo(CalendarUtil.DATE_FORMAT_DATECHOOSER.format(to.getTime()));
                String text = i18nResolver.getText("naomi.templates.js.jirarp.capacity.board.add.dialog.message.info.to.automatically.changed");
                model.setInfoMessage(text);
            }

            Calendar fromCal = CalendarUtil.getStartDayCalendarForWeek(locale, model.getCurrentCalendarWeek());
            if(from.before(fromCal)){
                String text = i18nResolver.getText("naomi.templates.js.jirarp.board.add.dialog.message.warn.past.values.affected");
                model.setWarnMessage(text);
            }
            model.setSelectedFromChanged(false);
            needsValidation = true;
        }

        // Mirrors the from case by snapping from to the start of to's week. When both flags are
        // set, the block above has already moved to so that it is not before from, and this block
        // finds nothing to fix.
        if(model.isSelectedToChanged()){
            // set from to week start
            if(to.before(from)){
                from.setTime(CalendarUtil.getStartDayForWeek(locale,to.getTime()));
                model.setFrom(CalendarUtil.DATE_FORMAT_DATECHOOSER.format(from.getTime()));
                String text = i18nResolver.getText("naomi.templates.js.jirarp.capacity.board.add.dialog.message.info.from.automatically.changed");
                model.setInfoMessage(text);
            }
            model.setSelectedToChanged(false);
            needsValidation = true;
        }

        // The defaults run from the start of the current week to the end of its year and use the
        // default weekly capacity. The resource list is unfiltered. Selected resource 0 stands for
        // no choice, and extending the filter is on by default.
        if(operation.equals("initializeDialogValues")){

            Calendar cal = model.getCurrentCalendarWeek();
            Date fromDate = CalendarUtil.getStartDayForWeek(locale, cal.getTime());
            Date toDate = CalendarUtil.getEndDayForYear(locale, cal.getTime());
            model.setFrom(CalendarUtil.DATE_FORMAT_DATECHOOSER.format(fromDate));
            model.setTo(CalendarUtil.DATE_FORMAT_DATECHOOSER.format(toDate));

            Double[] defaultValues = capacityWeekService.getDefaultWeeklyCapacity();
            model.setWeekValues(defaultValues);

            Collection<ResourcePlaningResource> resourceList = rpResourceService.getResourceList();
            model.setResourceList(resourceList);

            Long selectedResource = 0L;
            model.setSelectedResource(selectedResource);

            model.setExtendFilter(Boolean.TRUE);

            needsValidation = true;
        }

        if(operation.equals("selectedResourceChanged")){
            model.setSelectedResourceChanged(false);
            needsValidation = true;
        }

        // pre validation
        if(operation.equals("validateCapacityValue") || needsValidation){

            Long selectedResource = model.getSelectedResource();
            String numberValidationErrorMessage = validateWeekConvertableNumbers(model);
            if (!numberValidationErrorMessage.isEmpty()) {
                model.setErrorMessage(numberValidationErrorMessage);
                return Response.ok(model).build();
            }
            String weekValidationErrorMessage = validateWeekValues(model);
            if (!weekValidationErrorMessage.isEmpty()) {
                model.setErrorMessage(weekValidationErrorMessage);
                return Response.ok(model).build();
            }
            String weekSumErrorMessage = validateWeekSum(model);
            if (!weekSumErrorMessage.isEmpty()) {
                model.setErrorMessage(weekSumErrorMessage);
                return Response.ok(model).build();
            }
            if (selectedResource != 0l && selectedResource != -1l) {
                Double sum = ValidationUtil.sumWeekValuesForPeriod(model, from, to);
                if (!capacityWeekService.validateCapacitySumOnPlannedAbsence(locale, selectedResource, from.getTime(), to.getTime(), sum)) {
                    model.setErrorMessage(i18nResolver.getText("naomi.templates.js.jirarp.absence.board.message.validate.capacity.sum"));
                }
            }
        }

        // Until the client marks the model as saved, a call only adjusts dates, sets messages and
        // returns.
        if(!model.isSaved()){
            return Response.ok(model).build();
        }

        Long selectedResource = model.getSelectedResource();
        // The resource is looked up by its Jira id before branching and is reported back as
        // changedResource.
        ResourcePlaningResource resource = rpResourceService.getResourcePlaningResourceByJiraId(selectedResource);
        Double[] capacityValues = model.getWeekValues();

        if (operation.equals("spreadInPeriod")) {
            if (model.getSelectedResource() != Long.valueOf(-1l)  && model.getSelectedResource() != Long.valueOf(0l)) {
                capacityWeekService.addCapacitiesForPeriod(locale, selectedResource, from, to, capacityValues);
                model.setChangedResource(resource);

                // The resource's mapped id is added to the user's current capacity filter only if
                // it is not there yet. The filter is checked with the id and a comma appended to
                // the stored text, and an overfull filter only sets the literal warning.
                if(model.isExtendFilter()){
                    int filterId = ResourcePlaningUtil.getFilterId(configResourceService.getCapacityFilterString(authContext.getLoggedInUser().getKey()));
                    int mappedResourceId = rpResourceService.getResourcesMappingId(selectedResource);
                    Filter filter = filterController.getFilterById(filterId);
                    if(filter != null){
                        Map<Integer,Integer> resourceIds = ResourcePlaningUtil.convertStringToFilter(filter.getResourceFilter());
                        if(!resourceIds.containsKey(mappedResourceId)){
                            String resourceFilter = filter.getResourceFilter();
                            // filter content validation
                            if(!ValidationUtil.validateFilterContents(resourceFilter + mappedResourceId + ",")){
                                model.setWarnMessage("To many resources, filter not extended");
                            }else{
                                filterController.addResourceIdToFilter(filterId,mappedResourceId);
                            }
                        }
                    }
                }
            }
        } else if (operation.equals("spreadInWeek")) {

            // clear() drops the current date and time fields, so only the year and week-of-year
            // given by the model decide the calendar.
            Calendar weekToDistribute = Calendar.getInstance(locale);
            weekToDistribute.clear();
            weekToDistribute.set(Calendar.YEAR, model.getYear());
            weekToDistribute.set(Calendar.WEEK_OF_YEAR, model.getWeek());

            if (!ValidationUtil.validateSingleWeekValue(model.getCapacityValue())) {
                String message = i18nResolver.getText("naomi.templates.js.jirarp.capacity.board.message.validate.single.week.value");
                model.setErrorMessage(message);
                return Response.ok(model).build();
            }
            capacityWeekService.distributeCapacityForWeek(locale, selectedResource, weekToDistribute, model.getCapacityValue());
            // The value actually written is read back for that week and resource and returned as
            // singleValueResult.
            Double writtenValue = capacityWeekService.getWeekSubSectionSum(locale, weekToDistribute, selectedResource);
            model.setSingleValueResult(writtenValue);
            model.setChangedResource(resource);
        }
        // reset saved flag
        model.setSaved(false);
        return Response.ok(model).build();
    }

    // Returns an empty string when valid, and callers test isEmpty. Any exception while summing
    // maps to the number-format message. The sum itself must then pass the same rule as a single
    // week value.
    private String validateWeekSum(AddCapacityValueModel model){

        Double retval;
        try {
            retval = ValidationUtil.sumWeekValues(model);
        } catch (Exception e) {
            return i18nResolver.getText("naomi.templates.js.jirarp.capacity.board.message.validate.no.number.format");
        }

        if (!ValidationUtil.validateSingleWeekValue(retval)) {
            return i18nResolver.getText("naomi.templates.js.jirarp.capacity.board.message.validate.week");
        }
        return "";
    }

    // Checks the days from Monday to Sunday and returns the number-format message for the first
    // null. It runs before validateWeekValues, so that method sees non-null values.
    private String validateWeekConvertableNumbers(AddCapacityValueModel model){

        // validation of convertable numbers
        if (model.getMondayValue() == null) {
            return i18nResolver.getText("naomi.templates.js.jirarp.capacity.board.message.validate.no.number.format");
        }
        if (model.getTuesdayValue() == null) {
            return i18nResolver.getText("naomi.templates.js.jirarp.capacity.board.message.validate.no.number.format");
        }
        if (model.getWednesdayValue() == null) {
            return i18nResolver.getText("naomi.templates.js.jirarp.capacity.board.message.validate.no.number.format");
        }
        if (model.getThursdayValue() == null) {
            return i18nResolver.getText("naomi.templates.js.jirarp.capacity.board.message.validate.no.number.format");
        }
        if (model.getFridayValue() == null) {
            return i18nResolver.getText("naomi.templates.js.jirarp.capacity.board.message.validate.no.number.format");
        }
        if (model.getSaturdayValue() == null) {
            return i18nResolver.getText("naomi.templates.js.jirarp.capacity.board.message.validate.no.number.format");
        }
        if (model.getSundayValue() == null) {
            return i18nResolver.getText("naomi.templates.js.jirarp.capacity.board.message.validate.no.number.format");
        }
        return "";
    }

    // Returns the same day message for the first day, Monday to Sunday, that fails
    // validateWeekDay, and an empty string when all pass.
    private String validateWeekValues(AddCapacityValueModel model){

        if (!ValidationUtil.validateWeekDay(model.getMondayValue())) {
            return i18nResolver.getText("naomi.templates.js.jirarp.capacity.board.message.validate.day");
        }
        if (!ValidationUtil.validateWeekDay(model.getTuesdayValue())) {
            return i18nResolver.getText("naomi.templates.js.jirarp.capacity.board.message.validate.day");
        }
        if (!ValidationUtil.validateWeekDay(model.getWednesdayValue())) {
            return i18nResolver.getText("naomi.templates.js.jirarp.capacity.board.message.validate.day");
        }
        if (!ValidationUtil.validateWeekDay(model.getThursdayValue())) {
            return i18nResolver.getText("naomi.templates.js.jirarp.capacity.board.message.validate.day");
        }
        if (!ValidationUtil.validateWeekDay(model.getFridayValue())) {
            return i18nResolver.getText("naomi.templates.js.jirarp.capacity.board.message.validate.day");
        }
        if (!ValidationUtil.validateWeekDay(model.getSaturdayValue())) {
            return i18nResolver.getText("naomi.templates.js.jirarp.capacity.board.message.validate.day");
        }
        if (!ValidationUtil.validateWeekDay(model.getSundayValue())) {
            return i18nResolver.getText("naomi.templates.js.jirarp.capacity.board.message.validate.day");
        }
        return "";
    }
}
