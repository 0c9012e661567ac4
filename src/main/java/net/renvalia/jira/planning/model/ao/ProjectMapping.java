/*
 * Active Objects entity in the PROJECT_MAPPING table that pairs a string project id with a numeric
 * mapped id. getPlans returns the PlanValue rows whose getProjectMapping points here, and
 * getResources goes through ProjectToResource.
 */
package net.renvalia.jira.planning.model.ao;

import net.java.ao.Entity;
import net.java.ao.ManyToMany;
import net.java.ao.OneToMany;
import net.java.ao.schema.Table;

@Table("PROJECT_MAPPING")
public interface ProjectMapping extends Entity
{
	public String getProjectId();
	public void setProjectId(String projectId);
	public Long getMappedProjectId();
	public void setMappedProjectId(Long mappedProjectId);
	@OneToMany(reverse = "getProjectMapping")
	public PlanValue[] getPlans();
	@ManyToMany(value = ProjectToResource.class, reverse = "getProjectMapping", through = "getResource")
	public Resource[] getResources();
}
