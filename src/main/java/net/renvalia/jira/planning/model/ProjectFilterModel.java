/*
 * Holds the state of a project-and-resource filter as JAXB elements: the project and resource
 * choices offered, the ids chosen from each, the filter's name, a message and two flags. The
 * constructor takes the chosen ids and the offered options. Name and message stay null and both
 * flags stay false until their setters run. Getters hand back the stored arrays and collections
 * themselves, so a change a caller makes through them changes the model.
 */
package net.renvalia.jira.planning.model;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;

public class ProjectFilterModel {

	@XmlElement
	private Collection<ResourcePlaningProject> projectOptions;

	@XmlElement
	private Collection<ResourcePlaningResource> resourceOptions;

	/**
	 * Ids of the chosen projects; the constructor fills it from its filteredProjects argument, so
	 * the parameter name differs from the field and getter names.
	 */
	@XmlElement
	private Long[] selectedProjects;

	/**
	 * Filled from the constructor's filteredResources argument.
	 */
	@XmlElement
	private Long[] selectedResources;

	@XmlElement
	private String filterName;

	@XmlElement
	private String message;

	/**
	 * Starts false because the constructor leaves it unset.
	 */
	@XmlElement
	private boolean filterProjectOption;

	@XmlElement
	private boolean filterResourceOption;

	@XmlElement
	private WeekSubSection singleValueResult;

	@XmlElement
	private Double calculatedSumForResource;

	/**
	 * Gives JAXB the no-arg constructor it needs to create an instance when reading XML.
	 */
	private ProjectFilterModel() {
	}

	/**
	 * Stores the given arrays and collections by reference, without copying them or checking them
	 * for null.
	 */
	public ProjectFilterModel(Long[] filteredProjects, Long[] filteredResources,
			Collection<ResourcePlaningProject> projectOptions, Collection<ResourcePlaningResource> resourceOptions) {
		this.selectedProjects = filteredProjects;
		this.selectedResources = filteredResources;
		this.projectOptions = projectOptions;
		this.resourceOptions = resourceOptions;
	}

	public Long[] getSelectedProjects() {
		return selectedProjects;
	}

	public void setSelectedProjects(Long[] selectedProjects) {
		this.selectedProjects = selectedProjects;
	}

	public Long[] getSelectedResources() {
		return selectedResources;
	}

	public void setSelectedResources(Long[] selectedResources) {
		this.selectedResources = selectedResources;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Collection<ResourcePlaningProject> getProjectOptions() {
		return projectOptions;
	}

	public void setProjectOptions(Collection<ResourcePlaningProject> projectOptions) {
		this.projectOptions = projectOptions;
	}

	public Collection<ResourcePlaningResource> getResourceOptions() {
		return resourceOptions;
	}

	public void setResourceOptions(Collection<ResourcePlaningResource> resourceOptions) {
		this.resourceOptions = resourceOptions;
	}

	public boolean isFilterResourceOption() {
		return filterResourceOption;
	}

	public void setFilterResourceOption(boolean filterResourceOption) {
		this.filterResourceOption = filterResourceOption;
	}

	public boolean isFilterProjectOption() {
		return filterProjectOption;
	}

	public void setFilterProjectOption(boolean filterProjectOption) {
		this.filterProjectOption = filterProjectOption;
	}

	public String getFilterName() {
		return filterName;
	}

	public void setFilterName(String filterName) {
		this.filterName = filterName;
	}

}
