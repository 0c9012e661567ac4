/*
 * Brings the Active Objects data to model version 3. It migrates the Resource table, then fills in
 * the mapped user id and key of every Resource still lacking them, using its resource id as the
 * user key for the lookup.
 */
package net.renvalia.jira.planning.model.ao.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import net.renvalia.jira.planning.model.ao.Resource;

public class Version3UpgradeTask implements ActiveObjectsUpgradeTask{
    private UserManager userManager;
    
    public Version3UpgradeTask(UserManager userManagerParam) {
      this.userManager = userManagerParam;
    }
    
    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("3");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        // The schema is migrated first so the rows read below carry the mapped-id and key columns.
        ao.migrate(Resource.class);
        for(Resource resource : ao.find(Resource.class)) {
            // Already mapped rows are skipped, so values written by the version 2 task are kept.
            // Rows with no matching user, or a user without an id, stay unmapped.
            if(resource.getMappedResourceId()==null) {
                ApplicationUser user = userManager.getUserByKey(resource.getResourceId());
                if(user!=null) {
                    Long userId = user.getId();
                    if(userId!=null) {
                        resource.setMappedResourceId(userId);
                        resource.setResourceKey(user.getKey());
                        resource.save();
                    }
                }
            }
        }
    }
}
