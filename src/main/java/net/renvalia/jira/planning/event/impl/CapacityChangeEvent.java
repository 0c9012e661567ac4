/*
 * Carries one capacity change for a resource: author, change time, affected date range and the new
 * capacity. ResourcePlanningListener copies the fields into a CapacityChangeLog and replaces
 * resourceId with the Resource entity.
 */
package net.renvalia.jira.planning.event.impl;

import java.util.Date;

public class CapacityChangeEvent {
    private String  author;
    private Date    changeDate;
    private Date    changeFromDate;
    private Date    changeToDate;
    /**
     * Copied into the log's capacity value unchanged; no range check is made here or in the
     * listener.
     */
    private Double  capacity;
    private Integer resourceId;

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public Double getCapacity() {
        return capacity;
    }

    public void setCapacity(Double capacity) {
        this.capacity = capacity;
    }

    public Integer getResourceId() {
        return resourceId;
    }

    public void setResourceId(Integer resourceId) {
        this.resourceId = resourceId;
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
