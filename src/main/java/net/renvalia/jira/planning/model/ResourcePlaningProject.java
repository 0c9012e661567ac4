/*
 * Describes one project for the planning views, with its numeric id, key, name, mapped id and
 * linked resources, and is serialised through JAXB. Two instances are equal when their mapped
 * project ids are equal, whatever the other fields hold. Sets and maps of projects therefore
 * collapse entries that share a mapped id.
 */
package net.renvalia.jira.planning.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ResourcePlaningProject
{
    /**
     * Holds the projectKey field's name as a string, for callers that sort projects by it.
     */
    public static final String PROJECT_SORT_FIELD = "projectKey";
    
    @XmlElement
    private int projectId;
	@XmlElement
	private String projectKey;
	@XmlElement
	private Long mappedProjectId;
	@XmlElement
	private String name;
	@XmlElement
	private Collection<ResourcePlaningResource> resourcePlaningResources;
	
	/**
	 * Used only by JAXB when it unmarshals.
	 */
	private ResourcePlaningProject()
	{
	    
	}
	
	/**
	 * Leaves projectKey and the resource collection null, and getResources fills the collection on
	 * its first call.
	 */
	public ResourcePlaningProject(int projectId, String name, Long mappedProjectId)
	{
	    
	    this.mappedProjectId = mappedProjectId;
	    this.projectId = projectId;
	    this.name = name;
	}

    public ResourcePlaningProject(int projectId, Long mappedProjectId, String key, String name, Collection<ResourcePlaningResource> resourcePlaningResources){
        
        this.mappedProjectId = mappedProjectId;
        this.projectId = projectId;
    	this.projectKey = key;
    	this.name=name;
    	this.resourcePlaningResources=resourcePlaningResources;
    }
    
    /**
     * When no collection was given, the first call creates an empty list and keeps it, so items
     * added to the returned collection stay on this project.
     */
    public Collection<ResourcePlaningResource> getResources() {
    	
    	if (resourcePlaningResources==null)
    	{
    		resourcePlaningResources = new ArrayList<ResourcePlaningResource>();
    	}
		return resourcePlaningResources;
	}

	public String getProjectKey() {
		return projectKey;
	}

	public String getName() {
		return name;
	}

	public int getProjectId() {
		return projectId;
	}
	
	@Override
	public boolean equals(Object obj)
	{
	    if (obj instanceof ResourcePlaningProject){
	        ResourcePlaningProject project = (ResourcePlaningProject) obj;
	        
	        return getMappedProjectId().equals(project.getMappedProjectId());
	    }
	    
	    
        return false;
	}

	/** Hashes mappedProjectId, the only field equals compares. */
	@Override
	public int hashCode()
	{
	    return Objects.hashCode(getMappedProjectId());
	}

	public Long getMappedProjectId()
	{
	    return mappedProjectId;
	}

    public void setMappedProjectId(Long mappedProjectId)
    {
        this.mappedProjectId = mappedProjectId;
    }
	
}
