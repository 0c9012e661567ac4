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

/**
 * Writes one ActiveObjects change-log row for each capacity, absence or assignment event it
 * receives. Spring's bean lifecycle decides when it listens.
 */
public class ResourcePlanningListener implements InitializingBean, DisposableBean {

    private static final Logger         log = LoggerFactory.getLogger(ResourcePlanningListener.class);
    private final EventPublisher        eventPublisher;
    private final ActiveObjects         ao;

    private final IResourceController       resourceController;
    private final IProjectMappingController projectMappingController;

    // Dependencies get injected through the constructor.
    public ResourcePlanningListener(EventPublisher eventPublisher, ActiveObjects ao,
            IResourceController resourceController, IProjectMappingController projectMappingController) {
        // Each dependency is checked here, so a missing one fails construction with a
        // NullPointerException instead of failing later inside an event handler.
        this.eventPublisher = Preconditions.checkNotNull(eventPublisher);
        this.ao = Preconditions.checkNotNull(ao);
        this.resourceController = Preconditions.checkNotNull(resourceController);
        this.projectMappingController = Preconditions.checkNotNull(projectMappingController);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Registration waits until Spring has finished setting up the bean, so no handler runs on
        // a partly built listener.
        eventPublisher.register(this);
    }

    @Override
    public void destroy() throws Exception {
        // Unregistering keeps the publisher from calling into a bean that has been destroyed.
        eventPublisher.unregister(this);
    }

    @EventListener
    public void onCapacityChangeEvent(CapacityChangeEvent capacityEvent) {
        log.debug("writing change of capacity by user: " + capacityEvent.getAuthor());
        // From here on the local variable log hides the static logger, so the debug call has to
        // stay above this line.
        CapacityChangeLog log = ao.create(CapacityChangeLog.class);
        log.setAuthor(capacityEvent.getAuthor());
        log.setCapacityValue(capacityEvent.getCapacity());
        log.setFromDate(capacityEvent.getChangeFromDate());
        log.setToDate(capacityEvent.getChangeToDate());
        log.setChangeDate(capacityEvent.getChangeDate());
        // The resource is found by the event's id and attached to the row before saving.
        Resource resource = resourceController.getResourceById(capacityEvent.getResourceId());
        log.setResource(resource);
        // Values set after create are stored only once save() runs.
        log.save();
    }

    @EventListener
    public void onAbsenceChangeEvent(AbsenceChangeEvent absenceEvent) {
        log.debug("writing change of capacity by user: " + absenceEvent.getAuthor());
        // The local log hides the static logger after this line.
        AbsenceChangeLog log = ao.create(AbsenceChangeLog.class);
        log.setAuthor(absenceEvent.getAuthor());
        log.setAbsenceValue(absenceEvent.getAbsenceValue());
        log.setFromDate(absenceEvent.getChangeFromDate());
        log.setToDate(absenceEvent.getChangeToDate());
        log.setChangeDate(absenceEvent.getChangeDate());
        Resource resource = resourceController.getResourceById(absenceEvent.getResourceId());
        log.setResource(resource);
        log.save();
    }

    @EventListener
    public void onAssignmentChangeEvent(AssignmentChangeEvent assignemntEvent) {
        log.debug("writing change of capacity by user: " + assignemntEvent.getAuthor());
        // The local log hides the static logger after this line.
        AssignmentChangeLog log = ao.create(AssignmentChangeLog.class);
        log.setAuthor(assignemntEvent.getAuthor());
        log.setAssignmentValue(assignemntEvent.getAssignmentValue());
        log.setFromDate(assignemntEvent.getChangeFromDate());
        log.setToDate(assignemntEvent.getChangeToDate());
        log.setChangeDate(assignemntEvent.getChangeDate());
        Resource resource = resourceController.getResourceById(assignemntEvent.getResourceId());
        // Both the resource and the project mapping are looked up before either one is attached to
        // the row.
        ProjectMapping project = projectMappingController.getProjectMappingById(assignemntEvent.getProjectMappingId());
        log.setResource(resource);
        log.setProjectMapping(project);
        log.save();
    }

}
