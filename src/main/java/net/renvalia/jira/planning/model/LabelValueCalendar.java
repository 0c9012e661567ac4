/*
 * Pairs a text label with a Calendar value for XML through JAXB; it has no getters, so the
 * annotated fields alone carry the data.
 */
package net.renvalia.jira.planning.model;

import java.util.Calendar;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class LabelValueCalendar {

	@XmlElement
	private String label;

	@XmlElement
	private Calendar value;

	private LabelValueCalendar() {
	}

	public LabelValueCalendar(String label, Calendar value) {
		this.label = label;
		this.value = value;
	}

}
