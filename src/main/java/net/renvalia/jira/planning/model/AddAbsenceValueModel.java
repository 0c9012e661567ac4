/*
 * Holds the state of an absence-entry form as a JAXB-mapped bean. It stores the selected resource
 * id, the from and to strings, year and week, the absence value, and the list of resources to
 * choose from. The constructor fills these core inputs; every other field keeps its default until
 * a setter runs. The saved and change flags start false and change only through their setters,
 * while validation state comes from AbstractValidationModel.
 */
package net.renvalia.jira.planning.model;

import java.util.Calendar;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;

public class AddAbsenceValueModel extends AbstractValidationModel {

	/**
	 * Id of the chosen resource; it is a boxed Long, so it can be null.
	 */
	@XmlElement
	private Long selectedResource;
	@XmlElement
	private ResourcePlaningResource changedResource;
	@XmlElement
	private Collection<ResourcePlaningResource> resourceList;
	@XmlElement
	private String from;
	@XmlElement
	private String to;
	@XmlElement
	private Calendar currentCalendarWeek;
	/**
	 * year is a boxed Integer while week is a primitive int, so year can be null but week falls
	 * back to 0 when never set.
	 */
	@XmlElement
	private Integer year;
	@XmlElement
	private int week;
	@XmlElement
	private Double absenceValue;
	@XmlElement
	private boolean extendFilter;
	@XmlElement
	private WeekSubSection singleValueResult;

	private boolean saved = false;
	private boolean selectedProjectChanged = false;
	private boolean selectedResourceChanged = false;
	private boolean selectedFromChanged = false;
	private boolean selectedToChanged = false;
	private boolean absenceValueChanged = false;

	/**
	 * The no-argument constructor is private: JAXB can still create the object reflectively, while
	 * other code must use the public constructor.
	 */
	private AddAbsenceValueModel() {
	}

	/**
	 * The int year is autoboxed into the Integer field, and the collection reference is stored as
	 * given. changedResource, currentCalendarWeek and singleValueResult stay null here, and
	 * extendFilter stays false.
	 */
	public AddAbsenceValueModel(Long resource, String from, String to, Double absenceValue, int year, int week, Collection<ResourcePlaningResource> resourceList) {
		this.selectedResource = resource;
		this.from = from;
		this.to = to;
		this.absenceValue = absenceValue;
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

	public boolean isAbsenceValueChanged() {
		return absenceValueChanged;
	}

	public void setAbsenceValueChanged(boolean absenceValueChanged) {
		this.absenceValueChanged = absenceValueChanged;
	}

	public Double getAbsenceValue() {
		return absenceValue;
	}

	public void setAbsenceValue(Double absenceValue) {
		this.absenceValue = absenceValue;
	}

	public Collection<ResourcePlaningResource> getResourceList() {
		return resourceList;
	}

	/**
	 * Does the same as setResourceList below; both spellings assign the one resourceList field.
	 */
	public void setRessourceList(Collection<ResourcePlaningResource> resourceList) {
		this.resourceList = resourceList;
	}

	public WeekSubSection getSingleValueResult() {
		return singleValueResult;
	}

	public void setSingleValueResult(WeekSubSection singleValueResult) {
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

	/**
	 * Duplicate of setRessourceList; either one replaces resourceList.
	 */
	public void setResourceList(Collection<ResourcePlaningResource> resourceList) {
		this.resourceList = resourceList;
	}
}
