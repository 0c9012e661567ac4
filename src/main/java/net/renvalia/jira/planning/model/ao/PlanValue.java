/*
 * Active Objects entity in the PLAN_VALUE table that holds one planned value for a resource on a
 * project and date. The resource and project are kept both as indexed string ids and as entity
 * references. The date is also kept as week, year and day-of-year columns, and nothing here keeps
 * these copies in step.
 */
package net.renvalia.jira.planning.model.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table("PLAN_VALUE")
public interface PlanValue extends Entity 
{
	@Indexed
	public String getUserId();
	public void setUserId(String userId);
	@Indexed
	public String getProjectId();
	public void setProjectId(String projectId); 
	public Date getCapacityDate();
	public void setCapacityDate(Date date);
	public int getCalendarWeek();
	public void setCalendarWeek(int calendarWeek);
	public int getYear();
	public void setYear(int year);
	public int getDayOfYear();
	public void setDayOfYear(int dayOfYear);
	public Double getCapacity();
	public void setCapacity(Double capacity);
	public Resource getResource();
	public void setResource(Resource resource);
	public ProjectMapping getProjectMapping();
	public void setProjectMapping(ProjectMapping projectMapping);
}
