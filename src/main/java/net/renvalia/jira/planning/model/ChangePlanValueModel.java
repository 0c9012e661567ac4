/*
 * Describes one change of a plan value: the selected project and resource, the year and week, and
 * the new value. It also carries the changed resource and project with their sums, which stay null
 * until their setters run. Unlike the other models here it has no @XmlRootElement.
 */
package net.renvalia.jira.planning.model;

import javax.xml.bind.annotation.XmlElement;

public class ChangePlanValueModel extends AbstractValidationModel {

	@XmlElement
	private Long selectedProject;
	@XmlElement
	private Long selectedResource;
	@XmlElement
	private ResourcePlaningResource changedResource;
	@XmlElement
	private ResourcePlaningProject changedProject;
	@XmlElement
	private Integer year;
	@XmlElement
	private Integer week;
	@XmlElement
	private Double planValue;
	@XmlElement
	private Double resourceSum;
	@XmlElement
	private Double resourceRestSum;
	/**
	 * A primitive int, so it reads 0 rather than null when never set, unlike the Double sums
	 * around it.
	 */
	@XmlElement
	private int effectiveAssignmentLevel;
	@XmlElement
	private Double projectSum;

	/**
	 * Lets JAXB create instances when unmarshalling; every field then starts null or 0.
	 */
	private ChangePlanValueModel() {
	}

	/**
	 * year and week arrive as int and are boxed into the Integer fields, so objects built here
	 * always have both; only a setter given null, or unmarshalling without those elements, leaves
	 * them null. planValue may be null.
	 */
	public ChangePlanValueModel(final Long project, final Long resource, final int year, final int week,
			final Double planValue) {
		this.selectedProject = project;
		this.selectedResource = resource;
		this.year = year;
		this.week = week;
		this.planValue = planValue;
	}

	public Long getSelectedProject() {
		return selectedProject;
	}

	public void setSelectedProject(final Long selectedProject) {
		this.selectedProject = selectedProject;
	}

	public Long getSelectedResource() {
		return selectedResource;
	}

	public void setSelectedResource(final Long selectedResource) {
		this.selectedResource = selectedResource;
	}

	public Integer getWeek() {
		return week;
	}

	public void setWeek(final Integer week) {
		this.week = week;
	}

	public Double getPlanValue() {
		return planValue;
	}

	public void setPlanValue(final Double planValue) {
		this.planValue = planValue;
	}

	public Double getResourceSum() {
		return resourceSum;
	}

	public void setResourceSum(final Double resourceSum) {
		this.resourceSum = resourceSum;
	}
	
	public Double getResourceRestSum() {
		return resourceRestSum;
	}

	public void setResourceRestSum(final Double resourceRestSum) {
		this.resourceRestSum = resourceRestSum;
	}

	public Double getProjectSum() {
		return projectSum;
	}

	public void setProjectSum(final Double projectSum) {
		this.projectSum = projectSum;
	}

	public int getEffectiveAssignmentLevel() {
		return effectiveAssignmentLevel;
	}

	public void setEffectiveAssignmentLevel(int effectiveAssignmentLevel) {
		this.effectiveAssignmentLevel = effectiveAssignmentLevel;
	}

	public Integer getYear() {
		return year;
	}

	public void setYear(final Integer year) {
		this.year = year;
	}

	public ResourcePlaningResource getChangedResource() {
		return changedResource;
	}

	public void setChangedResource(final ResourcePlaningResource changedResource) {
		this.changedResource = changedResource;
	}

	public ResourcePlaningProject getChangedProject() {
		return changedProject;
	}

	public void setChangedProject(final ResourcePlaningProject changedProject) {
		this.changedProject = changedProject;
	}
}
