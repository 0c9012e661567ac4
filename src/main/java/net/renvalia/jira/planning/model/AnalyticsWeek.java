/*
 * Holds one week's planned, logged and difference figures for a resource and project. Each figure
 * is kept both as a double and as a string built from the format pattern. The strings are produced
 * inside the numeric setters, so the pattern must be in place before those setters are called.
 * background and fontColor are plain display values set from outside.
 */
package net.renvalia.jira.planning.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class AnalyticsWeek {

    /**
     * Defaults to two decimals, but the public constructor overwrites it with its argument; if
     * that argument is null, the numeric setters throw NullPointerException.
     */
    private String format = "%.2f";

    @XmlElement
    private int year;
    @XmlElement
    private int weekOfYear;
    @XmlElement
    private int resourceId;
    @XmlElement
    private int projectId;
    @XmlElement
    private double planned;
    @XmlElement
    private double logged;
    @XmlElement
    private double difference;
    @XmlElement
    private String formattedPlanned;
    @XmlElement
    private String formattedLogged;
    @XmlElement
    private String formattedDifference;

    @XmlElement
    private String background;
    @XmlElement
    private String fontColor;

    private AnalyticsWeek() {
    }

    /**
     * The argument order puts projectId before resourceId, the reverse of the field order.
     */
    public AnalyticsWeek(int year, int weekOfYear, int projectId, int resourceId, String numberFormat) {
        this.year = year;
        this.weekOfYear = weekOfYear;
        this.projectId = projectId;
        this.resourceId = resourceId;
        this.format = numberFormat;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getWeekOfYear() {
        return weekOfYear;
    }

    public void setWeekOfYear(int weekOfYear) {
        this.weekOfYear = weekOfYear;
    }

    public int getResourceId() {
        return resourceId;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public double getPlanned() {
        return planned;
    }

    /**
     * Formats with the pattern current at call time and the default locale. With "%.2f", 3.456
     * becomes "3.46", or "3,46" where the locale uses a decimal comma. A later setFormat does not
     * redo this string.
     */
    public void setPlanned(double planned) {
        this.formattedPlanned = String.format(format, planned);
        this.planned = planned;
    }

    public double getLogged() {
        return logged;
    }

    public void setLogged(double logged) {
        this.formattedLogged = String.format(format, logged);
        this.logged = logged;
    }

    public double getDifference() {
        return difference;
    }

    /**
     * difference is stored as given; it is not computed from planned and logged here.
     */
    public void setDifference(double difference) {
        this.formattedDifference = String.format(format, difference);
        this.difference = difference;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    /**
     * The formatted values have no setters of their own; each stays null until its numeric setter
     * has run.
     */
    public String getFormattedPlanned() {
        return formattedPlanned;
    }

    public String getFormattedLogged() {
        return formattedLogged;
    }

    public String getFormattedDifference() {
        return formattedDifference;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }
}
