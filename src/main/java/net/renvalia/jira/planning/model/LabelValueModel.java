/*
 * Pairs a text label with a string value, bound to XML through JAXB field annotations; it has no
 * setters, so after construction code can only read it through the two getters.
 */
package net.renvalia.jira.planning.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class LabelValueModel {

	@XmlElement
	private String label;

	@XmlElement
	private String value;

	private LabelValueModel() {
	}

	public LabelValueModel(String label, String value) {
		this.label = label;
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}

}
