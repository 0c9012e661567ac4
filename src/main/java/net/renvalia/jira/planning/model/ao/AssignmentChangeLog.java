/*
 * Active Objects entity in the ASSIGNMENT_LOG table whose getter/setter pairs each map to a
 * column. Its columns record who changed an assignment value, when, over which date range, and for
 * which resource and project mapping.
 */
package net.renvalia.jira.planning.model.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("ASSIGNMENT_LOG")
public interface AssignmentChangeLog extends Entity
{
	public String getAuthor();
	public void setAuthor(String author);
	public Date getChangeDate();
	public void setChangeDate(Date date);
	public Date getFromDate();
	public void setFromDate(Date date);
	public Date getToDate();
	public void setToDate(Date date);
	public Double getAssignmentValue();
	public void setAssignmentValue(Double assignmentValue);
	public Resource getResource();
	public void setResource(Resource resource);
	public ProjectMapping getProjectMapping();
	public void setProjectMapping(ProjectMapping projectMapping);
}
