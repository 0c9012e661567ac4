/*
 * Bundles a user's own filters, their favorite filters, the filter in use and a selected-filter
 * number into one JAXB-bound object whose annotated fields are written to and read from XML
 * directly. The public constructor sets only the two lists.
 */
package net.renvalia.jira.planning.model;

import javax.xml.bind.annotation.XmlElement;

public class FilterContextModel {

	@XmlElement
	private FilterView[] userFilterList;

	@XmlElement
	private FilterView[] favoriteFilterList;

	@XmlElement
	private FilterView currentFilterObject;

	@XmlElement
	private int selectedFilter = 0;

	private FilterContextModel() {
	}

	/**
	 * Leaves currentFilterObject null until setCurrentFilterObject is called.
	 */
	public FilterContextModel(FilterView[] userFilterList, FilterView[] favoriteFilterList) {
		this.userFilterList = userFilterList;
		this.favoriteFilterList = favoriteFilterList;
	}

	public FilterView[] getUserFilterList() {
		return userFilterList;
	}

	public void setUserFilterList(FilterView[] userFilterList) {
		this.userFilterList = userFilterList;
	}

	public FilterView[] getFavoriteFilterList() {
		return favoriteFilterList;
	}

	public void setFavoriteFilterList(FilterView[] favoriteFilterList) {
		this.favoriteFilterList = favoriteFilterList;
	}

	public int getSelectedFilter() {
		return selectedFilter;
	}

	public void setSelectedFilter(int selectedFilter) {
		this.selectedFilter = selectedFilter;
	}

	public FilterView getCurrentFilterObject() {
		return currentFilterObject;
	}

	public void setCurrentFilterObject(FilterView currentFilterObject) {
		this.currentFilterObject = currentFilterObject;
	}

}
