/*
 * Upgrades the Active Objects model to version 5 by migrating the project-mapping table. For each
 * mapping without a numeric project id, the stored project id is resolved as a Jira project key
 * through the project manager, and the project's id is stored.
 */
package net.renvalia.jira.planning.model.ao.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;

import net.renvalia.jira.planning.model.ao.ProjectMapping;

public class Version5UpgradeTask implements ActiveObjectsUpgradeTask {
    private ProjectManager projectManager;
    
    public Version5UpgradeTask(ProjectManager projectManagerParam) {
      this.projectManager = projectManagerParam;
    }
    
    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("5");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        ao.migrate(ProjectMapping.class);
        for(ProjectMapping mapping : ao.find(ProjectMapping.class)) {
            // Mappings that already carry a numeric id are left unchanged.
            if(mapping.getMappedProjectId()==null) {
                Project project = projectManager.getProjectObjByKey(mapping.getProjectId());
                // An unknown key, or a project without an id, leaves the mapping unsaved with a
                // null mapped id.
                if(project!=null) {
                    Long projectId = project.getId();
                    if(projectId!=null) {
                        mapping.setMappedProjectId(projectId);
                        mapping.save();
                    }
                }
            }
        }
    }
}
