/*
 * Carries a filter form's state between server and client as JAXB-bound fields: the projects and
 * resources to choose from, the subsets already filtered, the selected ids, two option strings, a
 * name and an id. The constructor fills only the two available lists, and everything else is set
 * through setters or by unmarshalling. setFilterName writes both the name and changedFilterName,
 * so a caller that wants the two to differ must call setChangedFilterName after it.
 */
package net.renvalia.jira.planning.model;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;

public class NewFilterModel extends AbstractValidationModel
{
	@XmlElement
	private String filterName;
	@XmlElement
	private String changedFilterName;
	@XmlElement
	private Collection<ResourcePlaningProject> availableProjects;
	@XmlElement
	private Collection<ResourcePlaningResource> availableResources;
	@XmlElement
	private Collection<ResourcePlaningProject> filteredProjects;
	@XmlElement
	private Collection<ResourcePlaningResource> filteredResources;
	/**
	 * The selected ids are boxed Longs, so any element may be null, and the array itself stays
	 * null until it is set.
	 */
	@XmlElement
	private Long[] selectedResourceIds;
	@XmlElement
	private Long[] selectedProjectIds;
	@XmlElement
	private String filterByProjectsOption;
	@XmlElement
	private String filterByResourcesOption;
	/**
	 * This is a primitive int, so a model that was never given an id reports 0 rather than null.
	 */
	@XmlElement
	private int filterId;

	
	/**
	 * No-argument constructor used by JAXB, which can call a private one when it unmarshals.
	 */
	private NewFilterModel()
	{
	    
	}
	
	public NewFilterModel(Collection<ResourcePlaningProject> availableProjects, Collection<ResourcePlaningResource> availableResources)
    {
        this.availableProjects = availableProjects;
        this.availableResources = availableResources;
    }

	public String getFilterName()
    {
        return filterName;
    }

    /**
     * Also copies the name into changedFilterName, so after this call both getters return the same
     * value until setChangedFilterName is called.
     */
    public void setFilterName(String filterName)
    {
        this.filterName = filterName;
        this.changedFilterName = filterName;
    }

    public Collection<ResourcePlaningProject> getAvailableProjects()
    {
        return availableProjects;
    }

    public void setAvailableProjects(Collection<ResourcePlaningProject> availableProjects)
    {
        this.availableProjects = availableProjects;
    }

    public Collection<ResourcePlaningResource> getAvailableResources()
    {
        return availableResources;
    }

    public void setAvailableResources(Collection<ResourcePlaningResource> availableResources)
    {
        this.availableResources = availableResources;
    }

    public Collection<ResourcePlaningProject> getFilteredProjects()
    {
        return filteredProjects;
    }

    public void setFilteredProjects(Collection<ResourcePlaningProject> filteredProjects)
    {
        this.filteredProjects = filteredProjects;
    }

    public Collection<ResourcePlaningResource> getFilteredResources()
    {
        return filteredResources;
    }

    public void setFilteredResources(Collection<ResourcePlaningResource> filteredResources)
    {
        this.filteredResources = filteredResources;
    }

    public Long[] getSelectedResourceIds()
    {
        return selectedResourceIds;
    }

    public void setSelectedResourceIds(Long[] selectedResourceIds)
    {
        this.selectedResourceIds = selectedResourceIds;
    }

    public Long[] getSelectedProjectIds()
    {
        return selectedProjectIds;
    }

    public void setSelectedProjectIds(Long[] selectedProjectIds)
    {
        this.selectedProjectIds = selectedProjectIds;
    }

    public String getFilterByProjectsOption()
    {
        return filterByProjectsOption;
    }

    public void setFilterByProjectsOption(String filterByProjectsOption)
    {
        this.filterByProjectsOption = filterByProjectsOption;
    }

    public String getFilterByResourcesOption()
    {
        return filterByResourcesOption;
    }

    public void setFilterByResourcesOption(String filterByResourcesOption)
    {
        this.filterByResourcesOption = filterByResourcesOption;
    }

    public int getFilterId()
    {
        return filterId;
    }

    public void setFilterId(int filterId)
    {
        this.filterId = filterId;
    }

    public String getChangedFilterName()
    {
        return changedFilterName;
    }

    public void setChangedFilterName(String changedFilterName)
    {
        this.changedFilterName = changedFilterName;
    }
	
	
}
