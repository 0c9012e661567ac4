/*
 * Active Objects entity whose rows each link one ProjectMapping to one Resource, forming a join
 * table.
 */
package net.renvalia.jira.planning.model.ao;

import net.java.ao.Entity;

public interface ProjectToResource extends Entity {

	public ProjectMapping getProjectMapping();

	public void setProjectMapping(ProjectMapping mapping);


	public Resource getResource();

	public void setResource(Resource resource);

}
