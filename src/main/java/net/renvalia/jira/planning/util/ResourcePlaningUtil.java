/*
 * Static helpers for a Jira resource-planning plugin. They convert plan numbers between hours,
 * days and weighted values, turn filter id lists into comma-separated strings and back, and cut
 * project and resource collections down to selected ids. They also build client-side filter views
 * from stored filter entities, open an ActiveObjects entity manager from Jira's database settings,
 * and read numbered label/value pairs from i18n text. jdbcProperties supplies the connection data
 * for newEntityManager, and convertStringToLongArray feeds buildFilterView and buildFilterViews.
 * getResourcesContainedInProjectList and getProjectsContainingResourcesList call the
 * removeFiltered helpers, which change the passed model objects in place. No instance state
 * exists; the date format constant is the only shared object.
 */
package net.renvalia.jira.planning.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import net.java.ao.EntityManager;
import net.java.ao.builder.EntityManagerBuilder;
import net.renvalia.jira.planning.model.FilterView;
import net.renvalia.jira.planning.model.LabelValueModel;
import net.renvalia.jira.planning.model.ResourcePlaningProject;
import net.renvalia.jira.planning.model.ResourcePlaningResource;
import net.renvalia.jira.planning.model.SingleSelectModel;
import net.renvalia.jira.planning.model.ao.Filter;
import net.renvalia.jira.planning.model.ao.PlanValue;

import org.apache.commons.beanutils.BeanComparator;
import org.jfree.util.Log;

/**
 * Every member is static, so the class is used without creating an instance.
 */
public class ResourcePlaningUtil {

    /**
     * Fixed ISO-style pattern, so "2024-03-05" style strings parse the same under any locale.
     */
    public final static SimpleDateFormat DATE_FORMAT_DATECHOOSER = new SimpleDateFormat("yyyy-MM-dd");

    public static final int WEEKS_TO_SHOW = 10;

    public static final String DISPLAY_MODE_WEEK = "DISPLAY_MODE_WEEK";
    public static final String DISPLAY_MODE_HOUR = "DISPLAY_MODE_HOUR";

    public static final String DEFAULT_DELIMITER = "~";

    /**
     * Both temporary-filter prefixes contain "_UNDEFINED_", the marker that buildFilterViews skips
     * and buildFilterView collapses.
     */
    public static final String RESOURCE_FILTER_PREFIX = "_UNDEFINED_R_";
    public static final String PROJECT_FILTER_PREFIX = "_UNDEFINED_P_";

    /**
     * Parses a yyyy-MM-dd date-chooser string into a Calendar built for the given locale, so week
     * fields follow that locale's rules.
     */
    public final static Calendar convertStringToDate(I18nResolver i18nResolver, Locale locale, String dateString) {
        Calendar cal = Calendar.getInstance(locale);
        // A null string yields the current date and time rather than an error.
        if (dateString == null) return cal;
        try {
            // Parsing goes through CalendarUtil's format, not this class's constant; a parse
            // failure surfaces as a RuntimeException carrying the localized error text.
            cal.setTime(CalendarUtil.DATE_FORMAT_DATECHOOSER.parse(dateString));
        } catch (ParseException e) {
            String text = i18nResolver.getText("naomi.templates.js.jirarp.add.dialog.message.error.date.format");
            throw new RuntimeException(text);
        }
        return cal;
    }

    /**
     * Divides capacity by weight to get a per-unit value, scales it by spreadValue, and rounds to
     * three significant digits. Example: capacity 40, weight 8, spread 0.3 gives 5.0 * 0.3 = 1.5.
     * All three arguments must be non-null.
     */
    public static Double calculateWeightedValue(Double capacity, Double weight, Double spreadValue) {
        // A zero or negative weight returns 0 instead of dividing by it.
        if (weight <= 0)
            return 0D;
        Double weightValue = capacity / weight;

        // Building the BigDecimal from toString keeps the short decimal form of the double, for
        // example "0.3", not its exact binary expansion.
        BigDecimal currentWeight = new BigDecimal(weightValue.toString());
        BigDecimal currentPlanValue = currentWeight.multiply(new BigDecimal(spreadValue.toString()), MathContext.DECIMAL32);
        // Rounding is to three significant digits, not three decimals. Capacity 10 and weight 3
        // with spread 1 give 3.333333 under DECIMAL32 and then 3.33, while a product of 1234.5
        // becomes 1230.
        return currentPlanValue.round(new MathContext(3, RoundingMode.HALF_UP)).doubleValue();
    }

    /**
     * Is used to convert hour values to day values.
     * <p>
     * e.g. 4 hour with 8 encoded day capacity results in 0.5 days while 6 hours with 4 encoded day capacity results
     * in 1.5 days.
     *
     * @param hour - Hours entered
     * @param daylyCapacity - encoded Capacity (currently one week)
     * @return - Double with 2 places behind the coma
     */
    public final static Double convertHourToDaylyValue(Double hour, Double daylyCapacity) {
        // A null or zero capacity returns 0 so the division below never sees a zero divisor; hour
        // itself must be non-null.
        if (daylyCapacity == null || daylyCapacity.doubleValue() == 0.0) {
            return new Double(0.0);
        } else {
            BigDecimal currentValue = new BigDecimal(hour.doubleValue());
            BigDecimal referenceValue = new BigDecimal(daylyCapacity.doubleValue());
            // Multiplying by 4, flooring the division, then dividing by 4 rounds down to quarter
            // days when the hour value is whole. For example, 3 hours at capacity 8 gives 12/8
            // floored to 1, then 0.25.
            BigDecimal temp = currentValue.multiply(new BigDecimal(4));
            // This divide keeps the scale of the product, so a whole-hour input floors to an
            // integer. A fractional input keeps its decimals: 4.5 hours at capacity 8 gives 18.0/8
            // = 2.2, then 0.55.
            temp = temp.divide(referenceValue, RoundingMode.FLOOR);
            // Dividing by 4 always terminates, so this exact divide cannot throw for a
            // non-terminating quotient.
            temp = temp.divide(new BigDecimal(4));
            return temp.doubleValue();
        }

    }

    /**
     * Is used to calculate the corresponding hour value for an day value.
     * <p>
     * e.g. 1.5 days with an weekly capacity of 8 (1 day) should be 12 hours.
     *
     * @param day - Days entered
     * @param daylyCapacity - decoded Capacity (currently one week)
     * @return - Double with 2 places behind the coma
     */
    public final static Double convertDayToHourlyValue(Double day, Double daylyCapacity) {
        // Mirrors convertHourToDaylyValue: a null or zero capacity gives 0, so both directions
        // treat a missing capacity the same.
        if (daylyCapacity == null || daylyCapacity.doubleValue() == 0.0) {
            return new Double(0.0);
        } else {
            // The result is the plain double product with no quarter-day rounding, for example 1.5
            // days * 8 = 12.0 hours.
            BigDecimal currentValue = new BigDecimal(day.doubleValue() * daylyCapacity.doubleValue());
            return currentValue.doubleValue();
        }
    }

    /**
     * Builds the week picker list centred on currentWeek. Each entry's label is "week - weekYear"
     * and its value is the week offset from currentWeek, so the client can shift by that many
     * weeks.
     */
    public static ArrayList<LabelValueModel> getLabelValueWeekOptions(Locale locale, Calendar currentWeek) {
        final ArrayList<LabelValueModel> weeks;
        final Calendar firstWeekToGet, lastWeekToGet;
        int distance;

        weeks = new ArrayList<LabelValueModel>();

        firstWeekToGet = (Calendar) currentWeek.clone();
        // Working on clones leaves the caller's Calendar untouched.
        firstWeekToGet.add(Calendar.WEEK_OF_YEAR, -26);

        lastWeekToGet = (Calendar) currentWeek.clone();
        lastWeekToGet.add(Calendar.WEEK_OF_YEAR, 26);

        distance = -26;
        // The loop stops before reaching lastWeekToGet, so it yields 52 entries with offsets -26
        // through 25 and leaves out +26.
        while (lastWeekToGet.after(firstWeekToGet)) {

            // getWeekYear is used rather than YEAR so that week 1 at the end of December is
            // labelled with the following year.
            final String value = firstWeekToGet.get(Calendar.WEEK_OF_YEAR) + " - " + firstWeekToGet.getWeekYear();

            final LabelValueModel label = new LabelValueModel(value, distance + "");
            weeks.add(label);
            firstWeekToGet.add(Calendar.WEEK_OF_YEAR, 1);
            distance ++ ;
        }
        return weeks;
    }

    /*
     * Converts an map object containing the key id's of the filter values to a comma separated list
     */
    public static String convertFilterToString(Collection<Integer> filter) {

        // A null or empty collection gives "", which convertStringToLongArray turns back into
        // null.
        if (filter == null || filter.isEmpty()) {
            return "";
        }
        final StringBuffer retval = new StringBuffer();
        final Iterator<Integer> iterator = filter.iterator();
        while (iterator.hasNext()) {
            final Integer integer = iterator.next();
            retval.append(integer);
            // Each id is followed by a comma, trailing one included, so [3, 7] becomes "3,7,".
            retval.append(",");
        }
        return retval.toString();
    }

    /*
     * Converts a string containing comma separated id's of filter values to map object
     */
    public static Map<Integer, Integer> convertStringToFilter(String filter) {
        // Parses the comma string into a map whose key and value are both the id, so the map
        // serves as a set. The input must be non-null.
        final Map<Integer, Integer> values = new HashMap<Integer, Integer>();
        // split drops trailing empty strings, so the trailing comma from convertFilterToString is
        // harmless: "3,7," gives {3=3, 7=7}.
        final String[] parts = filter.split(",");
        for (int i = 0; i < parts.length; i++) {

            // skip "null" and empty entries
            if (parts[i].equals("null") || parts[i].length() == 0)
                continue;
            // Any other non-numeric token throws NumberFormatException; a repeated id simply
            // overwrites its own entry.
            values.put(Integer.parseInt(parts[i]), Integer.parseInt(parts[i]));
        }
        return values;
    }

    /**
     * Converts a comma separated list of ids to a Long[]
     */
    public static Long[] convertStringToLongArray(String stringToConvert) {
        // Null or empty input returns null rather than an empty array, which FilterView then
        // receives as-is.
        if (stringToConvert == null || stringToConvert.length() == 0)
            return null;
        // StringTokenizer skips empty tokens, so "3,,7," gives [3, 7] and the array is sized by
        // countTokens to match.
        final StringTokenizer tokenizer = new StringTokenizer(stringToConvert, ",");
        final Long[] retval = new Long[tokenizer.countTokens()];
        int currentToken = 0;
        while (tokenizer.hasMoreElements()) {
            // Tokens are not trimmed, so "3, 7" throws NumberFormatException on " 7".
            final Long currentLong = Long.valueOf(tokenizer.nextElement() + "");
            retval[currentToken] = currentLong;
            currentToken++;
        }
        return retval;
    }

    /**
     * Inverse of convertStringToLongArray: a null array gives "", and otherwise every id gets a
     * trailing comma, so {3L, 7L} becomes "3,7,".
     */
    public static String convertLongArrayToString(Long[] longs) {
        final StringBuffer retval = new StringBuffer();
        if (longs == null)
            return retval.toString();
        final Collection<Long> collectionToConvert = Arrays.asList(longs);
        if (collectionToConvert == null)
            return retval.toString();
        final Iterator<Long> iterator = collectionToConvert.iterator();

        while (iterator.hasNext()) {
            final String currentValue = iterator.next().toString();
            retval.append(currentValue);
            retval.append(",");

        }
        return retval.toString();

    }

    /**
     * Keeps the projects whose ids are in reducedProjectList and gathers every resource assigned
     * to them. Each returned resource is the object from fullResources, with its project list
     * pruned in place to the kept projects. A resource shared by several kept projects appears
     * once, and the order of the result is not defined.
     */
    public static Collection<ResourcePlaningResource> getResourcesContainedInProjectList(Collection<ResourcePlaningResource> fullResources, Collection<ResourcePlaningProject> projectList, Collection<Integer> reducedProjectList) {

        //Reduce projectList to filtered projects
        Map<Integer, ResourcePlaningResource> filteredResources = new HashMap<Integer, ResourcePlaningResource>();
        Map<Integer, ResourcePlaningProject> filteredProjectMap = new HashMap<Integer, ResourcePlaningProject>();
        Map<Integer, ResourcePlaningResource> fullResourcesMap = new HashMap<Integer, ResourcePlaningResource>();

        Iterator<ResourcePlaningProject> iterator = projectList.iterator();
        while (iterator.hasNext()) {
            final ResourcePlaningProject project = iterator.next();
            // Projects outside the reduced id list are dropped here and never contribute
            // resources.
            if (reducedProjectList.contains(project.getProjectId()))
                filteredProjectMap.put(project.getProjectId(), project);
        }

        //Create Resource Map for fast reconciliation
        Iterator<ResourcePlaningResource> iterator1 = fullResources.iterator();
        while (iterator1.hasNext()) {
            final ResourcePlaningResource resource = iterator1.next();
            // Resources are indexed by id so each project's resource stubs can be swapped for the
            // full objects.
            fullResourcesMap.put(resource.getId(), resource);
        }

        //assemble resource collection using the data of both arrays
        Iterator<Integer> iterator2 = filteredProjectMap.keySet().iterator();
        while (iterator2.hasNext()) {
            Integer projectId = iterator2.next();
            Iterator<ResourcePlaningResource> resourceIterator = filteredProjectMap.get(projectId).getResources().iterator();
            while (resourceIterator.hasNext()) {
                ResourcePlaningResource currentResource = resourceIterator.next();
                // Every resource referenced by a kept project must exist in fullResources;
                // otherwise get returns null and the getId call below throws.
                currentResource = fullResourcesMap.get(currentResource.getId());

                //Remove not selected elements
                removeFilteredProjectsFromResource(currentResource, filteredProjectMap.values());

                //add the resource to the filteredResources map, keyed by its id
                filteredResources.put(currentResource.getId(), currentResource);
            }
        }

        //Extract filteredResources
        return filteredResources.values();
    }

    /**
     * Same procedure as getResourcesContainedInProjectList with the roles swapped. It keeps the
     * selected resources, collects their projects from fullProjects, and prunes each project's
     * resource list in place down to the selected resources.
     */
    public static Collection<ResourcePlaningProject> getProjectsContainingResourcesList(Collection<ResourcePlaningProject> fullProjects, Collection<ResourcePlaningResource> resourceList, Collection<Integer> reducedResourceList) {

        //Reduce resourceList to filtered resources
        Map<Integer, ResourcePlaningProject> filteredProjects = new HashMap<Integer, ResourcePlaningProject>();
        Map<Integer, ResourcePlaningResource> filteredResourceMap = new HashMap<Integer, ResourcePlaningResource>();
        Map<Integer, ResourcePlaningProject> fullProjectsMap = new HashMap<Integer, ResourcePlaningProject>();

        Iterator<ResourcePlaningResource> iterator = resourceList.iterator();
        while (iterator.hasNext()) {
            ResourcePlaningResource resource = iterator.next();
            // Only resources whose id appears in reducedResourceList take part in the lookup
            // below.
            if (reducedResourceList.contains(resource.getId())) {
                filteredResourceMap.put(resource.getId(), resource);
            }
        }

        //Create Project Map for fast reconciliation
        Iterator<ResourcePlaningProject> iterator1 = fullProjects.iterator();
        while (iterator1.hasNext()) {
            final ResourcePlaningProject project = iterator1.next();
            fullProjectsMap.put(project.getProjectId(), project);
        }

        //assemble project collection using the data of both arrays
        Iterator<Integer> iterator2 = filteredResourceMap.keySet().iterator();
        while (iterator2.hasNext()) {
            Integer resourceId = iterator2.next();
            Collection<ResourcePlaningProject> projectList = filteredResourceMap.get(resourceId).getProjects();
            Iterator<ResourcePlaningProject> projectIterator = projectList.iterator();
            while (projectIterator.hasNext()) {
                ResourcePlaningProject currentProject = projectIterator.next();
                // Every project listed by a selected resource must exist in fullProjects, or
                // getProjectId on the null lookup result throws.
                currentProject = fullProjectsMap.get(currentProject.getProjectId());

                //Remove not selected elements
                removeFilteredResourcesFromProject(currentProject, filteredResourceMap.values());

                //add the project to the filteredProjects map, keyed by its id
                filteredProjects.put(currentProject.getProjectId(), currentProject);
            }
        }

        //Extract filteredProjects
        return filteredProjects.values();
    }

    /**
     * Removes from resource.getProjects() every project whose id is not among projectList. This
     * changes the resource's own collection, so its iterator must support remove.
     */
    public static void removeFilteredProjectsFromResource(ResourcePlaningResource resource, Collection<ResourcePlaningProject> projectList) {
        // An empty or null project list leaves the resource unchanged; it does not strip every
        // project.
        if (resource == null || projectList == null || projectList.isEmpty())
            return;
        Map<Integer, ResourcePlaningProject> filteredProjectMap = new HashMap<Integer, ResourcePlaningProject>();
        Iterator<ResourcePlaningProject> iterator = projectList.iterator();
        while (iterator.hasNext()) {
            ResourcePlaningProject project = iterator.next();
            filteredProjectMap.put(project.getProjectId(), project);
        }
        Iterator<ResourcePlaningProject> iterator1 = resource.getProjects().iterator();
        while (iterator1.hasNext()) {
            final ResourcePlaningProject resourcePlaningProject = iterator1.next();
            if (!filteredProjectMap.containsKey(resourcePlaningProject.getProjectId())) {
                iterator1.remove();
            }
        }
        return;

    }

    /**
     * Counterpart of removeFilteredProjectsFromResource: removes, in place, each resource of the
     * project whose id is not in resourceList.
     */
    public static void removeFilteredResourcesFromProject(ResourcePlaningProject project, Collection<ResourcePlaningResource> resourceList) {
        // As in the project variant, an empty or null resource list means no pruning at all.
        if (project == null || resourceList == null || resourceList.isEmpty())
            return;
        Map<Integer, ResourcePlaningResource> fullResourcesMap = new HashMap<Integer, ResourcePlaningResource>();
        //Create Resource Map for fast reconciliation
        Iterator<ResourcePlaningResource> iterator = resourceList.iterator();
        while (iterator.hasNext()) {
            final ResourcePlaningResource resource = iterator.next();
            fullResourcesMap.put(resource.getId(), resource);
        }
        //Iterate through the project's resources and remove all resources not contained in fullResourcesMap
        Iterator<ResourcePlaningResource> iterator1 = project.getResources().iterator();
        while (iterator1.hasNext()) {
            final ResourcePlaningResource resourcePlaningResource = iterator1.next();
            if (!fullResourcesMap.containsKey(resourcePlaningResource.getId()))
                iterator1.remove();
        }
        return;
    }

    /**
     * direction true keeps the projects whose id is in projectFilter; false keeps those whose id
     * is not. The result is always a new list apart from the early return below.
     */
    public static Collection<ResourcePlaningProject> filterProjects(boolean direction, Collection<Integer> projectFilter, Collection<ResourcePlaningProject> fullProjectList) {
        Collection<ResourcePlaningProject> filteredProjects = new ArrayList<ResourcePlaningProject>();
        // A null or empty filter yields an empty list in both directions, so an empty exclusion
        // filter does not pass the full list through.
        if (projectFilter == null || fullProjectList == null || projectFilter.isEmpty() || fullProjectList.isEmpty())
            return filteredProjects;
        if (direction) {
            Iterator<ResourcePlaningProject> iterator = fullProjectList.iterator();
            while (iterator.hasNext()) {
                final ResourcePlaningProject resourcePlaningProject = iterator.next();
                if (projectFilter.contains(resourcePlaningProject.getProjectId())) {
                    filteredProjects.add(resourcePlaningProject);
                }
            }
        } else {
            if (projectFilter == null || projectFilter.isEmpty())
                return fullProjectList;
            Iterator<ResourcePlaningProject> iterator = fullProjectList.iterator();
            while (iterator.hasNext()) {
                final ResourcePlaningProject resourcePlaningProject = iterator.next();
                if (!projectFilter.contains(resourcePlaningProject.getProjectId())) {
                    filteredProjects.add(resourcePlaningProject);
                }
            }
        }
        return filteredProjects;
    }

    /**
     * Same include/exclude rule as filterProjects, matched on resource id.
     */
    public static Collection<ResourcePlaningResource> filterResources(boolean direction, Collection<Integer> resourceFilter, Collection<ResourcePlaningResource> fullResourceList) {
        Collection<ResourcePlaningResource> filteredResources = new ArrayList<ResourcePlaningResource>();
        // Null or empty inputs give an empty list, whichever direction is asked for.
        if (resourceFilter == null || fullResourceList == null || resourceFilter.isEmpty() || fullResourceList.isEmpty())
            return filteredResources;
        if (direction) {
            Iterator<ResourcePlaningResource> iterator = fullResourceList.iterator();
            while (iterator.hasNext()) {
                final ResourcePlaningResource resourcePlaningResource = iterator.next();
                if (resourceFilter.contains(resourcePlaningResource.getId())) {
                    filteredResources.add(resourcePlaningResource);
                }
            }
        } else {
            if (resourceFilter == null || resourceFilter.isEmpty())
                return fullResourceList;
            Iterator<ResourcePlaningResource> iterator = fullResourceList.iterator();
            while (iterator.hasNext()) {
                final ResourcePlaningResource resourcePlaningResource = iterator.next();
                if (!resourceFilter.contains(resourcePlaningResource.getId())) {
                    filteredResources.add(resourcePlaningResource);
                }
            }
        }
        return filteredResources;
    }

    /**
     * Extracts the projectIds of all ResourcePlaningProjects into a collection
     */
    public static Collection<Integer> extractProjectFilterValues(Collection<ResourcePlaningProject> filteredProjects) {
        // Going through a HashMap removes duplicate ids; the returned key set is unordered and
        // backed by that map.
        Map<Integer, ResourcePlaningProject> projectMap = new HashMap<Integer, ResourcePlaningProject>();
        Iterator<ResourcePlaningProject> iterator = filteredProjects.iterator();
        while (iterator.hasNext()) {
            final ResourcePlaningProject resourcePlaningProject = iterator.next();
            projectMap.put(resourcePlaningProject.getProjectId(), resourcePlaningProject);
        }
        return projectMap.keySet();
    }

    /**
     * Extracts the ids of all ResourcePlaningResources into a collection
     */
    public static Collection<Integer> extractResourceFilterValues(Collection<ResourcePlaningResource> filteredResource) {
        // Duplicate resource ids collapse to one entry, and iteration order is not defined.
        Map<Integer, ResourcePlaningResource> resourceMap = new HashMap<Integer, ResourcePlaningResource>();
        Iterator<ResourcePlaningResource> iterator = filteredResource.iterator();
        while (iterator.hasNext()) {
            final ResourcePlaningResource resourcePlaningResource = iterator.next();
            resourceMap.put(resourcePlaningResource.getId(), resourcePlaningResource);
        }
        return resourceMap.keySet();
    }

    /**
     * Create Entity Manager to read and write to the database
     *
     * @param jdbcProperties which contains data of the database to read and write to
     * @return {@link EntityManager} to read and write to the database
     */
    public static EntityManager newEntityManager(JdbcProperties jdbcProperties) {
        // Uses the ActiveObjects builder with the URL and credentials from jdbcProperties,
        // typically the result of jdbcProperties().
        EntityManager entityManager =
                EntityManagerBuilder.
                url(jdbcProperties.url)
                .username(jdbcProperties.username)
                .password(jdbcProperties.password)
                .auto()
                .build();
        try {
            // migrate brings the PlanValue table in line with the entity before the manager is
            // handed out; SQL errors are rethrown unchecked.
            entityManager.migrate(PlanValue.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        return entityManager;

    }

    /**
     * Retrieves Database properties from Jira properties
     *
     * @return {@link JdbcProperties} containing Jira Atlassian Database properties
     */
    public static JdbcProperties jdbcProperties() {
        // The Jira home directory is looked up from the component registry at call time, so this
        // runs only inside a started Jira instance.
        JiraHome jiraHome = ComponentAccessor.getComponentOfType(JiraHome.class);
        // Reads Jira's own database.properties file from the home directory root.
        String dbconfigPath = jiraHome.getHomePath() + File.separator + "database.properties";
        File dbconfigFile = new File(dbconfigPath);
        Properties props = new Properties();
        try (InputStream is = Files.newInputStream(dbconfigFile.toPath())) {

            if (is == null) {
                throw new RuntimeException("Unable to open is for database.properties");
            }
            props.load(is);
            // Missing keys give null fields in JdbcProperties rather than an exception here.
            return new JdbcProperties(props.getProperty("db.uri"), props.getProperty("db.username"), props.getProperty("db.password"));
        } catch (IOException e) {
            // A missing or unreadable file ends in a RuntimeException with this fixed message.
            throw new RuntimeException("Unable to load database.properties");
        }
    }

    /**
     * As the database entities Filter contains values of the filter only as string, this methods changes these strings to Long[] so that the client can work
     * with easier values.
     */
    public static FilterView[] buildFilterViews(Filter[] filters) {

        // Turns stored Filter entities into FilterView objects whose comma-string id lists become
        // Long arrays, leaving out temporary filters.
        final ArrayList<FilterView> filterList = new ArrayList<FilterView>();

        for (Filter filter: filters) {
            // Filters named with either temporary prefix contain "_UNDEFINED_" and are left out of
            // the list.
            if (filter.getFilterName().contains("_UNDEFINED_"))
                continue;
            filterList.add(new FilterView(filter.getID(),
                    filter.getResourceId(),
                    filter.getFilterName(),
                    filter.isFilterResourceOption(),
                    filter.isFilterProjectOption(),
                    convertStringToLongArray(filter.getResourceFilter()),
                    convertStringToLongArray(filter.getProjectFilter())));
        }

        // The sort uses the bean property named by FilterView.FILTER_SORT_FIELD, read by
        // reflection.
        Comparator<FilterView> comp = new BeanComparator(FilterView.FILTER_SORT_FIELD);
        Collections.sort(filterList, comp);
        return filterList.toArray(new FilterView[filterList.size()]);
    }

    /**
     * As the database entities Filter contains values of the filter only as string, this methods changes these strings to Long[] so that the client can work
     * with easier values.
     */
    public static FilterView buildFilterView(Filter filter) {
        // A null filter gives a placeholder view with id 0, empty strings and empty id arrays
        // instead of null.
        if (filter == null)
            return new FilterView(0, "", "_UNDIFINED_", false, false, new Long[] {}, new Long[] {});

        String filterName = filter.getFilterName();
        // Temporary names such as "_UNDEFINED_P_" plus a key are reduced to the bare marker, so
        // the key suffix does not reach the client.
        if (filterName.contains("_UNDEFINED_"))
            filterName = "_UNDEFINED_";

        return new FilterView(filter.getID(),
                filter.getResourceId(),
                filterName,
                filter.isFilterResourceOption(),
                filter.isFilterProjectOption(),
                convertStringToLongArray(filter.getResourceFilter()),
                convertStringToLongArray(filter.getProjectFilter()));
    }

    /**
     * Returns 0 for null, empty or non-numeric input, so 0 stands for "no filter". "12" gives 12,
     * "abc" gives 0.
     */
    public static int getFilterId(String filterString) {
        if (filterString == null || filterString.isEmpty())
            return 0;
        int retval = 0;
        try {
            // The parse failure is swallowed deliberately here, leaving retval at 0.
            retval = Integer.parseInt(filterString);
        } catch (NumberFormatException e) {
        }
        return retval;
    }

    /**
     * The key suffix keeps temporary filters of different keys apart, and the prefix marks them
     * for skipping in buildFilterViews.
     */
    public static String getTempProjectFilterName(String key) {
        return PROJECT_FILTER_PREFIX + key;
    }

    public static String getTempResourceFilterName(String key) {
        return RESOURCE_FILTER_PREFIX + key;
    }

    /**
     * Converts a string into a vector of string. So every element of the vector contains a string to a defined
     * delimiter.
     *
     * @param listString a string which hast to be converted into a stringvector
     * @return an ordered list of strings which reflect the list of the string.
     */
    public static List<String> listFromString(String listString, String delimiter) {

        // Every character of delimiter acts as a separator, and runs of separators produce no
        // empty entries.
        ArrayList<String> vector = new ArrayList<String>();

        // if listString is null then return an empty vector
        if (listString == null)
            return vector;

        // split the string at the delimiter
        StringTokenizer strTokens = new StringTokenizer(listString, delimiter);

        // read out every value
        while (strTokens.hasMoreTokens()) {

            // extract the next value
            String value = strTokens.nextToken();
            // Trimming means "a ~ b~~c" with "~" gives [a, b, c], while a blank-only token as in
            // "a~ ~b" survives as "".
            value = value.trim();

            // add the value to the vector
            vector.add(value);
        }
        return vector;
    }

    /**
     * Joins with the delimiter only between elements, unlike the trailing-comma helpers. ["a",
     * "b"] with "~" gives "a~b". An empty element gives "a~~b", which listFromString reads back
     * without it.
     */
    public static String stringFromList(List<String> stringList, String delimiter) {
        StringBuffer value = new StringBuffer();
        Iterator<String> iter = stringList.iterator();

        boolean firstRun = true;
        while (iter.hasNext()) {

            // The first element gets no leading delimiter; every later one is preceded by one.
            if (!firstRun)
                value.append(delimiter);

            String current = iter.next();
            value.append(current);

            firstRun = false;
        }

        return value.toString();
    }

    /**
     * Reads key.label.0 with key.value.0, then .1 and so on, and stops at the first index where
     * either text is missing. A gap therefore hides every later pair.
     */
    public static Collection<LabelValueModel> getLabelValuesForKey(I18nResolver i18nResolver, String key) {

        ArrayList<LabelValueModel> returnList = new ArrayList<LabelValueModel>();
        String labelAppendix = ".label";
        String valueAppendix = ".value";
        int i = 0;
        boolean labelExists, valueExists;
        do {
            labelExists = false;
            valueExists = false;
            // Builds names such as "mode.label.0" and "mode.value.0" for key "mode".
            StringBuffer labelBuffer = new StringBuffer(key).append(labelAppendix).append(".").append(i);
            StringBuffer valueBuffer = new StringBuffer(key).append(valueAppendix).append(".").append(i);
            String label = i18nResolver.getText(labelBuffer.toString());
            String value = i18nResolver.getText(valueBuffer.toString());
            // A null result, or one equal to the requested key, counts as missing.
            if (label != null && !label.equals(labelBuffer.toString()))
                labelExists = true;
            if (value != null && !value.equals(valueBuffer.toString()))
                valueExists = true;
            if (labelExists && valueExists) {

                LabelValueModel currentLabelValueModel = new LabelValueModel(label, value);
                returnList.add(currentLabelValueModel);
                // The index advances only when both texts of the pair were found.
                i++;
            } else {
                // This return is the loop's only exit, so the probing ends at the first incomplete
                // pair.
                return returnList;

            }
        } while (true);
    }

    /**
     * Wraps the i18n label/value pairs in a select model and preselects the first pair's value.
     */
    public static SingleSelectModel getSingleSelectModel(I18nResolver i18nResolver, String key) {
        Collection<LabelValueModel> modes = getLabelValuesForKey(i18nResolver, key);

        SingleSelectModel model = new SingleSelectModel(modes);
        // With no pairs found, nothing is preselected.
        if (model.getSelectOptions().size() > 0)
            model.setSelectedValue(modes.iterator().next().getValue());

        return model;
    }

    /**
     * Treats -1 and 0 as "nothing selected"; every other value counts as selected, null included,
     * since equals on null is false.
     */
    public static boolean isObjectSelected(Long value) {
        if (Long.valueOf(-1L).equals(value) || Long.valueOf(0L).equals(value))
            return false;
        return true;
    }

    /**
     * Converts a Map of date and double values to a map of int and double values
     * @param planValueMap
     */
    public static Map<Integer, Double> convertDateToIntegerKeyMap(Map<Date, Double> planValueMap) {
        // Rekeys one week of daily values by Calendar.DAY_OF_WEEK, 1 for Sunday through 7 for
        // Saturday, using the default time zone.
        Map<Integer, Double> weekValueMap = new HashMap<Integer, Double>();

        // Anything other than exactly seven entries is logged at debug level and yields an empty
        // map.
        if (planValueMap.size() != 7) {
            Log.debug("the planValueMap hast to have exact 7 entries for one week but has: " + planValueMap.size());
            return weekValueMap;
        }

        Calendar calendar = Calendar.getInstance();
        for (Date date: planValueMap.keySet()) {
            calendar.setTime(date);
            // Two dates on the same weekday write the same key and the later one wins; a null
            // value throws on doubleValue.
            weekValueMap.put(Integer.valueOf(calendar.get(Calendar.DAY_OF_WEEK)), planValueMap.get(date).doubleValue());
        }
        return weekValueMap;
    }

}
