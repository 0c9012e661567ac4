/*
 * Holds one planning board's view state as a JAXB root element: the wrapped Context, the selected
 * filter, the view start and current week, the week shift with its select options, the project and
 * resource filter ids with the filtered and referenced projects and resources, and the weeks. The
 * public constructors set only the context and the highlighted week; every other field keeps its
 * default until its setter runs. Three boolean flags record whether the week shift or either
 * filter changed.
 */
package net.renvalia.jira.planning.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Locale;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class BoardContext extends AbstractValidationModel {

	@XmlElement
	private Context context;
	@XmlElement
	private int selectedFilter = 0;
	@XmlElement
	private Calendar calendarWeekViewStart;
	@XmlElement
	private Calendar currentCalendarWeek;
	/**
	 * Set once, from today's WEEK_OF_YEAR under the constructor's locale, and never recomputed, so
	 * a long-lived instance keeps that week after the real week rolls over.
	 */
	@XmlElement
	private int highlightedWeek;
	@XmlElement
	private int calendarWeekShift;
	@XmlElement
	private ArrayList<LabelValueModel> calendarWeekSelectOptions;
	@XmlElement
	private Collection<Integer> projectFilter;
	@XmlElement
	private Collection<Integer> resourceFilter;
	@XmlElement
	private Collection<ResourcePlaningProject> filteredProjects;
	@XmlElement
	private Collection<ResourcePlaningResource> filteredResources;
	@XmlElement
	private Collection<ResourcePlaningResource> referencedResources;
	@XmlElement
	private Collection<ResourcePlaningProject> referencedProjects;
	@XmlElement
	private Collection<CalendarWeek> weeks;

	private boolean calendarWeekShiftChanged = false;
	private boolean projectFilterChanged = false;
	private boolean resourceFilterChanged = false;

	/**
	 * JAXB needs a no-argument constructor when unmarshalling and may use a private one; it leaves
	 * context null and highlightedWeek 0.
	 */
	private BoardContext() {
	}

	public BoardContext(final Context context, final Locale locale) {
		this.context = context;
		// Calendar.getInstance(locale) applies the locale's first day of week and minimal days in
		// the first week, so the same day can get different WEEK_OF_YEAR numbers under different
		// locales, mostly around the turn of the year.
		final Calendar today = Calendar.getInstance(locale);
		this.highlightedWeek = today.get(Calendar.WEEK_OF_YEAR);
	}
	public BoardContext(final Locale locale) {
		final Calendar today = Calendar.getInstance(locale);
		this.highlightedWeek = today.get(Calendar.WEEK_OF_YEAR);
	}

	public int getCalendarWeekViewStart() {
		// Throws NullPointerException until setCalendarWeekViewStart has been called, since the
		// field starts null.
		return calendarWeekViewStart.get(Calendar.WEEK_OF_YEAR);
	}

	public Calendar getViewStartCalendar() {
		// Returns a copy, so callers can add weeks to it without moving the stored view start.
		return (Calendar) calendarWeekViewStart.clone();
	}

	public void setCalendarWeekViewStart(final Calendar calendarWeekViewStart) {
		// The clone keeps later changes to the caller's Calendar out of this object; a null
		// argument throws NullPointerException here.
		this.calendarWeekViewStart = (Calendar) calendarWeekViewStart.clone();
	}

	public boolean isCalendarWeekShiftChanged() {
		return calendarWeekShiftChanged;
	}

	public void setCalendarWeekShiftChanged(final boolean calendarWeekShiftChanged) {
		this.calendarWeekShiftChanged = calendarWeekShiftChanged;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(final Context context) {
		this.context = context;
	}

	public int getCalendarWeekShift() {
		return calendarWeekShift;
	}

	public void setCalendarWeekShift(final int calendarWeekShift) {
		this.calendarWeekShift = calendarWeekShift;
	}

	public ArrayList<LabelValueModel> getCalendarWeekSelectOptions() {
		return calendarWeekSelectOptions;
	}

	public void setCalendarWeekSelectOptions(final ArrayList<LabelValueModel> calendarWeekSelectOptions) {
		this.calendarWeekSelectOptions = calendarWeekSelectOptions;
	}

	public Collection<Integer> getProjectFilter() {
		return projectFilter;
	}

	public void setProjectFilter(final Collection<Integer> projectFilter) {
		this.projectFilter = projectFilter;
	}

	public Collection<Integer> getResourceFilter() {
		return resourceFilter;
	}

	public void setResourceFilter(final Collection<Integer> resourceFilter) {
		this.resourceFilter = resourceFilter;
	}

	public boolean isProjectFilterChanged() {
		return projectFilterChanged;
	}

	public void setProjectFilterChanged(final boolean projectFilterChanged) {
		this.projectFilterChanged = projectFilterChanged;
	}

	public boolean isResourceFilterChanged() {
		return resourceFilterChanged;
	}

	public void setResourceFilterChanged(final boolean resourceFilterChanged) {
		this.resourceFilterChanged = resourceFilterChanged;
	}

	public Collection<ResourcePlaningProject> getFilteredProjects() {
		return filteredProjects;
	}

	public void setFilteredProjects(final Collection<ResourcePlaningProject> filteredProjects) {
		this.filteredProjects = filteredProjects;
	}

	public Collection<ResourcePlaningResource> getFilteredResources() {
		return filteredResources;
	}

	public void setFilteredResources(final Collection<ResourcePlaningResource> filteredResources) {
		this.filteredResources = filteredResources;
	}

	public Collection<ResourcePlaningResource> getReferencedResources() {
		return referencedResources;
	}

	public void setReferencedResources(final Collection<ResourcePlaningResource> referencedResources) {
		this.referencedResources = referencedResources;
	}

	public Collection<ResourcePlaningProject> getReferencedProjects() {
		return referencedProjects;
	}

	public void setReferencedProjects(final Collection<ResourcePlaningProject> referencedProjects) {
		this.referencedProjects = referencedProjects;
	}

	public int getSelectedFilter() {
		return selectedFilter;
	}

	public void setSelectedFilter(final int selectedFilter) {
		this.selectedFilter = selectedFilter;
	}
	
	
	public int getCurrentCalendarWeek() {
		// Requires setCurrentCalendarWeek first; unlike getCurrentCalendar it has no null check.
		return currentCalendarWeek.get(Calendar.WEEK_OF_YEAR);
	}
	public int getCurrentCalendarYear() {
		// Returns the calendar YEAR, not a week-based year, so for a late-December day counted in
		// week 1 it gives the earlier year, unlike CalendarWeek.year.
		return currentCalendarWeek.get(Calendar.YEAR);
	}
	public void setCurrentCalendarWeek(final Calendar currentCalendarWeek) {
		this.currentCalendarWeek = (Calendar) currentCalendarWeek.clone();
	}

	public Calendar getCurrentCalendar() {
		// Returns null instead of failing when no current week was set, so callers can test for
		// it.
		if (currentCalendarWeek == null) {
			return null;
		}
		return (Calendar) currentCalendarWeek.clone();
	}

	public Collection<CalendarWeek> getWeeks() {
		return weeks;
	}

	public void setWeeks(final Collection<CalendarWeek> weeks) {
		this.weeks = weeks;
	}

}
