/*
 * Active Objects entity in the CAPACITY_VALUE table that holds one capacity value for a resource
 * on a date. The date is also kept as calendar week, year and day-of-year columns, and the writer
 * sets each one separately.
 */
package net.renvalia.jira.planning.model.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table("CAPACITY_VALUE")
public interface CapacityValue extends Entity 
{
	@Indexed
	public Resource getResource();
	public void setResource(Resource resource);
	public Double getCapacity();
	public void setCapacity(Double capacity);
	public Date getCapacityDate();
	public void setCapacityDate(Date date);
	public int getCalendarWeek();
	public void setCalendarWeek(int calendarWeek);
	public int getYear();
	public void setYear(int year);
	public int getDayOfYear();
	public void setDayOfYear(int dayOfYear);
}
