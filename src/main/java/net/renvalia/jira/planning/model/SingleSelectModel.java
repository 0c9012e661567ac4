/*
 * Pairs a list of label/value options with the one value chosen from them, for a single-choice
 * field serialised through JAXB. The public constructor sets only the options, so selectedValue
 * stays null until it is set.
 */
package net.renvalia.jira.planning.model;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SingleSelectModel {
	
	@XmlElement
	private String selectedValue;
	@XmlElement 
	private Collection<LabelValueModel> selectOptions;
	
	/**
	 * Used only by JAXB when it unmarshals.
	 */
	private SingleSelectModel(){
		
	}
	
	public SingleSelectModel(Collection<LabelValueModel> selectOptions) {
		this.selectOptions = selectOptions;
	}
	
	public String getSelectedValue() {
		return selectedValue;
	}
	public void setSelectedValue(String selectedValue) {
		this.selectedValue = selectedValue;
	}
	public Collection<LabelValueModel> getSelectOptions() {
		return selectOptions;
	}
	public void setSelectOptions(Collection<LabelValueModel> selectOptions) {
		this.selectOptions = selectOptions;
	}
}
