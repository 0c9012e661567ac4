/*
 * Describes one resource for the planning views, with its numeric id, mapped id, key, name,
 * display name, a selected flag held as a string and its linked projects, and is serialised
 * through JAXB. Equality and hashing use only mappedResourceId, as ResourcePlaningProject does
 * with its own mapped id. Two instances with the same mapped id therefore count as one in sets and
 * maps.
 */
package net.renvalia.jira.planning.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ResourcePlaningResource
{
    /**
     * Names the name field, for callers that sort resources by it.
     */
    public static final String RESOURCE_SORT_FIELD = "name";

    @XmlElement
    private int id;
    @XmlElement
    private Long mappedResourceId;
	@XmlElement
	private String name;
	@XmlElement
	private String key;
	@XmlElement
	private String displayName;
	/**
	 * This flag is a String rather than a boolean, and no constructor sets it, so it stays null
	 * until setSelected is called.
	 */
	@XmlElement
	private String selected;
	@XmlElement
	private Collection<ResourcePlaningProject> resourcePlaningProjects;
	
	private ResourcePlaningResource()
	{
	    
	}
	
	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public ResourcePlaningResource(int id, Long mappedResourceId, String key, String name,String displayName,Collection<ResourcePlaningProject> resourcePlaningProjects){
		this.id = id;
	    this.mappedResourceId = mappedResourceId;
		this.key = key;
		this.name=name;
		this.displayName=displayName;
		this.resourcePlaningProjects=resourcePlaningProjects;
	}
	
	
	/**
	 * When no collection was passed in, the first call creates and stores an empty list, so
	 * additions to the returned collection persist.
	 */
	public Collection<ResourcePlaningProject> getProjects() {
		if (resourcePlaningProjects==null){
			resourcePlaningProjects = new ArrayList<ResourcePlaningProject>();
		}
		
		return resourcePlaningProjects;
	}
	public int getId() {
		return id;
	} 

	public String getSelected() {
		return selected;
	}

	public void setSelected(String selected) {
		this.selected = selected;
	}
	
	@Override
	public boolean equals(Object obj)
	{
	    if (obj instanceof ResourcePlaningResource){
	        ResourcePlaningResource res = (ResourcePlaningResource) obj;
	        return getMappedResourceId().equals(res.getMappedResourceId());
	    }
	    
	    
	    return false;
	}

	/** Hashes mappedResourceId, the only field equals compares. */
	@Override
	public int hashCode()
	{
	    return Objects.hashCode(getMappedResourceId());
	}

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public Long getMappedResourceId()
    {
        return mappedResourceId;
    }

    public void setMappedResourceId(Long mappedResourceId)
    {
        this.mappedResourceId = mappedResourceId;
    }
}
