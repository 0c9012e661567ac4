/*
 * Describes one saved filter as a JAXB root element: a numeric id, an owning resource id held as a
 * String, a name, two Boolean options and the Long ids of the resources and projects it selects.
 * Objects are built whole by the public constructor or field by field through setters. The arrays
 * are stored and returned by reference, so changes to them show through.
 */
package net.renvalia.jira.planning.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class FilterView {
	/**
	 * Matches the name of the filterName field, so renaming that field without this constant
	 * breaks the match; JAXB ignores static fields.
	 */
	public static final String FILTER_SORT_FIELD = "filterName";
	@XmlElement
	private int id;
	@XmlElement
	private String resourceId;
	@XmlElement
	private String filterName;
	/**
	 * Boolean wrappers, so each option can be null as well as true or false.
	 */
	@XmlElement
	private Boolean filterResourceOption;
	@XmlElement
	private Boolean filterProjectOption;
	@XmlElement
	private Long[] resourceFilter;
	@XmlElement
	private Long[] projectFilter;

	/**
	 * Used by JAXB to create instances when unmarshalling.
	 */
	private FilterView() {
	}

	public FilterView(final int id, final String resourceId, final String filterName, final Boolean filterResourceOption,
			final Boolean filterProjectOption,
			final Long[] resourceFilter, final Long[] projectFilter) {
		this.id = id;
		this.resourceId = resourceId;
		this.filterName = filterName;
		this.filterProjectOption = filterProjectOption;
		this.filterResourceOption = filterResourceOption;
		this.resourceFilter = resourceFilter;
		this.projectFilter = projectFilter;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(final String resourceId) {
		this.resourceId = resourceId;
	}

	public String getFilterName() {
		return filterName;
	}

	public void setFilterName(final String filterName) {
		this.filterName = filterName;
	}

	public Boolean getFilterResourceOption() {
		return filterResourceOption;
	}

	public void setFilterResourceOption(final Boolean filterResourceOption) {
		this.filterResourceOption = filterResourceOption;
	}

	public Boolean getFilterProjectOption() {
		return filterProjectOption;
	}

	public void setFilterProjectOption(final Boolean filterProjectOption) {
		this.filterProjectOption = filterProjectOption;
	}

	public Long[] getResourceFilter() {
		return resourceFilter;
	}

	public void setResourceFilter(final Long[] resourceFilter) {
		this.resourceFilter = resourceFilter;
	}

	public Long[] getProjectFilter() {
		return projectFilter;
	}

	public void setProjectFilter(final Long[] projectFilter) {
		this.projectFilter = projectFilter;
	}

	public int getId() {
		return id;
	}

	public void setId(final int id) {
		this.id = id;
	}
}
