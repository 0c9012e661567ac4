/*
 * Describes one displayed week: its week number and week-based year, the first and last day
 * formatted for the header, per-resource and per-project sub-sections keyed by Integer, and colors
 * with three thresholds copied from a Config. Both public constructors derive the header and year
 * fields from the given Calendar in the same way. Only the longer one attaches the two sub-section
 * maps; otherwise they stay null.
 */
package net.renvalia.jira.planning.model;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import net.renvalia.jira.planning.util.CalendarUtil;

@XmlRootElement
public class CalendarWeek {

	@XmlElement
	private int title;
	@XmlElement
	private int year;
	@XmlElement
	private Calendar calendarWeek;
	@XmlElement
	private String fromDate;
	@XmlElement
	private String toDate;
	private Locale locale;

	@XmlElement
	private String colorFine;
	@XmlElement
	private String colorLight;
	@XmlElement
	private String colorMiddle;
	@XmlElement
	private String colorBad;
	@XmlElement
	private int threshold1;
	@XmlElement
	private int threshold2;
	@XmlElement
	private int threshold3;

	@XmlElement
	private Map<Integer, WeekSubSection> resourceSubSections;

	@XmlElement
	private Map<Integer, WeekSubSection> projectSubSections;

	/**
	 * Used by JAXB when unmarshalling; it runs none of the date or Config logic below.
	 */
	private CalendarWeek() {
	}

	public CalendarWeek(final Locale locale, final Calendar calendarWeek, final Map<Integer, WeekSubSection> resources,
			final Map<Integer, WeekSubSection> projects, final Config config) {
		// Stored by reference, not cloned, so later changes by the caller show through
		// getCalendarWeek, while fromDate, toDate, title and year stay as computed here.
		this.calendarWeek = calendarWeek;
		this.locale = locale;
		toDate = CalendarUtil.DATE_FORMAT_BOARD_HEADER.format(CalendarUtil.getEndDayForWeek(this.locale, calendarWeek.getTime()));
		this.title = CalendarUtil.getCalendarWeek(locale, calendarWeek.getTime());
		this.resourceSubSections = resources;
		this.projectSubSections = projects;
		this.fromDate = CalendarUtil.DATE_FORMAT_BOARD_HEADER.format(calendarWeek.getTime());
		// late-December days in week 1/2 belong to the next week-based year
		if (calendarWeek.get(Calendar.WEEK_OF_YEAR) < 3 && calendarWeek.get(Calendar.MONTH) == Calendar.DECEMBER) {
			// Example: a Calendar on a late-December day with YEAR Y that the locale counts as
			// WEEK_OF_YEAR 1 gets year Y+1. Only December is checked, so a January day keeps YEAR
			// Y whatever its week number.
			this.year = calendarWeek.get(Calendar.YEAR)+1;
		}
		else this.year = calendarWeek.get(Calendar.YEAR);
		// Colors and thresholds are copied out of config here, so later changes to the Config do
		// not reach this week; config must not be null.
		this.colorFine = config.getColorFine();
		this.colorLight = config.getColorLight();
		this.colorMiddle = config.getColorMiddle();
		this.colorBad = config.getColorBad();
		this.threshold1 = config.getThreshold1();
		this.threshold2 = config.getThreshold2();
		this.threshold3 = config.getThreshold3();
	}

	/**
	 * Same derivation as above, but resourceSubSections and projectSubSections stay null until
	 * their setters run.
	 */
	public CalendarWeek(final Locale locale, final Calendar calendarWeek, final Config config) {
		this.calendarWeek = calendarWeek;
		this.locale = locale;
		toDate = CalendarUtil.DATE_FORMAT_BOARD_HEADER.format(CalendarUtil.getEndDayForWeek(this.locale, calendarWeek.getTime()));
		this.title = CalendarUtil.getCalendarWeek(locale, calendarWeek.getTime());
		this.fromDate = CalendarUtil.DATE_FORMAT_BOARD_HEADER.format(calendarWeek.getTime());
		if (calendarWeek.get(Calendar.WEEK_OF_YEAR) < 3 && calendarWeek.get(Calendar.MONTH) == Calendar.DECEMBER) {
			this.year = calendarWeek.get(Calendar.YEAR)+1;
		}
		else this.year = calendarWeek.get(Calendar.YEAR);
		this.colorFine = config.getColorFine();
		this.colorLight = config.getColorLight();
		this.colorMiddle = config.getColorMiddle();
		this.colorBad = config.getColorBad();
		this.threshold1 = config.getThreshold1();
		this.threshold2 = config.getThreshold2();
		this.threshold3 = config.getThreshold3();
	}



	public int getTitle() {
		return title;
	}

	public void setTitle(final int title) {
		this.title = title;
	}

	public Map<Integer, WeekSubSection> getResourceSubSections() {
		return resourceSubSections;
	}

	public void setResourceSubSections(final Map<Integer, WeekSubSection> resources) {
		this.resourceSubSections = resources;
	}

	public Map<Integer, WeekSubSection> getProjectSubSections() {
		return projectSubSections;
	}

	public void setProjectSubSections(final Map<Integer, WeekSubSection> projects) {
		this.projectSubSections = projects;
	}

	public Calendar getCalendarWeek() {
		return calendarWeek;
	}

	public void setCalendarWeek(final Calendar calendarWeek) {
		this.calendarWeek = calendarWeek;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}
}
