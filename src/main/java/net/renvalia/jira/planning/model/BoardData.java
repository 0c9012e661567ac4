/*
 * Wraps a collection of CalendarWeek objects as a JAXB root element; the private constructor
 * serves unmarshalling, and the public one stores the given collection by reference.
 */
package net.renvalia.jira.planning.model;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class BoardData {

	@XmlElement
	private Collection<CalendarWeek> weeks;

	private BoardData() {
	}

	public BoardData(Collection<CalendarWeek> weeks) {
		this.weeks = weeks;
	}

	public Collection<CalendarWeek> getWeeks() {
		return weeks;
	}

	public void setWeeks(final Collection<CalendarWeek> weeks) {
		this.weeks = weeks;
	}

}
