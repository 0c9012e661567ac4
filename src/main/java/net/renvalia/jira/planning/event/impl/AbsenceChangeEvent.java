/*
 * Carries one absence change: who made it, when it was made, the date range it covers, the new
 * absence value and the resource id. ResourcePlanningListener copies every field into an
 * AbsenceChangeLog entity, so a field added here is only stored if that handler copies it too.
 */
package net.renvalia.jira.planning.event.impl;

import java.util.Date;

public class AbsenceChangeEvent {

    private String  author;
    private Double  absenceValue;
    private Date    changeDate;
    private Date    changeFromDate;
    private Date    changeToDate;
    /**
     * A numeric id; the listener resolves it to a Resource through the resource controller before
     * saving.
     */
    private Integer resourceId;
    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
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

    public Double getAbsenceValue() {
        return absenceValue;
    }

    public void setAbsenceValue(Double absenceValue) {
        this.absenceValue = absenceValue;
    }

    public Date getChangeDate() {
        return changeDate;
    }

    public void setChangeDate(Date changeDate) {
        this.changeDate = changeDate;
    }

}
