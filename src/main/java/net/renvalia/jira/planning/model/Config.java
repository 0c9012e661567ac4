/*
 * Holds one named board configuration as a JAXB root element: a value for each weekday from Monday
 * to Sunday, how many weeks to show and a display mode, four color strings, three integer
 * thresholds, a time value and a resource filter string. CalendarWeek copies the colors and
 * thresholds out of it when a week is built, so a change here shows only in weeks built
 * afterwards. With no constructor declared, Java supplies the public no-argument one that JAXB
 * uses.
 */
package net.renvalia.jira.planning.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class Config extends AbstractValidationModel {

	@XmlElement
	private String name;
	@XmlElement
	private int time;
	/**
	 * The seven weekday values are Double, so an unset day is null rather than 0; unboxing one
	 * without a check throws NullPointerException.
	 */
	@XmlElement
	private Double mondayValue;
	@XmlElement
	private Double tuesdayValue;
	@XmlElement
	private Double wednesdayValue;
	@XmlElement
	private Double thursdayValue;
	@XmlElement
	private Double fridayValue;
	@XmlElement
	private Double saturdayValue;
	@XmlElement
	private Double sundayValue;
	/**
	 * An Integer, so it is null when the element is absent.
	 */
	@XmlElement
	private Integer weeksToDisplay;
	@XmlElement
	private String displayMode;
	@XmlElement
	private String colorFine;
	@XmlElement
	private String colorLight;
	@XmlElement
	private String colorMiddle;
	@XmlElement
	private String colorBad;
	/**
	 * The thresholds are primitive int and read 0 when absent from the XML.
	 */
	@XmlElement
	private int threshold1;
	@XmlElement
	private int threshold2;
	@XmlElement
	private int threshold3;
	/**
	 * A single String here, while BoardContext keeps its resource filter as a Collection of
	 * Integer.
	 */
	@XmlElement
	private String resourceFilter;
	
	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public int getTime() {
		return time;
	}

	public void setTime(final int time) {
		this.time = time;
	}

	public Double getMondayValue() {
		return mondayValue;
	}

	public void setMondayValue(final Double mondayValue) {
		this.mondayValue = mondayValue;
	}

	public Double getTuesdayValue() {
		return tuesdayValue;
	}

	public void setTuesdayValue(final Double tuesdayValue) {
		this.tuesdayValue = tuesdayValue;
	}

	public Double getWednesdayValue() {
		return wednesdayValue;
	}

	public void setWednesdayValue(final Double wednesdayValue) {
		this.wednesdayValue = wednesdayValue;
	}

	public Double getThursdayValue() {
		return thursdayValue;
	}

	public void setThursdayValue(final Double thursdayValue) {
		this.thursdayValue = thursdayValue;
	}

	public Double getFridayValue() {
		return fridayValue;
	}

	public void setFridayValue(final Double fridayValue) {
		this.fridayValue = fridayValue;
	}

	public Double getSaturdayValue() {
		return saturdayValue;
	}

	public void setSaturdayValue(final Double saturdayValue) {
		this.saturdayValue = saturdayValue;
	}

	public Double getSundayValue() {
		return sundayValue;
	}

	public void setSundayValue(final Double sundayValue) {
		this.sundayValue = sundayValue;
	}

	public Integer getWeeksToDisplay() {
		return weeksToDisplay;
	}

	public void setWeeksToDisplay(final Integer weeksToDisplay) {
		this.weeksToDisplay = weeksToDisplay;
	}

	public String getDisplayMode() {
		return displayMode;
	}

	public void setDisplayMode(final String displayMode) {
		this.displayMode = displayMode;
	}

	public String getColorFine() {
		return colorFine;
	}

	public void setColorFine(final String colorFine) {
		this.colorFine = colorFine;
	}

	public String getColorLight() {
		return colorLight;
	}

	public void setColorLight(final String colorLight) {
		this.colorLight = colorLight;
	}

	public String getColorMiddle() {
		return colorMiddle;
	}

	public void setColorMiddle(final String colorMiddle) {
		this.colorMiddle = colorMiddle;
	}

	public String getColorBad() {
		return colorBad;
	}

	public void setColorBad(final String colorBad) {
		this.colorBad = colorBad;
	}

	public int getThreshold1() {
		return threshold1;
	}

	public void setThreshold1(final int threshold1) {
		this.threshold1 = threshold1;
	}

	public int getThreshold2() {
		return threshold2;
	}

	public void setThreshold2(final int threshold2) {
		this.threshold2 = threshold2;
	}

	public int getThreshold3() {
		return threshold3;
	}

	public void setThreshold3(final int threshold3) {
		this.threshold3 = threshold3;
	}
}
