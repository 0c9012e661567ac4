/*
 * Carries one change of a resource's assignment to a project mapping: author, change time, date
 * range, assigned value and both ids. ResourcePlanningListener writes these into an
 * AssignmentChangeLog and first resolves resourceId and projectMappingId to their entities.
 */
package net.renvalia.jira.planning.event.impl;

import java.util.Date;

public class AssignmentChangeEvent {

    private String  author;
    private Date    changeDate;
    /**
     * Written to the log as its from date, just as changeToDate becomes its to date.
     */
    private Date    changeFromDate;
    private Date    changeToDate;

    private Date    capacityDate;
    private Double  assignmentValue;
    private Integer resourceId;
    /**
     * Resolved through the project-mapping controller; the listener sets the result on the log as
     * its project mapping.
     */
    private Integer projectMappingId;

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public Date getCapacityDate() {
        return capacityDate;
    }

    public void setCapacityDate(Date capacityDate) {
        this.capacityDate = capacityDate;
    }

    public Double getAssignmentValue() {
        return assignmentValue;
    }

    public void setAssignmentValue(Double assignmentValue) {
        this.assignmentValue = assignmentValue;
    }

    public Integer getResourceId() {
        return resourceId;
    }

    public void setResourceId(Integer resourceId) {
        this.resourceId = resourceId;
    }

    public Integer getProjectMappingId() {
        return projectMappingId;
    }

    public void setProjectMappingId(Integer projectMappingId) {
        this.projectMappingId = projectMappingId;
    }

    public Date getChangeFromDate() {
        return changeFromDate;
    }

    public void setChangeFromDate(Date changeFromDate) {
        this.changeFromDate = changeFromDate;
    }

    public Date getChangeToDate() {
        return changeToDate;
    }

    public void setChangeToDate(Date changeToDate) {
        this.changeToDate = changeToDate;
    }

    public Date getChangeDate() {
        return changeDate;
    }

    public void setChangeDate(Date changeDate) {
        this.changeDate = changeDate;
    }

}
