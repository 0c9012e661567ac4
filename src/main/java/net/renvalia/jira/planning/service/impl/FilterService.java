/*
 * Exposes a JSON REST resource for three kinds of saved filter: assignment filters, which hold
 * both projects and resources, and absence and capacity filters, which hold only resources.
 * Endpoints that act for the user first map the Jira user to a planning resource id. They then use
 * the filter controller for storage and the project and resource controllers for option lists.
 * Context endpoints resolve the current selection from a per-user string kept by the config
 * service, fall back to the user's default filter and write that id back. The new-filter endpoints
 * run a round-trip form: the client posts the whole model with an operation name, one branch edits
 * its lists, and the model is returned.
 */
package net.renvalia.jira.planning.service.impl;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.renvalia.jira.planning.controller.IFilterController;
import net.renvalia.jira.planning.controller.impl.ResourcePlaningProjectController;
import net.renvalia.jira.planning.controller.impl.ResourcePlaningResourceController;
import net.renvalia.jira.planning.model.FilterContextModel;
import net.renvalia.jira.planning.model.FilterView;
import net.renvalia.jira.planning.model.NewFilterModel;
import net.renvalia.jira.planning.model.ResourcePlaningProject;
import net.renvalia.jira.planning.model.ResourcePlaningResource;
import net.renvalia.jira.planning.model.ao.Filter;
import net.renvalia.jira.planning.service.IConfigResourceService;
import net.renvalia.jira.planning.util.ResourcePlaningUtil;
import net.renvalia.jira.planning.util.ValidationUtil;

import org.apache.commons.beanutils.BeanComparator;

/**
 * All endpoints below sit under the /filter path; request bodies are read as JSON into the model
 * classes and each Response entity is written back as JSON.
 */
@Path("/filter")
@Consumes({ MediaType.APPLICATION_JSON})
@Produces({ MediaType.APPLICATION_JSON})
public class FilterService {
	// Supplies planned project lists and the project mappings used when projects are added to or
	// removed from an assignment filter.
	private final ResourcePlaningProjectController rpProjectService;
	// Maps Jira users to planning resource ids and supplies resource lists, favorite filters and
	// resources resolved by mapped id.
	private final ResourcePlaningResourceController rpResourceService;
	private final JiraAuthenticationContext authContext;
	// Holds per-user filter selection strings keyed by the Jira user key: one for the plan-project
	// view and one for capacity, the latter also read and written by the absence endpoints.
	private final IConfigResourceService configResourceService;
	// Persists filters: lookup by id, add, change contents, rename, remove, name checks,
	// assignment tests and the per-user default filter ids.
	private final IFilterController filterController;

	public FilterService(final ResourcePlaningProjectController rpProjectService,
						 final ResourcePlaningResourceController rpResourceService,
						 JiraAuthenticationContext authContext,
						 IConfigResourceService configResourceService,
						 IFilterController filterController) {
		// Each dependency is checked here, so a missing collaborator fails with a
		// NullPointerException when the resource is built rather than at the first request.
		this.rpProjectService = Preconditions.checkNotNull(rpProjectService);
		this.rpResourceService = Preconditions.checkNotNull(rpResourceService);
		this.authContext = Preconditions.checkNotNull(authContext);
		this.configResourceService = Preconditions.checkNotNull(configResourceService);
		this.filterController = Preconditions.checkNotNull(filterController);
	}

    //****************************REMOVE FILTER************************
    @POST
	@Path("removeFilter/{filterId}/")
    public Response removeFilterActions(@PathParam("filterId") String filterId) {
        // The path segment must be a decimal integer; anything else throws NumberFormatException
        // before the controller is reached.
        int filter = Integer.parseInt(filterId);
		// Removal is left wholly to the controller; the response is a bare 200 with no body.
		this.filterController.removeFilterById(filter);
        return Response.ok().build();
    }

    //**************************   FILTER   ****************************
    @GET
    @Path("filterAssignmentContext")
    public Response getFilterContext() {
        // Needs a logged-in user, since getId() is called on the result without a check.
        ApplicationUser user = authContext.getLoggedInUser();
        // Filter lookups in this class are keyed by this planning resource id, not by the Jira
        // user id.
        int resourceId = rpResourceService.getResourcesMappingId(user.getId());
        // The user's own assignment filters come from the controller's resource-and-project list
        // and are converted to views for the client.
        FilterView[] myFilters = ResourcePlaningUtil.buildFilterViews(filterController.getResourceAndProjectFilterByResourceId(resourceId));
        // Favorites already arrive as views, so they need no conversion.
        FilterView[] favoriteFilters = rpResourceService.getFavoriteFiltersForUserKey(resourceId);
        FilterContextModel model = new FilterContextModel(myFilters, favoriteFilters);
        // Resolves the stored plan-project selection string to an id; a result of 0 is treated
        // below as no selection.
        int filterId = ResourcePlaningUtil.getFilterId(configResourceService.getPlanProjectFilterString(authContext.getLoggedInUser().getKey()));
        // With no selection, the user's default assignment filter is chosen and its id stored as a
        // string, so the next call finds it directly.
        if(filterId == 0){
        	filterId = filterController.getDefaultAssignmentFilterIdForUser(resourceId);
            configResourceService.setPlanProjectFilterString(authContext.getLoggedInUser().getKey(), filterId+"");
        }
        // A stored id can name a filter that has since been removed; a null lookup falls back to
        // the default again and overwrites the stored string.
        Filter filter = filterController.getFilterById(filterId);
        if(filter == null){
        	filterId = filterController.getDefaultAssignmentFilterIdForUser(resourceId);
        	configResourceService.setPlanProjectFilterString(authContext.getLoggedInUser().getKey(), filterId+"");
        	filter = filterController.getFilterById(filterId);
        }
		// The current filter goes out both as a full view and, on the next line, as the selected
		// id the client posts back.
		model.setCurrentFilterObject(ResourcePlaningUtil.buildFilterView(filter));
		model.setSelectedFilter(filterId);
		return Response.ok(model).build();
    }

    @POST
    @Path("filterAssignmentContext")
    public Response getFilterContext(FilterContextModel model){
        ApplicationUser user = authContext.getLoggedInUser();
        int resourceId = rpResourceService.getResourcesMappingId(user.getId());
        // The client picks the filter by posting selectedFilter; an existing filter is used as
        // given, and the stored selection string is not updated on that path.
        Filter filter = filterController.getFilterById(model.getSelectedFilter());
        if(filter == null){
        	// Only when the posted id has no filter does this fall back to the default assignment
        	// filter, store it and hand the corrected id back to the client.
        	int filterId = filterController.getDefaultAssignmentFilterIdForUser(resourceId);
        	configResourceService.setPlanProjectFilterString(authContext.getLoggedInUser().getKey(), filterId+"");
            filter = filterController.getFilterById(filterId);
            model.setSelectedFilter(filterId);
        }
        model.setCurrentFilterObject(ResourcePlaningUtil.buildFilterView(filter));
        // The filter lists are rebuilt on every post, so filters created or removed since the last
        // call show up.
        FilterView[] myFilters = ResourcePlaningUtil.buildFilterViews(filterController.getResourceAndProjectFilterByResourceId(resourceId));
        FilterView[] favoriteFilters = rpResourceService.getFavoriteFiltersForUserKey(resourceId);
        model.setFavoriteFilterList(favoriteFilters);
        model.setUserFilterList(myFilters);
        return Response.ok(model).build();
    }

    @POST
    @Path("checkProjectFilter")
    public Response checkProjectFilter(NewFilterModel model) {
        ApplicationUser user = authContext.getLoggedInUser();
        int resourceId = rpResourceService.getResourcesMappingId(user.getId());
        // A missing body is replaced by an empty model so the response can still carry an error
        // message.
        if (model == null) {
            model = new NewFilterModel(null, null);
        }
        // A missing or empty new name is rejected before any lookup.
        if (model == null || model.getChangedFilterName() == null || model.getChangedFilterName().length() == 0) {
            model.setErrorMessage("Filtername can not be empty");
        } else {
            // Renaming to the current name, compared ignoring case, is accepted without a lookup:
            // changing "Team A" to "team a" clears the error and never asks the controller.
            if (model.getChangedFilterName().equalsIgnoreCase(model.getFilterName())) {
                model.setErrorMessage("");
            } else {
                // Passes TRUE, the flag also given to add when an assignment filter is saved; the
                // resource-only check below passes FALSE.
                boolean isChangeable = filterController.checkFilterName(resourceId, model.getChangedFilterName(), Boolean.TRUE);
                // Success is reported as an empty error message rather than by status; the
                // response is 200 in every case.
                if (!isChangeable) {
                    model.setErrorMessage("Filtername already exists");
                } else {
                    model.setErrorMessage("");
                }
            }
        }
        return Response.ok(model).build();
    }

    @POST
    @Path("checkResourceFilter")
    public Response checkResourceFilter(NewFilterModel model) {
        ApplicationUser user = authContext.getLoggedInUser();
        int resourceId = rpResourceService.getResourcesMappingId(user.getId());
        if (model == null) {
            model = new NewFilterModel(null, null);
        }
        if (model == null || model.getChangedFilterName() == null || model.getChangedFilterName().length() == 0) {
            model.setErrorMessage("Filtername can not be empty");
        } else {
            if (model.getChangedFilterName().equalsIgnoreCase(model.getFilterName())) {
                model.setErrorMessage("");
            } else {
                // Same as the project check except for the FALSE flag, which matches the flag
                // passed to add when absence or capacity filters are saved.
                boolean isChangeable = filterController.checkFilterName(resourceId, model.getChangedFilterName(), Boolean.FALSE);
                if (!isChangeable) {
                    model.setErrorMessage("Filtername already exists");
                } else {
                    model.setErrorMessage("");
                }
            }
        }
        return Response.ok(model).build();
    }

    //******************************NEW FILTER ASSIGNMENT**********************
    @GET
    @Path("newAssignmentFilter")
    public Response getNewFilter() {
        // Options are the planned resource and project lists, and the filtered lists start empty,
        // so this returns a blank assignment form.
        Collection<ResourcePlaningResource> resourceOptions = rpResourceService.getPlanResourceList();
        Collection<ResourcePlaningProject> projectOptions = rpProjectService.getPlannedProjectList();
        ArrayList<ResourcePlaningResource> filteredResources = new ArrayList<ResourcePlaningResource>();
        ArrayList<ResourcePlaningProject> filteredProjects = new ArrayList<ResourcePlaningProject>();
        //empty Filter
        NewFilterModel model = new NewFilterModel(projectOptions, resourceOptions);
        // Id 0 marks a form not tied to any saved filter.
        model.setFilterId(0);
        model.setFilterName("");
        model.resetMessages();
        //setup available Objects
        model.setAvailableProjects(projectOptions);
        // The options are set explicitly after construction, so the form does not depend on what
        // the constructor did with them.
        model.setAvailableResources(resourceOptions);
        //set sorted Lists
        Comparator<ResourcePlaningResource> resourceComparator = new BeanComparator(ResourcePlaningResource.RESOURCE_SORT_FIELD);
        Collections.sort(filteredResources, resourceComparator);
        model.setFilteredResources(filteredResources);
        Comparator<ResourcePlaningProject> projectComparator = new BeanComparator(ResourcePlaningProject.PROJECT_SORT_FIELD);
        Collections.sort(filteredProjects, projectComparator);
        model.setFilteredProjects(filteredProjects);
        return Response.ok(model).build();
    }

    @POST
    @Path("newAssignmentFilter")
    public Response addNewAssignmentFilter(NewFilterModel model) {

        // The operation is read before reset() runs, so the branch chosen below reflects what the
        // client sent.
        String operation = model.getOperation();
        model.reset();
        ApplicationUser user = authContext.getLoggedInUser();
        // Resolved before the empty-operation check, so even a post with no operation needs a
        // logged-in user.
        int resourceId = rpResourceService.getResourcesMappingId(user.getId());
        // With no operation the model is returned as reset left it.
        if (operation == null || operation.length() == 0) {
            return Response.ok(model).build();
        }

        // Operation names are matched ignoring case in separate if blocks; since the names all
        // differ, at most one block runs, and an unknown name falls through to return the reset
        // model.
        if (operation.equalsIgnoreCase("editFilter")) {
            int filterId = model.getFilterId();
            // A missing or stale filter id falls back to the user's default assignment filter, and
            // the corrected id is written into the model.
            Filter filter = filterController.getFilterById(filterId);
            if(filter == null){
            	filterId = filterController.getDefaultAssignmentFilterIdForUser(resourceId);
            	model.setFilterId(filterId);
            	filter = filterController.getFilterById(filterId);
            }

            // Fresh option lists are loaded, so an edit starts from the full planned lists rather
            // than what the client posted.
            Collection<ResourcePlaningResource> resourceOptions = rpResourceService.getPlanResourceList();
            Collection<ResourcePlaningProject> projectOptions = rpProjectService.getPlannedProjectList();
            //setup filtered Objects
            ArrayList<ResourcePlaningProject> filterProjects = new ArrayList<ResourcePlaningProject>(rpProjectService.getProjectListForFilterId(filterId, true));
            ArrayList<ResourcePlaningResource> filterResources = new ArrayList<ResourcePlaningResource>(rpResourceService.getResourceListForProjectFilterId(filterId, true));
            //setup reduced available Objects
            model.setAvailableProjects(reduceAvailableProjects(projectOptions, filterProjects));
            // As for projects just above, resources already in the filter are removed from the
            // options so they are not offered again.
            model.setAvailableResources(reduceAvailableResources(resourceOptions, filterResources));
            //setup sorted Object Lists fFiltered Resurces
            Comparator<ResourcePlaningResource> resourceComparator = new BeanComparator(ResourcePlaningResource.RESOURCE_SORT_FIELD);
            Collections.sort(filterResources, resourceComparator);
            model.setFilteredResources(filterResources);
            Comparator<ResourcePlaningProject> projectComparator = new BeanComparator(ResourcePlaningProject.PROJECT_SORT_FIELD);
            Collections.sort(filterProjects, projectComparator);
            model.setFilteredProjects(filterProjects);

            // The loaded name goes into filterName, which the check endpoints compare a changed
            // name against.
            model.setFilterName(filter.getFilterName());
            model.resetMessages();
        }

        // Updates an existing filter in place: contents are validated, saved, and then a rename is
        // attempted.
        if (operation.equalsIgnoreCase("changeFilter")) {
            int filterId = model.getFilterId();
            // Projects are validated before resources; the first failure returns an error and
            // nothing is saved.
            String projectFilter = getProjectFilterString(model);
            if (!ValidationUtil.validateFilterContents(projectFilter)) {
                model.setErrorMessage("To many projects, please select less");
                return Response.ok(model).build();
            }
            String resourceFilter = getResourceFilterString(model);
            if (!ValidationUtil.validateFilterContents(resourceFilter)) {
                model.setErrorMessage("To many resources, please select less");
                return Response.ok(model).build();
            }
            // change stores the comma-separated id strings and returns the updated filter, whose
            // name drives the rename test.
            Filter filter = filterController.change(filterId, resourceFilter, projectFilter);
            // A rename is tried only when the changed name differs ignoring case; if the name is
            // taken, the contents stay saved under the old name and no error is set.
            if (!filter.getFilterName().equalsIgnoreCase(model.getChangedFilterName())) {
                boolean isChangeable = filterController.checkFilterName(resourceId, model.getChangedFilterName(), Boolean.TRUE);
                if (isChangeable) {
                    filterController.changeFilterName(filterId, model.getChangedFilterName());
                    // Reloaded so the model receives the new name.
                    filter = filterController.getFilterById(filterId);
                }
            }
            //setup filtered Objects
            ArrayList<ResourcePlaningProject> filterProjects = new ArrayList<ResourcePlaningProject>(rpProjectService.getProjectListForFilterId(filterId, true));
            // Both lists are read back from storage after saving, so the response shows what was
            // persisted rather than the posted lists.
            ArrayList<ResourcePlaningResource> filterResources = new ArrayList<ResourcePlaningResource>(rpResourceService.getResourceListForProjectFilterId(filterId, true));
            //setup reduced available Objects
            model.setAvailableProjects(reduceAvailableProjects(model.getAvailableProjects(), filterProjects));
            // Unlike editFilter, the client's posted option lists are reduced here instead of
            // freshly loaded ones.
            model.setAvailableResources(reduceAvailableResources(model.getAvailableResources(), filterResources));
            //setup sorted Object Lists fFiltered Resurces
            Comparator<ResourcePlaningResource> resourceComparator = new BeanComparator(ResourcePlaningResource.RESOURCE_SORT_FIELD);
            Collections.sort(filterResources, resourceComparator);
            model.setFilteredResources(filterResources);
            Comparator<ResourcePlaningProject> projectComparator = new BeanComparator(ResourcePlaningProject.PROJECT_SORT_FIELD);
            Collections.sort(filterProjects, projectComparator);
            model.setFilteredProjects(filterProjects);

            model.setFilterName(filter.getFilterName());
        }

        // Applies the current selection without naming it by writing it into the user's default
        // assignment filter, whose id and name are then returned.
        if (operation.equalsIgnoreCase("applyFilter")) {
            String projectFilter = getProjectFilterString(model);
            if (!ValidationUtil.validateFilterContents(projectFilter)) {
                model.setErrorMessage("To many projects, please select less");
                return Response.ok(model).build();
            }
            String resourceFilter = getResourceFilterString(model);
            if (!ValidationUtil.validateFilterContents(resourceFilter)) {
                model.setErrorMessage("To many resources, please select less");
                return Response.ok(model).build();
            }
            // The default filter id comes from the controller for this resource, and change
            // overwrites its contents.
            int filterId = filterController.getDefaultAssignmentFilterIdForUser(resourceId);
            Filter filter = filterController.change(filterId, resourceFilter, projectFilter);
            Collection<ResourcePlaningProject> filterProjects = rpProjectService.getProjectListForFilterId(filter.getID(), true);
            Collection<ResourcePlaningResource> filterResources = rpResourceService.
                    getResourceListForProjectFilterId(filter.getID(), true);
            // The lists are set in the order storage returns them; unlike editFilter and
            // changeFilter, no sort is applied here.
            model.setFilteredProjects(filterProjects);
            model.setFilteredResources(filterResources);
            model.setAvailableProjects(reduceAvailableProjects(model.getAvailableProjects(), filterProjects));
            model.setAvailableResources(reduceAvailableResources(model.getAvailableResources(), filterResources));
            model.setFilterName(filter.getFilterName());
            model.setFilterId(filter.getID());
        }

        // Moves the posted selected resource ids from the options into the filtered list in memory
        // only; nothing is stored until changeFilter, applyFilter or saveFilter runs.
        if (operation.equalsIgnoreCase("addResources")) {
            // selectedResourceIds must be non-null, since its length is read without a check.
            Long[] selectedResources = model.getSelectedResourceIds();
            // The posted list is copied, so the model's list is replaced rather than changed.
            ArrayList<ResourcePlaningResource> filteredResources = new ArrayList<ResourcePlaningResource>(model.getFilteredResources());
            for (int i = 0; i < selectedResources.length; i++) {
                // An id with no existing mapping gets one created through the resource controller.
                ResourcePlaningResource resource = rpResourceService.getResourcesByMappedId(selectedResources[i]);
                if (resource == null)
                    resource = rpResourceService.createResourceById(selectedResources[i]);
                // contains relies on the resource's equals, so re-adding a resource already in the
                // filter keeps a single copy.
                if (!filteredResources.contains(resource)) {
                    filteredResources.add(resource);
                }
            }
            // The option is compared exactly to "true" here, while the toggle branches compare
            // ignoring case. When set, project options become the projects assigned to the
            // filtered resources, minus those already filtered.
            if (model.getFilterByResourcesOption() != null && model.getFilterByResourcesOption().equals("true")) {
                model.setAvailableProjects(reduceAvailableProjects(filterProjectsByResources(filteredResources), model.getFilteredProjects()));
            }
            // Newly added resources are removed from the options so they are not listed on both
            // sides.
            model.setAvailableResources(reduceAvailableResources(model.getAvailableResources(), filteredResources));
            Comparator<ResourcePlaningResource> comp = new BeanComparator(ResourcePlaningResource.RESOURCE_SORT_FIELD);
            Collections.sort(filteredResources, comp);
            // The sorted list is stored before the filter string is built, because
            // getResourceFilterString reads the model's list; building it earlier would validate
            // the old selection.
            model.setFilteredResources(filteredResources);
            String resourceFilter = getResourceFilterString(model);
            // An oversized selection only warns here, unlike the saving branches which return an
            // error, so the added resources are kept.
            if (!ValidationUtil.validateFilterContents(resourceFilter)) {
                model.setWarnMessage("To many resources, please select less");
            }
        }

        if (operation.equalsIgnoreCase("addProjects")) {
            // Mirror of addResources for projects, keyed by Jira project id and creating a project
            // mapping when none exists.
            Long[] selectedProjects = model.getSelectedProjectIds();
            ArrayList<ResourcePlaningProject> filteredProjects = new ArrayList<ResourcePlaningProject>(model.getFilteredProjects());
            for (int i = 0; i < selectedProjects.length; i++) {
                ResourcePlaningProject project = rpProjectService.getProjectMappingByJiraId(selectedProjects[i]);
                if (project == null)
                    project = rpProjectService.createProjectMappingById(selectedProjects[i]);
                if (!filteredProjects.contains(project)) {
                    filteredProjects.add(project);
                }
            }
            // With resources narrowed by projects, resource options become those assigned to the
            // filtered projects, minus those already filtered.
            if (model.getFilterByProjectsOption() != null && model.getFilterByProjectsOption().equals("true")) {
                model.setAvailableResources(reduceAvailableResources(filterResourcesByProjects(filteredProjects), model.getFilteredResources()));
            }
            model.setAvailableProjects(reduceAvailableProjects(model.getAvailableProjects(), filteredProjects));
            Comparator<ResourcePlaningProject> projectComparator = new BeanComparator(ResourcePlaningProject.PROJECT_SORT_FIELD);
            Collections.sort(filteredProjects, projectComparator);
            model.setFilteredProjects(filteredProjects);
            String projectFilter = getProjectFilterString(model);
            if (!ValidationUtil.validateFilterContents(projectFilter)) {
                model.setWarnMessage("To many projects, please select less");
            }
        }

        // Removal edits the model's posted lists in place; removed resources are appended to the
        // options unsorted.
        if (operation.equalsIgnoreCase("removeResources")) {
            Long[] selectedResources = model.getSelectedResourceIds();
            for (int i = 0; i < selectedResources.length; i++) {
                // No mapping is created here; whatever the lookup returns is removed and added as
                // is.
                ResourcePlaningResource resource = rpResourceService.getResourcesByMappedId(selectedResources[i]);
                model.getFilteredResources().remove(resource);
                model.getAvailableResources().add(resource);
            }
            // Project options are rebuilt from the remaining resources, so a project reachable
            // only through a removed resource drops out.
            if (model.getFilterByResourcesOption() != null && model.getFilterByResourcesOption().equals("true")) {
                model.setAvailableProjects(reduceAvailableProjects(filterProjectsByResources(model.getFilteredResources()), model.getFilteredProjects()));
            }
            // The remaining selection is checked again and only warns if it is still too large.
            String resourceFilter = getResourceFilterString(model);
            if (!ValidationUtil.validateFilterContents(resourceFilter)) {
                model.setWarnMessage("To many resources, please select less");
            }
        }

        // Mirror of removeResources for projects; with the project option set, resource options
        // are rebuilt from the remaining projects.
        if (operation.equalsIgnoreCase("removeProjects")) {
            Long[] selectedProjects = model.getSelectedProjectIds();
            for (int i = 0; i < selectedProjects.length; i++) {
                ResourcePlaningProject project = rpProjectService.getProjectMappingByJiraId(selectedProjects[i]);
                model.getFilteredProjects().remove(project);
                model.getAvailableProjects().add(project);
            }
            if (model.getFilterByProjectsOption() != null && model.getFilterByProjectsOption().equals("true")) {
                model.setAvailableResources(reduceAvailableResources(filterResourcesByProjects(model.getFilteredProjects()), model.getFilteredResources()));
            }
            String projectFilter = getProjectFilterString(model);
            if (!ValidationUtil.validateFilterContents(projectFilter)) {
                model.setWarnMessage("To many projects, please select less");
            }
        }

        //filter resources by projects
        if (operation.equalsIgnoreCase("toggleFilterByProjects")) {
            // The option value must be non-null when this operation is sent, since
            // equalsIgnoreCase is called on it.
            String checked = model.getFilterByProjectsOption();
            // Checked narrows resource options to those assigned to the filtered projects;
            // unchecked restores the full planned resource list. Either way, resources already
            // filtered are removed.
            if (checked.equalsIgnoreCase("true")) {
                Collection<ResourcePlaningResource> resourceOptions = filterResourcesByProjects(model.getFilteredProjects());
                model.setAvailableResources(reduceAvailableResources(resourceOptions, model.getFilteredResources()));
            } else {
                Collection<ResourcePlaningResource> resourceOptions = rpResourceService.getPlanResourceList();
                model.setAvailableResources(reduceAvailableResources(resourceOptions, model.getFilteredResources()));
            }
        }

        // Same toggle for projects: options narrow to those assigned to the filtered resources, or
        // return to the full planned project list.
        if (operation.equalsIgnoreCase("toggleFilterByResources")) {
            String checked = model.getFilterByResourcesOption();
            if (checked.equalsIgnoreCase("true")) {
                Collection<ResourcePlaningProject> projectOptions = filterProjectsByResources(model.getFilteredResources());
                model.setAvailableProjects(reduceAvailableProjects(projectOptions, model.getFilteredProjects()));
            } else {
                Collection<ResourcePlaningProject> projectOptions = rpProjectService.getPlannedProjectList();
                model.setAvailableProjects(reduceAvailableProjects(projectOptions, model.getFilteredProjects()));
            }
        }

        // Saving creates a new filter; the name check runs first, so a taken name returns before
        // any validation.
        if (operation.equalsIgnoreCase("saveFilter")) {
            boolean isChangeable = filterController.checkFilterName(resourceId, model.getFilterName(), Boolean.TRUE);
            if (!isChangeable) {
                model.setErrorMessage("Filtername already exists");
                // Only this error path clears the operation before returning.
                model.setOperation("");
                return Response.ok(model).build();
            }
            String projectFilter = getProjectFilterString(model);
            if (!ValidationUtil.validateFilterContents(projectFilter)) {
                model.setErrorMessage("To many projects, please select less");
                return Response.ok(model).build();
            }
            String resourceFilter = getResourceFilterString(model);
            if (!ValidationUtil.validateFilterContents(resourceFilter)) {
                model.setErrorMessage("To many resources, please select less");
                return Response.ok(model).build();
            }
            // The owning resource's key is stored with the filter alongside its id.
            ResourcePlaningResource resource = rpResourceService.getResourceById(resourceId);
            // TRUE is the same flag used when assignment filter names are checked.
            Filter filter = filterController.add(resourceId, resource.getKey(), model.getFilterName(), Boolean.TRUE, resourceFilter, projectFilter);
            // After saving, the form goes back to blank: empty filtered lists, freshly loaded
            // options, cleared toggles and name; only the new filter id carries over.
            Collection<ResourcePlaningResource> filteredResources = new ArrayList<ResourcePlaningResource>();
            Collection<ResourcePlaningProject> filteredProjects = new ArrayList<ResourcePlaningProject>();
            Collection<ResourcePlaningProject> projectOptions = rpProjectService.getPlannedProjectList();
            Collection<ResourcePlaningResource> resourceOptions = rpResourceService.getPlanResourceList();
            model.setFilterId(filter.getID());
            model.setFilteredResources(filteredResources);
            model.setFilteredProjects(filteredProjects);
            model.setAvailableProjects(projectOptions);
            model.setAvailableResources(resourceOptions);
            model.setFilterByProjectsOption("");
            model.setFilterByResourcesOption("");
            model.setFilterName("");
        }

        // Unlike the absence and capacity forms, this method does not clear the operation before
        // responding.
        return Response.ok(model).build();
    }

    //**********************  FILTER ABSENSE *************************

    @GET
    @Path("filterAbsenceContext")
    public Response getAbsenceFilterContext() {
        // Works like the assignment context, but over the user's resource filters and the default
        // resource filter id.
        ApplicationUser user = authContext.getLoggedInUser();
        int resourceId = rpResourceService.getResourcesMappingId(user.getId());
        FilterView[] myFilters = ResourcePlaningUtil.buildFilterViews(filterController.getResourceFilterByResourceId(resourceId));
        FilterView[] favoriteFilters = rpResourceService.getFavoriteFiltersForUserKey(resourceId);
        FilterContextModel model = new FilterContextModel(myFilters, favoriteFilters);
        // The selection is read from the capacity filter string, the same one the capacity context
        // endpoints use, so the absence and capacity views share one stored selection.
        int filterId = ResourcePlaningUtil.getFilterId(configResourceService.getCapacityFilterString(authContext.getLoggedInUser().getKey()));
        // A result of 0 falls back to the default resource filter, whose id is then stored.
        if(filterId == 0){
        	filterId = filterController.getDefaultResourceFilterIdForUser(resourceId);
        	configResourceService.setCapacityFilterString(authContext.getLoggedInUser().getKey(), filterId+"");
        }
        // A stored id whose filter no longer exists is replaced the same way.
        Filter filter = filterController.getFilterById(filterId);
        if(filter == null){
        	filterId = filterController.getDefaultResourceFilterIdForUser(resourceId);
        	configResourceService.setCapacityFilterString(authContext.getLoggedInUser().getKey(), filterId+"");
        	filter = filterController.getFilterById(filterId);
        }
		model.setCurrentFilterObject(ResourcePlaningUtil.buildFilterView(filter));
		model.setSelectedFilter(filterId);
        return Response.ok(model).build();
    }

	@POST
	@Path("filterAbsenceContext")
	public Response getAbsenceFilterContext(FilterContextModel model){
        ApplicationUser user = authContext.getLoggedInUser();
        int resourceId = rpResourceService.getResourcesMappingId(user.getId());
		// A posted id that has a filter is used as is; otherwise the default resource filter is
		// chosen, stored under the capacity string and returned as the new selection.
		Filter filter = filterController.getFilterById(model.getSelectedFilter());
		if(filter == null){
        	int filterId = filterController.getDefaultResourceFilterIdForUser(resourceId);
        	configResourceService.setCapacityFilterString(authContext.getLoggedInUser().getKey(), filterId+"");
            filter = filterController.getFilterById(filterId);
            model.setSelectedFilter(filterId);
        }
		model.setCurrentFilterObject(ResourcePlaningUtil.buildFilterView(filter));
		// Lists are rebuilt on each post from the user's resource filters and favorites.
		FilterView[] myFilters = ResourcePlaningUtil.buildFilterViews(filterController.getResourceFilterByResourceId(resourceId));
		FilterView[] favoriteFilters = rpResourceService.getFavoriteFiltersForUserKey(resourceId);
		model.setFavoriteFilterList(favoriteFilters);
		model.setUserFilterList(myFilters);
		return Response.ok(model).build();
	}


    //*******************    NEW FILER ABSENCE     ****************************
    @GET
    @Path("newAbsenceFilter")
    public Response getNewAbsenceFilter() {
        // Uses the full resource list rather than the planned one the assignment form uses, and
        // passes null project options because these filters hold only resources.
        Collection<ResourcePlaningResource> resourceOptions = rpResourceService.getResourceList();
        Collection<ResourcePlaningResource> filteredResources = new ArrayList<ResourcePlaningResource>();
        //empty Filter
        NewFilterModel model = new NewFilterModel(null, resourceOptions);
        // Id 0 marks a form not tied to any saved filter.
        model.setFilterId(0);
        model.setFilterName("");
        model.resetMessages();
        model.setFilteredResources(filteredResources);
        return Response.ok(model).build();
    }

    @POST
    @Path("newAbsenceFilter")
    public Response addNewAbsenceFilter(NewFilterModel model) {
        // Only messages are reset; the posted lists are kept as sent, unlike the assignment form,
        // which calls reset().
        model.resetMessages();
        String operation = model.getOperation();

        ApplicationUser user = authContext.getLoggedInUser();
        int resourceId = rpResourceService.getResourcesMappingId(user.getId());
        // An empty or missing operation returns the model with its messages reset.
        if (operation == null || operation.length() == 0) {
            return Response.ok(model).build();
        }

        // Same fallback as the assignment editFilter, but against the default resource filter; the
        // resource lists are not sorted here.
        if (operation.equalsIgnoreCase("editFilter")) {
            int filterId = model.getFilterId();
            Filter filter = filterController.getFilterById(filterId);
            if (filter == null) {
                filterId = filterController.getDefaultResourceFilterIdForUser(resourceId);
                model.setFilterId(filterId);
                filter = filterController.getFilterById(filterId);
            }
            Collection<ResourcePlaningResource> resourceOptions = rpResourceService.getResourceList();
            // The filter's resources come from the same lookup the assignment form uses for its
            // resource side.
            Collection<ResourcePlaningResource> filterResources = rpResourceService.
                    getResourceListForProjectFilterId(filterId, true);
            //setup reduced available Objects
            model.setAvailableResources(reduceAvailableResources(resourceOptions, filterResources));
            model.setFilteredResources(filterResources);
            model.setFilterName(filter.getFilterName());
        }

        // Saves new resource contents with null for projects; the rename check uses FALSE, as
        // checkResourceFilter does.
        if (operation.equalsIgnoreCase("changeFilter")) {
            int filterId = model.getFilterId();
            String resourceFilter = getResourceFilterString(model);
            if (!ValidationUtil.validateFilterContents(resourceFilter)) {
                model.setErrorMessage("To many resources, please select less");
                return Response.ok(model).build();
            }
            Filter filter = filterController.change(filterId, resourceFilter, null);
            // A taken name leaves the filter under its old name with no error message.
            if (!filter.getFilterName().equalsIgnoreCase(model.getChangedFilterName())) {
                boolean isChangeable = filterController.checkFilterName(resourceId, model.getChangedFilterName(), Boolean.FALSE);
                if (isChangeable) {
                    filterController.changeFilterName(filterId, model.getChangedFilterName());
                    filter = filterController.getFilterById(filterId);
                }
            }
            // Read back after saving, so the response matches storage.
            Collection<ResourcePlaningResource> filterResources = rpResourceService.
                    getResourceListForProjectFilterId(filterId, true);
            //setup reduced available Objects
            model.setAvailableResources(reduceAvailableResources(model.getAvailableResources(), filterResources));
            model.setFilteredResources(filterResources);
            model.setFilterName(filter.getFilterName());
        }

        if (operation.equalsIgnoreCase("applyFilter")) {
            String resourceFilter = getResourceFilterString(model);
            if (!ValidationUtil.validateFilterContents(resourceFilter)) {
                model.setErrorMessage("To many resources, please select less");
                return Response.ok(model).build();
            }
            // The selection is written into the user's default resource filter.
            int filterId = filterController.getDefaultResourceFilterIdForUser(resourceId);
            Filter filter = filterController.change(filterId, resourceFilter, null);
            Collection<ResourcePlaningResource> filterResources = rpResourceService.
                    getResourceListForProjectFilterId(filter.getID(), true);
            model.setAvailableResources(reduceAvailableResources(model.getAvailableResources(), filterResources));
            model.setFilteredResources(filterResources);
            // The name is set to this fixed marker string rather than to the default filter's
            // stored name, which the capacity form returns.
            model.setFilterName("_UNDIFINED_");
            model.setFilterId(filter.getID());
        }

        if (operation.equalsIgnoreCase("addResources")) {
            Long[] selectedResources = model.getSelectedResourceIds();
            // Here the posted list is added to directly, so the model's own collection changes; a
            // missing list is replaced by a new one.
            Collection<ResourcePlaningResource> filteredResources = model.getFilteredResources();
            if(filteredResources == null) filteredResources = new ArrayList<ResourcePlaningResource>();
            for (int i = 0; i < selectedResources.length; i++) {
                ResourcePlaningResource resource = rpResourceService.getResourcesByMappedId(selectedResources[i]);
                if (resource == null)
                    resource = rpResourceService.createResourceById(selectedResources[i]);
                if (!filteredResources.contains(resource)) {
                    filteredResources.add(resource);
                }
            }
            model.setAvailableResources(reduceAvailableResources(model.getAvailableResources(), filteredResources));
            // Set back so a list created for a null input reaches the model before the filter
            // string is built from it.
            model.setFilteredResources(filteredResources);
            String resourceFilter = getResourceFilterString(model);
            if (!ValidationUtil.validateFilterContents(resourceFilter)) {
                model.setWarnMessage("To many resources, please select less");
            }
        }

        // Removed resources go back to the options unsorted, and the posted lists are edited in
        // place.
        if (operation.equalsIgnoreCase("removeResources")) {
            Long[] selectedResources = model.getSelectedResourceIds();
            for (int i = 0; i < selectedResources.length; i++) {
                ResourcePlaningResource resource = rpResourceService.getResourcesByMappedId(selectedResources[i]);
                model.getFilteredResources().remove(resource);
                model.getAvailableResources().add(resource);
            }
            String resourceFilter = getResourceFilterString(model);
            if (!ValidationUtil.validateFilterContents(resourceFilter)) {
                model.setWarnMessage("To many resources, please select less");
            }
        }

        // The name check runs first; FALSE matches the flag later passed to add.
        if (operation.equalsIgnoreCase("saveFilter")) {
            boolean isChangeable = filterController.checkFilterName(resourceId, model.getFilterName(), Boolean.FALSE);
            if (!isChangeable) {
                model.setErrorMessage("Filtername already exists");
                return Response.ok(model).build();
            }
            // Fetched before validation, so the lookup runs even when the contents are then
            // rejected.
            ResourcePlaningResource currentResource = rpResourceService.getResourceById(resourceId);
            String resourceFilter = getResourceFilterString(model);
            if (!ValidationUtil.validateFilterContents(resourceFilter)) {
                model.setErrorMessage("To many resources, please select less");
                return Response.ok(model).build();
            }
            // Stored with false and an empty project string, since absence filters hold only
            // resources.
            Filter filter = filterController.add(resourceId, currentResource.getKey(), model.getFilterName(), false, resourceFilter, "");
            // Unlike the assignment form, the options are not reloaded after saving; only the
            // filtered list and the name are cleared.
            Collection<ResourcePlaningResource> filteredResources = new ArrayList<ResourcePlaningResource>();
            model.setFilterId(filter.getID());
            model.setFilteredResources(filteredResources);
            model.setFilterName("");
        }

        // The operation is cleared on the normal path, so the next post carries none unless the
        // client sets one.
        model.setOperation("");
        return Response.ok(model).build();
    }

    //******************    FILTER CAPACITY   *******************************
    @GET
    @Path("filterCapacityContext")
    public Response getCapacityFilterContext() {
        // Same flow as the absence context endpoint, reading and writing the same capacity
        // selection string.
        ApplicationUser user = authContext.getLoggedInUser();
        int resourceId = rpResourceService.getResourcesMappingId(user.getId());
        FilterView[] myFilters = ResourcePlaningUtil.buildFilterViews(filterController.getResourceFilterByResourceId(resourceId));
        FilterView[] favoriteFilters = rpResourceService.getFavoriteFiltersForUserKey(resourceId);
        FilterContextModel model = new FilterContextModel(myFilters, favoriteFilters);
        int filterId = ResourcePlaningUtil.getFilterId(configResourceService.getCapacityFilterString(authContext.getLoggedInUser().getKey()));
        if(filterId == 0){
        	filterId = filterController.getDefaultResourceFilterIdForUser(resourceId);
        	configResourceService.setCapacityFilterString(authContext.getLoggedInUser().getKey(), filterId+"");
        }
        Filter filter = filterController.getFilterById(filterId);
        if(filter == null){
        	filterId = filterController.getDefaultResourceFilterIdForUser(resourceId);
            configResourceService.setCapacityFilterString(authContext.getLoggedInUser().getKey(), filterId+"");
            filter = filterController.getFilterById(filterId);
        }
		model.setCurrentFilterObject(ResourcePlaningUtil.buildFilterView(filter));
		model.setSelectedFilter(filterId);
        return Response.ok(model).build();
    }

    @POST
    @Path("filterCapacityContext")
    public Response getCapacityFilterContext(FilterContextModel model){
        ApplicationUser user = authContext.getLoggedInUser();
        int resourceId = rpResourceService.getResourcesMappingId(user.getId());
        // Same fallback and list rebuild as the absence post.
        Filter filter = filterController.getFilterById(model.getSelectedFilter());
        if(filter == null){
        	int filterId = filterController.getDefaultResourceFilterIdForUser(resourceId);
        	configResourceService.setCapacityFilterString(authContext.getLoggedInUser().getKey(), filterId+"");
            filter = filterController.getFilterById(filterId);
            model.setSelectedFilter(filterId);
        }
        model.setCurrentFilterObject(ResourcePlaningUtil.buildFilterView(filter));
        FilterView[] myFilters = ResourcePlaningUtil.buildFilterViews(filterController.getResourceFilterByResourceId(resourceId));
        FilterView[] favoriteFilters = rpResourceService.getFavoriteFiltersForUserKey(resourceId);
        model.setFavoriteFilterList(favoriteFilters);
        model.setUserFilterList(myFilters);
        return Response.ok(model).build();
    }


    //*******************    NEW FILER CAPACITY     ****************************
    @GET
    @Path("newCapacityFilter")
    public Response getNewCapacityFilter() {
        // Blank capacity form over the full resource list; unlike the absence form, filterId is
        // left as the constructor set it.
        Collection<ResourcePlaningResource> resourceOptions = rpResourceService.getResourceList();
        Collection<ResourcePlaningResource> filteredResources = new ArrayList<ResourcePlaningResource>();
        //empty Filter
        NewFilterModel model = new NewFilterModel(null, resourceOptions);
        model.setFilterName("");
        model.resetMessages();
        model.setFilteredResources(filteredResources);
        return Response.ok(model).build();
    }

    @POST
    @Path("newCapacityFilter")
    public Response addCapacityNewFilter(NewFilterModel model) {
        // Only messages are reset; the posted lists are kept.
        model.resetMessages();
        String operation = model.getOperation();

        ApplicationUser user = authContext.getLoggedInUser();
        int resourceId = rpResourceService.getResourcesMappingId(user.getId());

        if (operation == null || operation.length() == 0) {
            return Response.ok(model).build();
        }

        // Loads a saved filter into the form, falling back to the default resource filter when the
        // id has none.
        if (operation.equalsIgnoreCase("editFilter")) {
            int filterId = model.getFilterId();
            Filter filter = filterController.getFilterById(filterId);
            if (filter == null) {
                filterId = filterController.getDefaultResourceFilterIdForUser(resourceId);
                model.setFilterId(filterId);
                filter = filterController.getFilterById(filterId);
            }
            Collection<ResourcePlaningResource> filterResources = rpResourceService.
                    getResourceListForProjectFilterId(filterId, true);
            Collection<ResourcePlaningResource> resourceOptions = rpResourceService.getResourceList();
            //setup reduced available Objects
            model.setAvailableResources(reduceAvailableResources(resourceOptions, filterResources));
            model.setFilteredResources(filterResources);
            model.setFilterName(filter.getFilterName());
        }

        // Saves contents with null for projects, then renames when the changed name differs
        // ignoring case and is free under the FALSE flag.
        if (operation.equalsIgnoreCase("changeFilter")) {
            int filterId = model.getFilterId();
            String resourceFilter = getResourceFilterString(model);
            if (!ValidationUtil.validateFilterContents(resourceFilter)) {
                model.setErrorMessage("To many resources, please select less");
                return Response.ok(model).build();
            }
            Filter filter = filterController.change(filterId, resourceFilter, null);
            if (!filter.getFilterName().equalsIgnoreCase(model.getChangedFilterName())) {
                boolean isChangeable = filterController.checkFilterName(resourceId, model.getChangedFilterName(), Boolean.FALSE);
                if (isChangeable) {
                    filterController.changeFilterName(filterId, model.getChangedFilterName());
                    filter = filterController.getFilterById(filterId);
                }
            }
            Collection<ResourcePlaningResource> filterResources = rpResourceService.
                    getResourceListForProjectFilterId(filterId, true);
            //setup reduced available Objects
            model.setAvailableResources(reduceAvailableResources(model.getAvailableResources(), filterResources));
            model.setFilteredResources(filterResources);
            model.setFilterName(filter.getFilterName());
        }

        // Writes the selection into the default resource filter; unlike the absence form, the
        // filter's own stored name is returned.
        if (operation.equalsIgnoreCase("applyFilter")) {
            String resourceFilter = getResourceFilterString(model);
            if (!ValidationUtil.validateFilterContents(resourceFilter)) {
                model.setErrorMessage("To many resources, please select less");
                return Response.ok(model).build();
            }
            int filterId = filterController.getDefaultResourceFilterIdForUser(resourceId);
            Filter filter = filterController.change(filterId, resourceFilter, null);
            Collection<ResourcePlaningResource> filterResources = rpResourceService.
                    getResourceListForProjectFilterId(filter.getID(), true);
            model.setAvailableResources(reduceAvailableResources(model.getAvailableResources(), filterResources));
            model.setFilteredResources(filterResources);
            model.setFilterName(filter.getFilterName());
            model.setFilterId(filter.getID());
        }

        if (operation.equalsIgnoreCase("addResources")) {
            Long[] selectedResources = model.getSelectedResourceIds();
            // The posted list is changed in place, or a new list is used when none was posted.
            Collection<ResourcePlaningResource> filteredResources = model.getFilteredResources();
            if(filteredResources == null) filteredResources = new ArrayList<ResourcePlaningResource>();
            for (int i = 0; i < selectedResources.length; i++) {
                ResourcePlaningResource resource = rpResourceService.getResourcesByMappedId(selectedResources[i]);
                if (resource == null)
                    resource = rpResourceService.createResourceById(selectedResources[i]);
                if (!filteredResources.contains(resource)) {
                    filteredResources.add(resource);
                }
            }
            model.setAvailableResources(reduceAvailableResources(model.getAvailableResources(), filteredResources));
            model.setFilteredResources(filteredResources);
            String resourceFilter = getResourceFilterString(model);
            if (!ValidationUtil.validateFilterContents(resourceFilter)) {
                model.setWarnMessage("To many resources, please select less");
            }
        }

        // Removed resources are moved back to the options without re-sorting.
        if (operation.equalsIgnoreCase("removeResources")) {
            Long[] selectedResources = model.getSelectedResourceIds();
            for (int i = 0; i < selectedResources.length; i++) {
                ResourcePlaningResource resource = rpResourceService.getResourcesByMappedId(selectedResources[i]);
                model.getFilteredResources().remove(resource);
                model.getAvailableResources().add(resource);
            }
            String resourceFilter = getResourceFilterString(model);
            if (!ValidationUtil.validateFilterContents(resourceFilter)) {
                model.setWarnMessage("To many resources, please select less");
            }
        }

        // Name check first, then contents; either failure returns an error without saving.
        if (operation.equalsIgnoreCase("saveFilter")) {
            boolean isChangeable = filterController.checkFilterName(resourceId, model.getFilterName(), Boolean.FALSE);
            if (!isChangeable) {
                model.setErrorMessage("Filtername already exists");
                return Response.ok(model).build();
            }
            ResourcePlaningResource currentResource = rpResourceService.getResourceById(resourceId);
            String resourceFilter = getResourceFilterString(model);
            if (!ValidationUtil.validateFilterContents(resourceFilter)) {
                model.setErrorMessage("To many resources, please select less");
                return Response.ok(model).build();
            }
            // Saved with false and an empty project string; afterwards only the filtered list and
            // the name are cleared.
            Filter filter = filterController.add(resourceId, currentResource.getKey(), model.getFilterName(), false, resourceFilter, "");
            Collection<ResourcePlaningResource> filteredResources = new ArrayList<ResourcePlaningResource>();
            model.setFilterId(filter.getID());
            model.setFilteredResources(filteredResources);
            model.setFilterName("");
        }

        // The operation is cleared on the normal path.
        model.setOperation("");
        return Response.ok(model).build();
    }


    //***********************PRIVATE FUNCTIONS****************************************
    private String getResourceFilterString(NewFilterModel model) {
        // Builds the stored resource-filter form: each resource id followed by a comma, so ids 3
        // and 7 give "3,7," with a trailing comma; a null or empty list gives an empty string.
        StringBuffer resourceFilter = new StringBuffer();
        if (model.getFilteredResources() != null && model.getFilteredResources().size() != 0) {
            for (ResourcePlaningResource resourcePlaningResource : model.getFilteredResources()) {
                // Resources are keyed by their planning id here.
                resourceFilter.append(resourcePlaningResource.getId());
                resourceFilter.append(",");
            }
        }
        return resourceFilter.toString();
    }

    // Same format for projects, keyed by project id: ids 12 and 40 give "12,40,"; these are the
    // same keys filterProjectsByResources uses.
    private String getProjectFilterString(NewFilterModel model) {
        StringBuffer projectFilter = new StringBuffer();
        if (model.getFilteredProjects() != null && model.getFilteredProjects().size() != 0) {
            for (ResourcePlaningProject resourcePlaningProject : model.getFilteredProjects()) {
                projectFilter.append(resourcePlaningProject.getProjectId());
                projectFilter.append(",");
            }
        }
        return projectFilter.toString();
    }

    private Collection<ResourcePlaningProject> reduceAvailableProjects(Collection<ResourcePlaningProject> availableProjects,
                                                                       Collection<ResourcePlaningProject> filterProjects) {
        // Removes in place each option that the filter also contains and returns the same
        // collection, so the caller's collection changes too. For options [A, B, C] and filter
        // [B], the result is [A, C].
        Iterator<ResourcePlaningProject> iter = availableProjects.iterator();
        while (iter.hasNext()) {
            ResourcePlaningProject resourcePlaningProject = iter.next();
            // contains uses equals; on list arguments each check scans the filter, so the cost
            // grows with both sizes.
            if (filterProjects.contains(resourcePlaningProject)) {
                // The first collection must support removal through its iterator, or an
                // UnsupportedOperationException is thrown.
                iter.remove();
            }
        }
        return availableProjects;
    }

    private Collection<ResourcePlaningResource> reduceAvailableResources(Collection<ResourcePlaningResource> availableResources,
                                                                         Collection<ResourcePlaningResource> filterResources) {
        // Same in-place removal for resources, with the same equals-based matching and the same
        // need for a removable collection.
        Iterator<ResourcePlaningResource> iter = availableResources.iterator();
        while (iter.hasNext()) {
            ResourcePlaningResource resourcePlaningResource = iter.next();
            if (filterResources.contains(resourcePlaningResource)) {
                iter.remove();
            }
        }
        return availableResources;
    }

    private Collection<ResourcePlaningResource> filterResourcesByProjects(Collection<ResourcePlaningProject> filteredProjects) {
        // Collects resources with an assignment on at least one of the given projects. Keying by
        // resource id lists a resource on several projects once: with P1 holding R1 and R2 and P2
        // holding R2, all assigned, the result is R1 and R2.
        Map<Integer, ResourcePlaningResource> resourceMap = new HashMap<Integer, ResourcePlaningResource>();
        for (ResourcePlaningProject resourcePlaningProject : filteredProjects) {
            for (ResourcePlaningResource resourcePlaningResource : resourcePlaningProject.getResources()) {
                // A resource merely listed on a project is kept only when the controller reports
                // an assignment for that pair.
                if (filterController.hasAssignement(resourcePlaningResource.getId(), resourcePlaningProject.getProjectId())) {
                    resourceMap.put(resourcePlaningResource.getId(), resourcePlaningResource);
                }
            }
        }
        // Returns the map's values view, whose order follows the HashMap rather than the project
        // order; callers then remove filtered items from it through reduceAvailableResources.
        return resourceMap.values();
    }

    private Collection<ResourcePlaningProject> filterProjectsByResources(Collection<ResourcePlaningResource> filteredResources) {
        // Mirror for projects reachable from the given resources, deduplicated by project id.
        Map<Integer, ResourcePlaningProject> projectMap = new HashMap<Integer, ResourcePlaningProject>();
        for (ResourcePlaningResource resourcePlaningResource : filteredResources) {
            for (ResourcePlaningProject resourcePlaningProject : resourcePlaningResource.getProjects()) {
                if (filterController.hasAssignement(resourcePlaningResource.getId(), resourcePlaningProject.getProjectId())) {
                    projectMap.put(resourcePlaningProject.getProjectId(), resourcePlaningProject);
                }
            }
        }
        // Same values view, with no guaranteed order.
        return projectMap.values();
    }
}
