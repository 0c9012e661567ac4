/*
 * Active Objects entity for a saved filter in the FILTER table. It holds a name, two boolean
 * options, resource and project filter strings, a string resource id and an int mapped resource
 * id. Resources are linked to it through the ResourceToFilter join entity.
 */
package net.renvalia.jira.planning.model.ao;

import net.java.ao.Entity;
import net.java.ao.ManyToMany;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("FILTER")
public interface Filter extends Entity
{
    @Indexed
    public String getResourceId();
    public void setResourceId(String resourceId);
    
    public int getMappedResourceId();
    public void setMappedResourceId(int mappedResourceId);
    
    public Boolean isContainsProject();
    public void setContainsProject(Boolean containsProject);
    
    /**
     * Reads the ResourceToFilter rows whose getFilter points here and returns each row's
     * getResource, and Resource.getFavoriteFilters walks the same rows the other way.
     */
    @ManyToMany(value = ResourceToFilter.class, reverse = "getFilter", through = "getResource")
    public Resource[] getResources();
    
    public String getFilterName();
    public void setFilterName(String filterName);
    
    public boolean isFilterResourceOption();
    public void setFilterResourceOption(boolean option);
    
    public boolean isFilterProjectOption();
    public void setFilterProjectOption(boolean option);

    /**
     * Caps the column at 450 characters, so longer filter strings cannot be stored.
     */
    @StringLength(450)
    public String getResourceFilter();
    public void setResourceFilter(String filter);
    
    @StringLength(450)
    public String getProjectFilter();
    public void setProjectFilter(String filter);
}
