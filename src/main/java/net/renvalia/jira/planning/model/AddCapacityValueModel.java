/*
 * Holds the state of a capacity-entry form as a JAXB-mapped bean: the resource selection, from and
 * to strings, year and week, and a capacity value for each weekday. Each weekday value is stored
 * twice, once in the seven-element weekValues array and once in its own Double field. The
 * constructor, setWeekValues and every day setter write both copies so they stay in step. The
 * array puts Sunday at index 0 and Monday through Saturday at 1 to 6. Every field, including the
 * saved and change flags, is annotated for XML binding.
 */
package net.renvalia.jira.planning.model;

import java.util.Calendar;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;

public class AddCapacityValueModel extends AbstractValidationModel {

	@XmlElement
	private Long selectedResource;
	@XmlElement
	private boolean selectedResourceChanged;
	@XmlElement
	private Collection<ResourcePlaningResource> resourceList;
	@XmlElement
	private String from;
	@XmlElement
	private String to;
	@XmlElement
	private Calendar currentCalendarWeek;
	@XmlElement
	private Integer year;
	@XmlElement
	private int week;
	@XmlElement
	private boolean extendFilter;

	/**
	 * Seven entries, Sunday first: index 0 is Sunday, 1 Monday and so on up to 6 Saturday. The
	 * reference is shared with whoever passed it in, so the day setters also write into that
	 * caller's array.
	 */
	@XmlElement
	private Double[] weekValues;

	@XmlElement
	private Double capacityValue;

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
	 * All flags start false; selectedResourceChanged above has no initializer but also starts
	 * false as the boolean default.
	 */
	@XmlElement
	private boolean saved = false;
	@XmlElement
	private boolean selectedProjectChanged = false;
	@XmlElement
	private boolean selectedFromChanged = false;
	@XmlElement
	private boolean selectedToChanged = false;

	@XmlElement
	private boolean mondayValueChanged = false;
	@XmlElement
	private boolean tuesdayValueChanged = false;
	@XmlElement
	private boolean wednesdayValueChanged = false;
	@XmlElement
	private boolean thursdayValueChanged = false;
	@XmlElement
	private boolean fridayValueChanged = false;
	@XmlElement
	private boolean saturdayValueChanged = false;
	@XmlElement
	private boolean sundayValueChanged = false;

	/**
	 * A Double here, whereas the absence and plan models keep a WeekSubSection under the same
	 * name.
	 */
	@XmlElement
	private Double singleValueResult;

	@XmlElement
	private ResourcePlaningResource changedResource;

	/**
	 * The private no-argument constructor lets JAXB create the object reflectively; other code
	 * uses the public constructor.
	 */
	private AddCapacityValueModel() {
	}

	/**
	 * weekValues must be non-null with at least seven entries, or the day assignments throw
	 * NullPointerException or ArrayIndexOutOfBoundsException. Example: for {0.0, 8.0, 8.0, 8.0,
	 * 8.0, 6.0, 0.0}, Monday to Thursday get 8.0, Friday gets 6.0, and Saturday and Sunday get
	 * 0.0. Entries may themselves be null, since the day fields are boxed.
	 */
	public AddCapacityValueModel(Long resource, String from, String to, Double[] weekValues, int year, int week, Collection<ResourcePlaningResource> resourceList) {
		this.selectedResource = resource;
		this.from = from;
		this.to = to;
		this.weekValues = weekValues;
		this.mondayValue = weekValues[1];
		this.tuesdayValue = weekValues[2];
		this.wednesdayValue = weekValues[3];
		this.thursdayValue = weekValues[4];
		this.fridayValue = weekValues[5];
		this.saturdayValue = weekValues[6];
		// Sunday is read from index 0, not 7, following the array's Sunday-first order.
		this.sundayValue = weekValues[0];
		this.year = year;
		this.week = week;
		this.resourceList = resourceList;
	}

	public Long getSelectedResource() {
		return selectedResource;
	}

	public void setSelectedResource(Long selectedResource) {
		this.selectedResource = selectedResource;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public int getWeek() {
		return week;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public boolean isSaved() {
		return saved;
	}

	public void setSaved(boolean saved) {
		this.saved = saved;
	}

	public boolean isSelectedProjectChanged() {
		return selectedProjectChanged;
	}

	public void setSelectedProjectChanged(boolean selectedProjectChanged) {
		this.selectedProjectChanged = selectedProjectChanged;
	}

	public boolean isSelectedResourceChanged() {
		return selectedResourceChanged;
	}

	public void setSelectedResourceChanged(boolean selectedResourceChanged) {
		this.selectedResourceChanged = selectedResourceChanged;
	}

	public boolean isSelectedFromChanged() {
		return selectedFromChanged;
	}

	public void setSelectedFromChanged(boolean selectedFromChanged) {
		this.selectedFromChanged = selectedFromChanged;
	}

	public boolean isSelectedToChanged() {
		return selectedToChanged;
	}

	public void setSelectedToChanged(boolean selectedToChanged) {
		this.selectedToChanged = selectedToChanged;
	}

	/**
	 * Returns the stored array itself. Writing into it changes weekValues but not the separate day
	 * fields, so getMondayValue and the other day getters would keep returning the earlier values.
	 */
	public Double[] getWeekValues() {
		return weekValues;
	}

	/**
	 * Copies the day fields out of the new array before storing it. A short array fails part way
	 * through: with five entries, Monday to Thursday are already overwritten when weekValues[5]
	 * throws, and weekValues still points to the old array.
	 */
	public void setWeekValues(Double[] weekValues) {
		this.mondayValue = weekValues[1];
		this.tuesdayValue = weekValues[2];
		this.wednesdayValue = weekValues[3];
		this.thursdayValue = weekValues[4];
		this.fridayValue = weekValues[5];
		this.saturdayValue = weekValues[6];
		this.sundayValue = weekValues[0];
		this.weekValues = weekValues;
	}

	public Collection<ResourcePlaningResource> getResourceList() {
		return resourceList;
	}

	/**
	 * Same effect as setResourceList; both spellings assign the one resourceList field.
	 */
	public void setRessourceList(Collection<ResourcePlaningResource> resourceList) {
		this.resourceList = resourceList;
	}

	public Double getMondayValue() {
		return mondayValue;
	}

	/**
	 * Updates both copies of Monday's value. weekValues must already be set: if it is null, the
	 * field is assigned first and the array write then throws NullPointerException. The other day
	 * setters follow the same pattern with their own index.
	 */
	public void setMondayValue(Double mondayValue) {
		this.mondayValue = mondayValue;
		this.weekValues[1] = mondayValue;
	}

	public Double getTuesdayValue() {
		return tuesdayValue;
	}

	public void setTuesdayValue(Double tuesdayValue) {
		this.tuesdayValue = tuesdayValue;
		this.weekValues[2] = tuesdayValue;
	}

	public Double getWednesdayValue() {
		return wednesdayValue;
	}

	public void setWednesdayValue(Double wednesdayValue) {
		this.wednesdayValue = wednesdayValue;
		this.weekValues[3] = wednesdayValue;
	}

	public Double getThursdayValue() {
		return thursdayValue;
	}

	public void setThursdayValue(Double thursdayValue) {
		this.thursdayValue = thursdayValue;
		this.weekValues[4] = thursdayValue;
	}

	public Double getFridayValue() {
		return fridayValue;
	}

	public void setFridayValue(Double fridayValue) {
		this.fridayValue = fridayValue;
		this.weekValues[5] = fridayValue;
	}

	public Double getSaturdayValue() {
		return saturdayValue;
	}

	public void setSaturdayValue(Double saturdayValue) {
		this.saturdayValue = saturdayValue;
		this.weekValues[6] = saturdayValue;
	}

	public Double getSundayValue() {
		return sundayValue;
	}

	/**
	 * Sunday writes index 0, the first slot of the array.
	 */
	public void setSundayValue(Double sundayValue) {
		this.sundayValue = sundayValue;
		this.weekValues[0] = sundayValue;
	}

	public void setResourceList(Collection<ResourcePlaningResource> resourceList) {
		this.resourceList = resourceList;
	}

	public boolean isMondayValueChanged() {
		return mondayValueChanged;
	}

	public void setMondayValueChanged(boolean mondayValueChanged) {
		this.mondayValueChanged = mondayValueChanged;
	}

	public boolean isTuesdayValueChanged() {
		return tuesdayValueChanged;
	}

	public void setTuesdayValueChanged(boolean tuesdayValueChanged) {
		this.tuesdayValueChanged = tuesdayValueChanged;
	}

	public boolean isWednesdayValueChanged() {
		return wednesdayValueChanged;
	}

	public void setWednesdayValueChanged(boolean wednesdayValueChanged) {
		this.wednesdayValueChanged = wednesdayValueChanged;
	}

	public boolean isThursdayValueChanged() {
		return thursdayValueChanged;
	}

	public void setThursdayValueChanged(boolean thursdayValueChanged) {
		this.thursdayValueChanged = thursdayValueChanged;
	}

	public boolean isFridayValueChanged() {
		return fridayValueChanged;
	}

	public void setFridayValueChanged(boolean fridayValueChanged) {
		this.fridayValueChanged = fridayValueChanged;
	}

	public boolean isSaturdayValueChanged() {
		return saturdayValueChanged;
	}

	public void setSaturdayValueChanged(boolean saturdayValueChanged) {
		this.saturdayValueChanged = saturdayValueChanged;
	}

	public boolean isSundayValueChanged() {
		return sundayValueChanged;
	}

	public void setSundayValueChanged(boolean sundayValueChanged) {
		this.sundayValueChanged = sundayValueChanged;
	}

	/**
	 * capacityValue is separate from the weekday values; nothing in this class derives it from
	 * them.
	 */
	public void setCapacityValue(Double capacityValue) {
		this.capacityValue = capacityValue;
	}

	public Double getCapacityValue() {
		return capacityValue;
	}

	public Double getSingleValueResult() {
		return singleValueResult;
	}

	public void setSingleValueResult(Double singleValueResult) {
		this.singleValueResult = singleValueResult;
	}

	public boolean isExtendFilter() {
		return extendFilter;
	}

	public void setExtendFilter(boolean extendFilter) {
		this.extendFilter = extendFilter;
	}

	public Integer getYear() {
		return year;
	}

	public void setYear(Integer year) {
		this.year = year;
	}

	public ResourcePlaningResource getChangedResource() {
		return changedResource;
	}

	public void setChangedResource(ResourcePlaningResource changedResource) {
		this.changedResource = changedResource;
	}

	public Calendar getCurrentCalendarWeek() {
		return currentCalendarWeek;
	}

	public void setCurrentCalendarWeek(Calendar currentCalendarWeek) {
		this.currentCalendarWeek = currentCalendarWeek;
	}
}
