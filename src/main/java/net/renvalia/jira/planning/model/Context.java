/*
 * Holds the data a board is drawn from as a JAXB root element: projects, resources and weeks, plus
 * view state much like BoardContext's (view start, current and highlighted week, week shift with
 * select options, a selected filter id). The three public constructors differ only in which
 * collections they take; collections not passed stay null. Each one sets highlightedWeek from
 * today's WEEK_OF_YEAR in the given locale. Calendars pass in and out as clones, while collections
 * are stored and returned by reference.
 */
package net.renvalia.jira.planning.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Locale;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Context {

	@XmlElement
	private Collection<ResourcePlaningProject> resourcePlaningProjects;
	@XmlElement
	private Collection<ResourcePlaningResource> resourcePlaningResources;
	@XmlElement
	private Collection<CalendarWeek> weeks;

	@XmlElement
	private Calendar calendarWeekViewStart;
	@XmlElement
	private Calendar currentCalendarWeek;
	@XmlElement
	private int selectedFilterId;
	@XmlElement
	private int highlightedWeek;
	@XmlElement
	private int calendarWeekShift;
	@XmlElement
	private ArrayList<LabelValueModel> calendarWeekSelectOptions;
	private boolean calendarWeekShiftChanged = false;

	/**
	 * Used by JAXB when unmarshalling; it leaves every collection null and highlightedWeek 0.
	 */
	private Context() {
	}

	public Context(final Locale locale, final Collection<ResourcePlaningProject> resourcePlaningProjects,
			final Collection<ResourcePlaningResource> resourcePlaningResources, final Collection<CalendarWeek> weeks) {
		this.resourcePlaningProjects = resourcePlaningProjects;
		this.resourcePlaningResources = resourcePlaningResources;
		this.weeks = weeks;
		final Calendar today = Calendar.getInstance(locale);
		this.highlightedWeek = today.get(Calendar.WEEK_OF_YEAR);
	}
	/**
	 * Leaves resourcePlaningProjects null.
	 */
	public Context(final Locale locale, final Collection<ResourcePlaningResource> resourcePlaningResources, 
			final Collection<CalendarWeek> weeks) {
		this.resourcePlaningResources = resourcePlaningResources;
		this.weeks = weeks;
		final Calendar today = Calendar.getInstance(locale);
		this.highlightedWeek = today.get(Calendar.WEEK_OF_YEAR);
	}
	/**
	 * Sets only weeks; both the project and the resource collections stay null.
	 */
	public Context(final Locale locale, final Collection<CalendarWeek> weeks) {
		this.weeks = weeks;
		final Calendar today = Calendar.getInstance(locale);
		highlightedWeek = today.get(Calendar.WEEK_OF_YEAR);
	}

	public Collection<CalendarWeek> getWeeks() {
		return weeks;
	}

	public void setWeeks(final Collection<CalendarWeek> weeks) {
		this.weeks = weeks;
	}

	public Collection<ResourcePlaningProject> getResourcePlaningProjects() {
		return resourcePlaningProjects;
	}

	public void setResourcePlaningProjects(final Collection<ResourcePlaningProject> resourcePlaningProjects) {
		this.resourcePlaningProjects = resourcePlaningProjects;
	}

	public Collection<ResourcePlaningResource> getResourcePlaningResources() {
		return resourcePlaningResources;
	}

	public void setResourcePlaningResources(final Collection<ResourcePlaningResource> resourcePlaningResources) {
		this.resourcePlaningResources = resourcePlaningResources;
	}

	public int getCalendarWeekViewStart() {
		// Throws NullPointerException until setCalendarWeekViewStart has run, since no constructor
		// sets the field.
		return calendarWeekViewStart.get(Calendar.WEEK_OF_YEAR);
	}

	public Calendar getViewStartCalendar() {
		return (Calendar) calendarWeekViewStart.clone();
	}

	public void setCalendarWeekViewStart(final Calendar calendarWeekViewStart) {
		// Cloning here and in getViewStartCalendar means the stored start can only be changed
		// through this setter.
		this.calendarWeekViewStart = (Calendar) calendarWeekViewStart.clone();
	}

	public boolean isCalendarWeekShiftChanged() {
		return calendarWeekShiftChanged;
	}

	public void setCalendarWeekShiftChanged(final boolean calendarWeekShiftChanged) {
		this.calendarWeekShiftChanged = calendarWeekShiftChanged;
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

	public int getCurrentCalendarWeek() {
		// Requires setCurrentCalendarWeek first; getCurrentCalendar is the null-tolerant way to
		// read the field.
		return currentCalendarWeek.get(Calendar.WEEK_OF_YEAR);
	}
	public int getCurrentCalendarYear() {
		// Returns the calendar YEAR, which differs from the year CalendarWeek computes for
		// late-December days counted in week 1.
		return currentCalendarWeek.get(Calendar.YEAR);
	}

	public void setCurrentCalendarWeek(final Calendar currentCalendarWeek) {
		this.currentCalendarWeek = (Calendar) currentCalendarWeek.clone();
	}

	public Calendar getCurrentCalendar() {
		if (currentCalendarWeek == null) {
			return null;
		}
		return (Calendar) currentCalendarWeek.clone();
	}

	public int getSelectedFilterId() {
		return selectedFilterId;
	}

	public void setSelectedFilterId(final int selectedFilterId) {
		this.selectedFilterId = selectedFilterId;
	}

}
