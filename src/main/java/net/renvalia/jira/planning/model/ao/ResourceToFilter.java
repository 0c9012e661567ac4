/*
 * Active Objects entity whose rows each link one Resource to one Filter, acting as a join table.
 */
package net.renvalia.jira.planning.model.ao;

import net.java.ao.Entity;

public interface ResourceToFilter extends Entity {

	public Filter getFilter();

	public void setFilter(Filter filter);


	public Resource getResource();

	public void setResource(Resource resource);

}
