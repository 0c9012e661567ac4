/*
 * Persists planning change events as ActiveObjects change-log rows. As a Spring bean, it registers
 * with the EventPublisher once its properties are set and unregisters on destroy, so handlers only
 * fire between those two calls. Each handler creates a log entity, copies the event's author,
 * value and from, to and change dates, and swaps the numeric ids for entities from the injected
 * controllers before saving. The handlers share only the injected dependencies and keep no state
 * between events.
 */
package net.renvalia.jira.planning.event.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.google.common.base.Preconditions;

import net.renvalia.jira.planning.controller.IProjectMappingController;
import net.renvalia.jira.planning.controller.IResourceController;
import net.renvalia.jira.planning.model.ao.AbsenceChangeLog;
import net.renvalia.jira.planning.model.ao.AssignmentChangeLog;
import net.renvalia.jira.planning.model.ao.CapacityChangeLog;
import net.renvalia.jira.planning.model.ao.ProjectMapping;
import net.renvalia.jira.planning.model.ao.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class ResourcePlanningListener implements InitializingBean, DisposableBean {

    private static final Logger         log = LoggerFactory.getLogger(ResourcePlanningListener.class);
    private final EventPublisher        eventPublisher;
    private final ActiveObjects         ao;

    private final IResourceController       resourceController;
    private final IProjectMappingController projectMappingController;

    // Dependencies get injected through the constructor.
    public ResourcePlanningListener(EventPublisher eventPublisher, ActiveObjects ao,
            IResourceController resourceController, IProjectMappingController projectMappingController) {
        // checkNotNull throws NullPointerException at construction if a dependency is missing,
        // rather than failing later inside a handler.
        this.eventPublisher = Preconditions.checkNotNull(eventPublisher);
        this.ao = Preconditions.checkNotNull(ao);
        this.resourceController = Preconditions.checkNotNull(resourceController);
        this.projectMappingController = Preconditions.checkNotNull(projectMappingController);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Spring calls this after construction, so the publisher is handed a fully built listener.
        eventPublisher.register(this);
    }

    @Override
    public void destroy() throws Exception {
        // Unregistering stops the publisher from delivering events to a destroyed bean.
        eventPublisher.unregister(this);
    }

    /**
     * The publisher routes events by parameter type, so every published CapacityChangeEvent
     * reaches this method.
     */
    @EventListener
    public void onCapacityChangeEvent(CapacityChangeEvent capacityEvent) {
        log.debug("writing change of capacity by user: " + capacityEvent.getAuthor());
        // ao.create inserts the row at once; the setters below only change it in memory until
        // save() writes them.
        CapacityChangeLog changeLog = ao.create(CapacityChangeLog.class);
        changeLog.setAuthor(capacityEvent.getAuthor());
        changeLog.setCapacityValue(capacityEvent.getCapacity());
        changeLog.setFromDate(capacityEvent.getChangeFromDate());
        changeLog.setToDate(capacityEvent.getChangeToDate());
        changeLog.setChangeDate(capacityEvent.getChangeDate());
        // The event carries only an id, so the Resource entity the log links to is looked up here.
        Resource resource = resourceController.getResourceById(capacityEvent.getResourceId());
        changeLog.setResource(resource);
        changeLog.save();
    }

    @EventListener
    public void onAbsenceChangeEvent(AbsenceChangeEvent absenceEvent) {
        log.debug("writing change of capacity by user: " + absenceEvent.getAuthor());
        AbsenceChangeLog changeLog = ao.create(AbsenceChangeLog.class);
        changeLog.setAuthor(absenceEvent.getAuthor());
        changeLog.setAbsenceValue(absenceEvent.getAbsenceValue());
        changeLog.setFromDate(absenceEvent.getChangeFromDate());
        changeLog.setToDate(absenceEvent.getChangeToDate());
        changeLog.setChangeDate(absenceEvent.getChangeDate());
        Resource resource = resourceController.getResourceById(absenceEvent.getResourceId());
        changeLog.setResource(resource);
        changeLog.save();
    }

    @EventListener
    public void onAssignmentChangeEvent(AssignmentChangeEvent assignmentEvent) {
        log.debug("writing change of capacity by user: " + assignmentEvent.getAuthor());
        AssignmentChangeLog changeLog = ao.create(AssignmentChangeLog.class);
        changeLog.setAuthor(assignmentEvent.getAuthor());
        changeLog.setAssignmentValue(assignmentEvent.getAssignmentValue());
        changeLog.setFromDate(assignmentEvent.getChangeFromDate());
        changeLog.setToDate(assignmentEvent.getChangeToDate());
        changeLog.setChangeDate(assignmentEvent.getChangeDate());
        Resource resource = resourceController.getResourceById(assignmentEvent.getResourceId());
        // Assignment logs link to both the resource and the project mapping, each resolved from
        // its id in the event.
        ProjectMapping projectMapping = projectMappingController.getProjectMappingById(assignmentEvent.getProjectMappingId());
        changeLog.setResource(resource);
        changeLog.setProjectMapping(projectMapping);
        changeLog.save();
    }

}
