/*
 * Holds the state of a plan-entry form as a JAXB-mapped bean. It keeps the choices offered
 * (projects, resources, distribution options), the current selections, the from and to strings
 * with their error and warning texts, and the plan and rest values. The week and day counters and
 * calculatedSumForResource carry figures filled in through setters; this class computes none of
 * them. Unlike the capacity and absence models, it has no year field, only week and
 * currentCalendarWeek. The saved and selection-change flags start false and change only through
 * their setters.
 */
package net.renvalia.jira.planning.model;

import java.util.Calendar;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;

public class AddPlanValueModel extends AbstractValidationModel {

	/**
	 * The option collections are null until their setters run, since the constructor does not take
	 * them.
	 */
	@XmlElement
	private Collection<ResourcePlaningProject> projectOptions;
	@XmlElement
	private Collection<ResourcePlaningResource> resourceOptions;
	/**
	 * selectedDistribution is a separate String; nothing in this class checks it against these
	 * options.
	 */
	@XmlElement
	private Collection<LabelValueModel> distributionOptions;

	/**
	 * Selected project id; it is a boxed Long, so it can be null.
	 */
	@XmlElement
	private Long selectedProject;
	@XmlElement
	private ResourcePlaningProject changedProject;
	@XmlElement
	private boolean extendFilter;

	@XmlElement
	private Long selectedResource;
	@XmlElement
	private ResourcePlaningResource changedResource;
	@XmlElement
	private String selectedDistribution;
	/**
	 * from and to are kept as unparsed strings; this class never parses or checks them, and each
	 * has its own error and warning message field.
	 */
	@XmlElement
	private String from;
	@XmlElement
	private String fromErrorMessage;
	@XmlElement
	private String fromWarnMessage;
	@XmlElement
	private String to;
	@XmlElement
	private String toErrorMessage;
	@XmlElement
	private String toWarnMessage;

	/**
	 * These counters default to 0 and change only through their setters, so a 0 cannot be told
	 * apart from a value that was never set.
	 */
	@XmlElement
	private int weekCount;
	@XmlElement
	private int weeksWithCapacity;
	@XmlElement
	private int weeksWithAvailability;
	@XmlElement
	private int daysWithCapacity;
	@XmlElement
	private int daysWithAvailability;

	@XmlElement
	private int week;

	@XmlElement
	private Calendar currentCalendarWeek;

	/**
	 * These are boxed Doubles, so each may be null. The constructor sets planValue and restValue;
	 * capacityValue, singleValueResult and calculatedSumForResource stay null until set.
	 */
	@XmlElement
	private Double planValue;
	@XmlElement
	private Double restValue;
	@XmlElement
	private Double capacityValue;
	@XmlElement
	private WeekSubSection singleValueResult;

	@XmlElement
	private Double calculatedSumForResource;

	private boolean saved = false;
	private boolean selectedProjectChanged = false;
	private boolean selectedResourceChanged = false;
	private boolean selectedFromChanged = false;
	private boolean selectedToChanged = false;
	private boolean planValueChanged = false;

	/**
	 * The private no-argument constructor lets JAXB create the object reflectively; other code
	 * uses the public constructor.
	 */
	private AddPlanValueModel() {
	}

	/**
	 * Takes only the core inputs; the options, changed entities, messages, counters, capacityValue
	 * and currentCalendarWeek keep their defaults. restValue is stored as given, not derived from
	 * planValue.
	 */
	public AddPlanValueModel(Long project, Long resource, String from, String to, Double planValue, Double restValue, int week) {
		this.selectedProject = project;
		this.selectedResource = resource;
		this.from = from;
		this.to = to;
		this.planValue = planValue;
		this.restValue = restValue;
		this.week = week;
	}

	public Long getSelectedProject() {
		return selectedProject;
	}

	public void setSelectedProject(Long selectedProject) {
		this.selectedProject = selectedProject;
	}

	public Long getSelectedResource() {
		return selectedResource;
	}

	public void setSelectedResource(Long selectedResource) {
		this.selectedResource = selectedResource;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public Double getPlanValue() {
		return planValue;
	}

	public void setPlanValue(Double planValue) {
		this.planValue = planValue;
	}

	public int getWeek() {
		return week;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public boolean isSaved() {
		return saved;
	}

	public void setSaved(boolean saved) {
		this.saved = saved;
	}

	public boolean isSelectedProjectChanged() {
		return selectedProjectChanged;
	}

	public void setSelectedProjectChanged(boolean selectedProjectChanged) {
		this.selectedProjectChanged = selectedProjectChanged;
	}

	public boolean isSelectedResourceChanged() {
		return selectedResourceChanged;
	}

	public void setSelectedResourceChanged(boolean selectedResourceChanged) {
		this.selectedResourceChanged = selectedResourceChanged;
	}

	public boolean isSelectedFromChanged() {
		return selectedFromChanged;
	}

	public void setSelectedFromChanged(boolean selectedFromChanged) {
		this.selectedFromChanged = selectedFromChanged;
	}

	public boolean isSelectedToChanged() {
		return selectedToChanged;
	}

	public void setSelectedToChanged(boolean selectedToChanged) {
		this.selectedToChanged = selectedToChanged;
	}

	public boolean isPlanValueChanged() {
		return planValueChanged;
	}

	public void setPlanValueChanged(boolean planValueChanged) {
		this.planValueChanged = planValueChanged;
	}

	public Double getRestValue() {
		return restValue;
	}

	public void setRestValue(Double restValue) {
		this.restValue = restValue;
	}

	public WeekSubSection getSingleValueResult() {
		return singleValueResult;
	}

	public void setSingleValueResult(WeekSubSection singleValueResult) {
		this.singleValueResult = singleValueResult;
	}

	public Collection<ResourcePlaningProject> getProjectOptions() {
		return projectOptions;
	}

	public void setProjectOptions(Collection<ResourcePlaningProject> projectOptions) {
		this.projectOptions = projectOptions;
	}

	public Collection<ResourcePlaningResource> getResourceOptions() {
		return resourceOptions;
	}

	public void setResourceOptions(Collection<ResourcePlaningResource> resourceOptions) {
		this.resourceOptions = resourceOptions;
	}

	public Double getCalculatedSumForResource() {
		return calculatedSumForResource;
	}

	public void setCalculatedSumForResource(Double calculatedSumForResource) {
		this.calculatedSumForResource = calculatedSumForResource;
	}

	public Double getCapacityValue() {
		return capacityValue;
	}

	public void setCapacityValue(Double capacityValue) {
		this.capacityValue = capacityValue;
	}

	public int getWeekCount() {
		return weekCount;
	}

	public void setWeekCount(int weekCount) {
		this.weekCount = weekCount;
	}

	public int getWeeksWithCapacity() {
		return weeksWithCapacity;
	}

	public void setWeeksWithCapacity(int weeksWithCapacity) {
		this.weeksWithCapacity = weeksWithCapacity;
	}

	public int getWeeksWithAvailability() {
		return weeksWithAvailability;
	}

	public void setWeeksWithAvailability(int weeksWithAvailability) {
		this.weeksWithAvailability = weeksWithAvailability;
	}

	public int getDaysWithCapacity() {
		return daysWithCapacity;
	}

	public void setDaysWithCapacity(int daysWithCapacity) {
		this.daysWithCapacity = daysWithCapacity;
	}

	public int getDaysWithAvailability() {
		return daysWithAvailability;
	}

	public void setDaysWithAvailability(int daysWithAvailability) {
		this.daysWithAvailability = daysWithAvailability;
	}

	public Collection<LabelValueModel> getDistributionOptions() {
		return distributionOptions;
	}

	public void setDistributionOptions(Collection<LabelValueModel> distributionOptions) {
		this.distributionOptions = distributionOptions;
	}

	public String getSelectedDistribution() {
		return selectedDistribution;
	}

	public void setSelectedDistribution(String selectedDistribution) {
		this.selectedDistribution = selectedDistribution;
	}

	public boolean isExtendFilter() {
		return extendFilter;
	}

	public void setExtendFilter(boolean extendFilter) {
		this.extendFilter = extendFilter;
	}

	public String getFromErrorMessage() {
		return fromErrorMessage;
	}

	public void setFromErrorMessage(String fromErrorMessage) {
		this.fromErrorMessage = fromErrorMessage;
	}

	public String getFromWarnMessage() {
		return fromWarnMessage;
	}

	public void setFromWarnMessage(String fromWarnMessage) {
		this.fromWarnMessage = fromWarnMessage;
	}

	public String getToErrorMessage() {
		return toErrorMessage;
	}

	public void setToErrorMessage(String toErrorMessage) {
		this.toErrorMessage = toErrorMessage;
	}

	public String getToWarnMessage() {
		return toWarnMessage;
	}

	public void setToWarnMessage(String toWarnMessage) {
		this.toWarnMessage = toWarnMessage;
	}

	public ResourcePlaningResource getChangedResource() {
		return changedResource;
	}

	public void setChangedResource(ResourcePlaningResource changedResource) {
		this.changedResource = changedResource;
	}

	public ResourcePlaningProject getChangedProject() {
		return changedProject;
	}

	public void setChangedProject(ResourcePlaningProject changedProject) {
		this.changedProject = changedProject;
	}

	public Calendar getCurrentCalendarWeek() {
		return currentCalendarWeek;
	}

	public void setCurrentCalendarWeek(Calendar currentCalendarWeek) {
		this.currentCalendarWeek = currentCalendarWeek;
	}
}
