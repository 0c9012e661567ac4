/*
 * Active Objects entity in the ABSENCE_LOG table whose getter/setter pairs each map to a column.
 * Its columns record who changed an absence value, when, over which date range and for which
 * resource.
 */
package net.renvalia.jira.planning.model.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("ABSENCE_LOG")
public interface AbsenceChangeLog extends Entity
{
	public String getAuthor();
	public void setAuthor(String author);
	public Date getChangeDate();
	public void setChangeDate(Date date);
	public Date getFromDate();
	public void setFromDate(Date date);
	public Date getToDate();
	public void setToDate(Date date);
	public Double getAbsenceValue();
	public void setAbsenceValue(Double absenceValue);
	public Resource getResource();
	public void setResource(Resource resource);
}
