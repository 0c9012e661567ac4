/*
 * Active Objects entity in the RESOURCE table that the capacity, absence and plan rows point to
 * through their getResource. It links to filters through the ResourceToFilter join entity and to
 * project mappings through ProjectToResource.
 */
package net.renvalia.jira.planning.model.ao;

import net.java.ao.Entity;
import net.java.ao.ManyToMany;
import net.java.ao.OneToMany;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Table("RESOURCE")
public interface Resource extends Entity	
{
	@Indexed @Unique public String getResourceId();
	public void setResourceId(String resourceId);
	public String getResourceKey();
	public void setResourceKey(String resourceKey);
	public Long getMappedResourceId();
	public void setMappedResourceId(Long mappedResourceId);
	@ManyToMany(value = ResourceToFilter.class, reverse = "getResource", through = "getFilter")
	public Filter[] getFavoriteFilters();
    @OneToMany(reverse = "getResource")
    public CapacityValue[] getCapacitys();
    @OneToMany(reverse = "getResource")
    public AbsenceValue[] getAbsences();
    @OneToMany(reverse = "getResource")
    public PlanValue[] getPlans();
    @ManyToMany(value = ProjectToResource.class, reverse = "getResource", through = "getProjectMapping")
    public ProjectMapping[] getProjectMappings();
}
