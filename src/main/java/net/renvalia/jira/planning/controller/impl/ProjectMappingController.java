/*
 * Keeps ProjectMapping rows that tie a Jira project to this planning data. It looks them up by
 * Jira project id (MAPPED_PROJECT_ID), by project key (PROJECT_ID) or by row id, and creates them
 * on demand. getAssignableProjects combines these: for each Jira project it tries the id lookup,
 * then the key lookup, and only then add. Other methods query mappings through the
 * ProjectToResource and PlanValue tables, or delete every mapping.
 */
package net.renvalia.jira.planning.controller.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.renvalia.jira.planning.controller.IProjectMappingController;
import net.renvalia.jira.planning.model.ao.PlanValue;
import net.renvalia.jira.planning.model.ao.ProjectMapping;
import net.renvalia.jira.planning.model.ao.ProjectToResource;
import net.renvalia.jira.planning.model.ao.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectMappingController implements IProjectMappingController {
	
	private static Logger log = LoggerFactory.getLogger(ProjectMappingController.class);
	
	private final ActiveObjects ao;

	private final ProjectManager projectManager;
	
	/**
	 * Both dependencies must be non-null; checkNotNull throws otherwise.
	 */
	public ProjectMappingController( ActiveObjects ao, ProjectManager projectManager) {
		this.ao = Preconditions.checkNotNull(ao);
		this.projectManager = Preconditions.checkNotNull(projectManager);
	}

	/**
	 * Returns null and creates nothing when projectId is null.
	 */
	public ProjectMapping add(Long projectId) {
		if ( projectId == null ) {
			log.error("no id provided, skipping creation of ProjectMapping object");
			return null;
		}
		
		// create inserts the row with MAPPED_PROJECT_ID already set. When Jira returns no project
		// for the id, the mapping is returned without a key and no second save happens.
		final ProjectMapping projectMapping = ao.create(ProjectMapping.class, new DBParam("MAPPED_PROJECT_ID", projectId));
		// PROJECT_ID holds the Jira project's key, as an upgraded mapping does; the change logs show it.
		final Project project = projectManager.getProjectObj(projectId);
		if ( project != null ) {
			projectMapping.setProjectId(project.getKey());
			projectMapping.save();
		}
		return projectMapping;
	}

	public ProjectMapping getProjectMappingById(int id) {
		return ao.get(ProjectMapping.class, id);
	}

	public ProjectMapping getProjectMappingByProjectId(Long projectId) {
		// When several mappings share the id, the first one found is returned; none gives null.
		Query query = Query.select().where("MAPPED_PROJECT_ID = "+projectId);
		ProjectMapping[] foundProjects = ao.find(ProjectMapping.class, query);
		if ((foundProjects != null) && (foundProjects.length> 0)) {
			return foundProjects[0] ;
		}
		return null;
	}

	/**
	 * Deletes every mapping and returns how many there were, zero on an empty table.
	 */
	public int resetAllProjectMappings() {
		ProjectMapping[] projectMappings = ao.find(ProjectMapping.class);
		int retval = projectMappings.length;
		ao.delete(projectMappings);
		log.error("deleted " + retval + " projectMappings");
		return retval;
	}
	
	/**
	 * Joins mapping to link rows to resources and keeps the mappings whose linked resource has the
	 * given RESOURCE_ID value.
	 */
	public ProjectMapping[] getProjectMappingsPlanedForResource(Resource resource) {
		Query query = Query.select()
				 .where("R.RESOURCE_ID = ?", resource.getResourceId())
				 .alias(Resource.class, "R")
				 .alias(ProjectToResource.class, "PR")
				 .alias(ProjectMapping.class, "PM")
				 .join(ProjectToResource.class, "PM.ID = PR.PROJECT_MAPPING_ID")
				 .join(Resource.class, "PR.RESOURCE_ID = R.ID");
		return ao.find(ProjectMapping.class, query);
	}
	

	/**
	 * Keeps only mappings with at least one linked resource; getResources is read once per
	 * mapping.
	 */
	public Collection<ProjectMapping> getProjectMappings() {
		ProjectMapping[] mappings = ao.find(ProjectMapping.class);
		Collection<ProjectMapping> projectMappingList = new ArrayList<ProjectMapping>();
		
		for (int i = 0; i < mappings.length; i++) {
			ProjectMapping projectMapping = mappings[i];
			if (projectMapping.getResources().length > 0) {
				projectMappingList.add(projectMapping);
			}
		}
		return projectMappingList;
	}

	/**
	 * Counts the rows of the mapping-to-plan-value join for every mapping with this Jira project
	 * id, so each plan value that references such a mapping adds one.
	 */
	public int getPlanCountForProject(ProjectMapping projectMapping) {
		Query query = Query.select()
				 .where("PM.MAPPED_PROJECT_ID = "+projectMapping.getMappedProjectId())
				 .alias(PlanValue.class, "PV")
				 .alias(ProjectMapping.class, "PM")
				 .join(PlanValue.class, "PV.PROJECT_MAPPING_ID = PM.ID");
		return ao.count(ProjectMapping.class, query);
	}

	/**
	 * Returns an array aligned with the collection's iteration order, one mapping per project. A
	 * mapping is created only when neither the id lookup nor the key lookup finds one, so repeated
	 * calls reuse existing rows.
	 */
	public ProjectMapping[] getAssignableProjects(Collection<Project> projectList) {
		ProjectMapping[] retval = new ProjectMapping[projectList.size()];
		int i = 0;
		
		Iterator<Project> projectListIterator = projectList.iterator();
		while (projectListIterator.hasNext()) {
			Project project = projectListIterator.next();
			ProjectMapping mapping = getProjectMappingByProjectId(project.getId());
			if ( mapping == null ) {
				mapping = getProjectMappingByKey(project.getKey());
			}
			if ( mapping == null ) {
				mapping = add(project.getId());
			}
			retval[i] = mapping;
			i++;
		} 
		return retval;
	}
	
	public ProjectMapping getProjectMappingByKey(String projectKey) {
		// PROJECT_ID stores the project key, so this finds mappings that carry the key even when
		// their MAPPED_PROJECT_ID does not match.
		Query query = Query.select().where("PROJECT_ID = ?", projectKey);
		ProjectMapping[] foundProjects = ao.find(ProjectMapping.class, query);
		if ((foundProjects != null) && (foundProjects.length> 0)) {
			return foundProjects[0] ;
		}
		return null;
	}
}
